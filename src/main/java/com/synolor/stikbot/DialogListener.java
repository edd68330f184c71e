package com.synolor.stikbot;

/** Told when SoundEncoderTask has joined a movie's sounds (code: which of its jobs ended). */
public interface DialogListener {
    void onResult(boolean success, String message, int code);
}
