/*
 * Posts each request as a URL-encoded form to the base URL plus an endpoint path. The public send
 * methods only choose the path, and for crashes they also build the params. post() adds the
 * appToken and queues the connection on one daemon thread shared by every client, so requests run
 * one after another in submission order. The reply body is read, and the handler then gets
 * onSuccess for a 2xx status or onFailure for anything else.
 */
package com.lanviza.network.client;

import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.network.request.RequestParams;
import com.lanviza.network.request.ResponseHandler;
import com.lanviza.util.FileUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Posts the SDK's requests to its server, one at a time and in order, on a background thread.
 * Every request carries the appToken; the handler may be null.
 */
public class HttpClient {
    /**
     * The server's base URL for clients made with the appToken only; LanvizaSdk sets it from the
     * app's manifest.
     */
    public static String defaultBaseUrl = "";

    /**
     * Static and single-threaded, so every HttpClient instance shares this queue and at most one
     * request is in flight at a time; the daemon flag keeps the thread from holding the process
     * alive.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "lanviza-http");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final String appToken;
    private final String baseUrl;

    /**
     * Reads defaultBaseUrl at construction, so a client made while it is still empty keeps a base
     * of "/". new URL() then throws, and the handler gets onFailure with -1.
     */
    public HttpClient(String appToken) {
        this(appToken, defaultBaseUrl);
    }

    public HttpClient(String appToken, String baseUrl) {
        this.appToken = appToken;
        // Guarantees exactly one slash between the base and the path: a base of host/api becomes
        // host/api/, so the crash path gives host/api/crash.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    public void startSession(RequestParams params, ResponseHandler handler) {
        post("session/start", params, handler);
    }

    public void endSession(RequestParams params, ResponseHandler handler) {
        post("session/end", params, handler);
    }

    public void sendCrash(String data, String sessionToken, ResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("data", data);
        params.put("sessionToken", sessionToken);
        post("crash", params, handler);
    }

    public void sendAnonymousCrash(RequestParams params, ResponseHandler handler) {
        post("crash/anonymous", params, handler);
    }

    public void sendUserData(RequestParams params, ResponseHandler handler) {
        post("user", params, handler);
    }

    public void sendEvents(RequestParams params, ResponseHandler handler) {
        post("events", params, handler);
    }

    public void sendFeedback(RequestParams params, ResponseHandler handler) {
        post("feedback", params, handler);
    }

    private void post(String path, final RequestParams params, final ResponseHandler handler) {
        final String url = baseUrl + path;
        // Added on the caller's thread, before the task is queued, into the caller's own
        // RequestParams object.
        params.put("appToken", appToken);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays -1 when the failure comes before a response code is read, and that -1 is
                // what onFailure then gets.
                int status = -1;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(params.encode().getBytes("UTF-8"));
                    out.close();
                    status = connection.getResponseCode();
                    // getInputStream throws for 4xx and 5xx statuses, so the error stream is read
                    // instead; it can be null, which gives an empty body.
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    String body = in == null ? "" : FileUtils.read(in);
                    if (handler == null) return;
                    // Integer division sorts the status: 204/100 is 2, so it succeeds, while 302
                    // or 404 go to onFailure with a null error, and their body is not passed on.
                    if (status / 100 == 2) {
                        handler.onSuccess(status, body);
                    } else {
                        handler.onFailure(status, null);
                    }
                } catch (Exception e) {
                    Log.d(Constants.TAG, "Request to " + url + " failed", e);
                    if (handler != null) handler.onFailure(status, e);
                }
            }
        });
    }
}
