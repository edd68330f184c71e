package com.lanviza;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.lanviza.network.client.HttpClient;

/**
 * The SDK's entry: start(context, appToken) starts it.
 */
public class LanvizaSdk {
    /**
     * The manifest meta-data that names the server's base URL.
     */
    static final String SERVER_URL = "com.lanviza.SERVER_URL";

    static Session session;

    /**
     * Starts the SDK once per process; later calls return at once.
     */
    public static synchronized void start(Context context, String appToken) {
        if (session != null) {
            return;
        }
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            HttpClient.defaultBaseUrl = metaData.getString(SERVER_URL);
        } catch (Exception e) {
            Log.e(Constants.TAG, "The manifest names no " + SERVER_URL + ", the SDK does not start", e);
            return;
        }
        session = new Session(context, appToken);
    }
}
