package com.synolor.stikbot.model;

/** A saved movie or photo project (a row of movie_files). */
public class MovieItem {
    public int id;
    public String title = "";
    public int isFavorite;
    /** ActionModes.PHOTO or ActionModes.MOVIE. */
    public String type = "";
    public String duration = "";
    public String firstClipName = "";
    public String firstClipPath = "";
    public long timestamp;
}
