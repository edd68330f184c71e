/*
 * Mode strings and frame-count defaults for the camera, where some names are aliases that share a
 * value.
 */
package com.synolor.stikbot;

/** The camera's modes (the "action_mode" extra) and the default frame counts. */
public class ActionModes {
    public static final String VIDEO = "video";
    /**
     * Equal to VIDEO, so a check against either name matches the same mode; PICTURE likewise
     * equals PHOTO.
     */
    public static final String MOVIE = VIDEO;
    public static final String DEFAULT_MODE = VIDEO;
    public static final String PHOTO = "photo";
    public static final String PICTURE = PHOTO;
    public static final String GREEN_SCREEN = "green_screen";
    public static final String CLOSE_ON_BACK = "close_on_back";

    public static final int DEFAULT_FRAME_RATE = 12;
    public static final int DEFAULT_FRAMES = DEFAULT_FRAME_RATE;
    public static final int DEFAULT_FRAMES_PER_SEQUENCE = DEFAULT_FRAME_RATE;
}
