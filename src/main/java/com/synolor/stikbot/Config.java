/*
 * defaultFps follows ActionModes.DEFAULT_FRAME_RATE, which is 12, so both change together.
 */
package com.synolor.stikbot;

/** App-wide defaults. */
public class Config {
    public static final int defaultFps = ActionModes.DEFAULT_FRAME_RATE;
}
