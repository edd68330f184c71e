package com.synolor.stikbot.model;

/** The sound slot of one clip (a row of the sounds table); label "empty" marks a silent slot. */
public class AudioItem {
    public int id;
    public String label = "";
    public String filePath = "";
    /** A raw resource id as text, or a file path when type is 2 (a recording). */
    public String source = "";
    public String extension = "";
    public int movieId;
    public int startTick;
    public int endTick;
    public int totalTick;
    public float startAtTime;
    public float endTime;
    public float totalTime;
    public String trimDir = "";
    public String trimFilename = "";
    public String trimExt = "";
    public int type;
    public int volume;
    public int pitch;
}
