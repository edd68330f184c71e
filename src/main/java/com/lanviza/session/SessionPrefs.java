/*
 * Holds one session's settings from the server's JSON and keeps a copy in the app-private
 * "lanviza.preferences" SharedPreferences file. The constructor reads project, build and endpoint,
 * then works out options. A cached copy is used only when the saved buildId matches this build.
 * Options sent by the server replace it and are saved, and when the server sends none, the saved
 * copy is removed. Credentials from the server replace the stored tester id and secret. A previous
 * session token is kept per endpoint and is read once by popPreviousSessionToken.
 */
package com.lanviza.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanviza.network.client.HttpClient;
import com.lanviza.network.request.RequestParams;
import com.lanviza.network.request.ResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the app-private "lanviza.preferences" file and the server's session JSON.
 */
public class SessionPrefs {

    private final SharedPreferences prefs;
    private int testerId = 0;
    private String secret = "";
    private String options;

    private final String serverEndpoint;
    private final int projectId;
    private final int buildId;
    private final String appToken;

    public SessionPrefs(Context context, JSONObject json, String appToken) throws JSONException {

        prefs = context.getApplicationContext().getSharedPreferences("lanviza.preferences", Context.MODE_PRIVATE);

        // A missing project or build gives -1, and loadCachedOptions never matches a -1 build.
        projectId = json.optInt("project", -1);
        buildId = json.optInt("build", -1);
        serverEndpoint = json.optString("serverEndpoint", "");
        this.appToken = appToken;
        // This must run after buildId is set, since loadCachedOptions compares against it: with
        // saved buildId 7 and current 7 it returns the saved options, and with current 8 it
        // returns "".
        options = loadCachedOptions();

        // if we got no options from the server, load the ones from the
        // previous session
        if (json.has("options")) {
            options = json.getString("options");
            saveOptions(options);
        } else {
            // Only the stored copy is removed; the options field keeps the value loaded from the
            // cache for this session.
            clearOptions();
        }

        testerId = prefs.getInt("testerId", 0);
        // store the credentials whenever the server sends them
        if (json.has("credentials")) {
            JSONObject credentials = json.getJSONObject("credentials");
            // getInt and getString throw JSONException when credentials lacks testerId or secret,
            // and the constructor passes that on.
            testerId = credentials.getInt("testerId");
            secret = credentials.getString("secret");
            setCredentials(testerId, secret);
        }
    }

    private String loadCachedOptions() {
        SharedPreferences prefs = getPrefs();
        int prevBuildId = prefs.getInt("buildId", -1);

        // If the previous session was for the same buildId, load the options from it
        if (prevBuildId != -1 && prevBuildId == buildId) {
            return prefs.getString("options", "");
        }

        return "";
    }

    private SharedPreferences getPrefs() {
        return prefs;
    }

    public void clearOptions() {
        // commit writes the change synchronously before returning.
        getPrefs().edit().remove("options").commit();
    }

    public void setBuildId(int buildId) {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putInt("buildId", buildId);
        edit.commit();
    }

    public void setCredentials(int testerId, String secret) {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putInt("testerId", testerId);
        edit.putString("secret", secret);
        edit.commit();
    }

    public void saveOptions(String options) {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putString("options", options);
        // buildId is written with the options so that loadCachedOptions can tell which build they
        // belong to.
        edit.putInt("buildId", buildId);
        edit.commit();
    }

    public void savePreviousSessionToken(String token, String serverEndpoint) {
        String key = "previousSessionToken";
        // Appending the endpoint gives each server its own token key; a null endpoint uses the
        // bare key.
        if (serverEndpoint != null) {
            key += serverEndpoint;
        }

        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putString(key, token);
        edit.commit();
    }

    public String getOptions() {
        return options;
    }

    public void sendSessionEnd(String sessionToken) {
        HttpClient client = new HttpClient(appToken);

        RequestParams requestParams = new RequestParams();
        requestParams.put("sessionToken", sessionToken);
        // endTime is wall-clock milliseconds since the epoch, sent as a decimal string.
        requestParams.put("endTime",  String.valueOf(System.currentTimeMillis()));
        client.endSession(requestParams, new ResponseHandler());
    }

    public int getBuildId() {
        return buildId;
    }

    /**
     * This uses the same key rule as savePreviousSessionToken and removes the entry after reading
     * it, so a second call returns null.
     */
    public String popPreviousSessionToken(String serverEndpoint) {

        String key = "previousSessionToken";
        if (serverEndpoint != null) {
            key += serverEndpoint;
        }

        String previousSessionToken = getPrefs().getString(key, null);

        SharedPreferences.Editor edit = getPrefs().edit();
        edit.remove(key);
        edit.commit();
        return previousSessionToken;
    }

    public int getTesterId() {
        return testerId;
    }

    /**
     * Returns -1 when no build has been saved, unlike getBuildId, which returns this session's
     * build from the JSON.
     */
    public int getSavedBuildId() {
        return getPrefs().getInt("buildId", -1);
    }
}
