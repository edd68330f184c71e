/*
 * Holds the state of one recorded session: its id, token, recorder, bitmap and recording flag,
 * plus the HttpClient and Timer created when it starts. getClient and getTimer return null until
 * start has run.
 */
package com.lanviza.session;

import android.graphics.Bitmap;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.util.StringUtils;
import com.lanviza.network.client.HttpClient;
import com.lanviza.network.client.HttpClientFactory;
import com.lanviza.recording.core.Recorder;

import java.util.Timer;

public class SessionRecorder {
    private String token;
    private HttpClient client;
    private Timer timer;
    /**
     * Computed once when the class loads, so every instance in the process shares the same value.
     */
    public static final String anonymousId = "anonymous-" + System.currentTimeMillis();

    private Recorder recorder;
    private Bitmap bitmap;
    private String sessionId = null;

    private boolean stopped = false;
    /**
     * Recording is on from construction until setRecording(false).
     */
    private boolean recording = true;

    public SessionRecorder setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        return this;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setRecorder(Recorder recorder) {
        this.recorder = recorder;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void start(String sessionId, HttpClientFactory clientFactory, String endpoint) {
        this.sessionId = sessionId;

        if (!endpoint.startsWith("http://") && !endpoint.startsWith("https://")) {
            endpoint = "http://" + endpoint + "/services/";
        }

        Log.d(Constants.TAG, "Using " + StringUtils.sanitize(endpoint) + " as our endpoint for events");
        client = clientFactory.create(endpoint);
        // Each start creates a new Timer, which starts a non-daemon thread named
        // "lanviza-recorder".
        timer = new Timer("lanviza-recorder");
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public HttpClient getClient() {
        return client;
    }

    public boolean isRecording() {
        return recording;
    }

    public String getToken() {
        return token;
    }

    public Timer getTimer() {
        return timer;
    }
}
