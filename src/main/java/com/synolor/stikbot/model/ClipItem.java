package com.synolor.stikbot.model;

/** One captured frame of a movie (a row of the images table). */
public class ClipItem {

    public static final int NORMAL = 0;
    public static final int SELECTED = 1;
    public static final int NO_SOUND = 0;
    public static final int HAS_SOUND = 1;

    public int id;
    public String name = "";
    /** Full path of the frame's jpg; its thumbnail is the same path ending in "_thumb.jpg". */
    public String path = "";
    public int number;
    public int movieId;
    public long timestamp;
    public int group;
    public int mark = NORMAL;
    public int soundFlag = NO_SOUND;
}
