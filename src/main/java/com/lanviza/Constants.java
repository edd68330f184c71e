package com.lanviza;

public class Constants {
    /**
     * Tag of the SDK's log lines.
     */
    public static final String TAG = "Lanviza";
}
