package com.synolor.stikbot.model;

/** Settings of a photo project (a row of photo_info); id is 0 when the project is not a photo. */
public class PhotoInfo {
    public int id;
    public int movieId;
    /** 0 or 180. */
    public int rotation;
    public int isInstagram;
}
