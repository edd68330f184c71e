package com.synolor.stikbot.model;

/** The saved size of a text object (a row of photo_objects_sizes). */
public class ObjectSize {
    public int id;
    public int width;
    public int height;

    public ObjectSize(int id, int width, int height) {
        this.id = id;
        this.width = width;
        this.height = height;
    }
}
