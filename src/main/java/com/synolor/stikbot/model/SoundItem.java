package com.synolor.stikbot.model;

/** A bundled sound of the sound picker's catalogues. */
public class SoundItem {
    public String name;
    /** Seconds. */
    public float duration;
    public int resourceId;
    public String category;

    public SoundItem(String name, float duration, int resourceId) {
        this.name = name;
        this.duration = duration;
        this.resourceId = resourceId;
    }
}
