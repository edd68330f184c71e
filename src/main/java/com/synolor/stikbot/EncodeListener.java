package com.synolor.stikbot;

/** Told by VideoEncoderTask of each step it ends and of the finished export. */
public interface EncodeListener {
    void onResult(boolean success, String message, int code);

    void onEncodeFinished(boolean success, String message);
}
