package com.synolor.stikbot.model;

/** A voice recording made in the movie editor (a row of recorded_sound_files). */
public class RecordedSound {
    public int id;
    public String name = "";
    public float duration;
    public String filePath = "";
    public String soundDir = "";
    public int date;
}
