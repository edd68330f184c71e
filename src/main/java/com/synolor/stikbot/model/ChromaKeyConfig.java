package com.synolor.stikbot.model;

/** Green-screen settings: the key colour, its sensitivity and the backdrop that replaces it. */
public class ChromaKeyConfig {

    public static final int MODE_OFF = 0;
    public static final int MODE_GREEN = 1;

    public int id;
    public int itemId;
    public int mediaType;
    public int mode = MODE_OFF;
    public float red;
    public float green;
    public float blue;
    public int sensitivity;
    /** A picked backdrop file, or "". */
    public String backdropPath = "";
    /** A built-in backdrop's drawable name, or "". */
    public String bitmapId = "";
}
