package com.lanviza.network.client;

import com.lanviza.network.request.ResponseHandler;

import java.io.File;

/**
 * Deletes a stored crash report once the server has taken it.
 */
public class ReportCallback extends ResponseHandler {
    private final String path;

    public ReportCallback(String path) {
        this.path = path;
    }

    @Override
    public void onSuccess(int statusCode, String body) {
        if (path != null) {
            new File(path).delete();
        }
    }
}
