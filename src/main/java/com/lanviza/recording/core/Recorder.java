package com.lanviza.recording.core;

/**
 * A recorder that SessionRecorder holds for its session.
 */
public interface Recorder {
}
