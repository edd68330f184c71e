package com.lanviza.util;

public class StringUtils {

    /**
     * Marks a value out in a log line.
     */
    public static String highlight(String text) {
        return "[" + text + "]";
    }

    /**
     * Keeps a value from breaking its log line.
     */
    public static String sanitize(String text) {
        return String.valueOf(text).replaceAll("[\\r\\n\\t]", " ");
    }
}
