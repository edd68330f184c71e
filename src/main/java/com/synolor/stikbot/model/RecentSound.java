package com.synolor.stikbot.model;

/** A sound added to a clip before (a row of sound_most_recent). */
public class RecentSound {
    public int recordId;
    public String title = "";
    /** The file of a recording (soundType 2). */
    public String soundDir = "";
    public String soundName = "";
    public float duration;
    public int dateInt;
    public int soundType;
}
