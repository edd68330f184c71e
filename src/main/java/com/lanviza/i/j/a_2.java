package com.lanviza.i.j;

import android.content.Context;
import android.util.Log;

import com.lanviza.lifecycle.LifecycleListener;
import com.lanviza.Constants;
import com.lanviza.network.request.ResponseHandler;
import com.lanviza.network.request.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class a_2 extends LifecycleListener {
    private HashMap<String, String> b = new HashMap<String, String>();
    private String c = null;
    /**
     * Starts true and is cleared by e(), after which g() sends nothing.
     */
    private boolean d = true;
    private boolean e = false;

    private final com.lanviza.Session a;

    public a_2(com.lanviza.Session sink) {
        this.a = sink;
    }

    private void g() {
        // Sends only while d is true, a correlation id is set and a.canSend() returns true.
        if (this.d && this.d() != null && a.canSend()) {
            Log.d(Constants.TAG, "sendUserData: " + this.d());

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("email", b.get("email"));
                jsonObject.put("correlationId", this.d());

                RequestParams requestParams = new RequestParams();
                requestParams.put("data", jsonObject.toString());
                requestParams.put("sessionToken", a.getRecorder().getToken());
                // Any failure is logged and swallowed, and d stays true, so a later call tries
                // again.
                a.getClient().sendUserData(requestParams, new ResponseHandler());
            } catch (Throwable e) {
                Log.d(Constants.TAG, "sendUserData Throwable ", e);
            }
        }
    }

    @Override
    public void onJsonEvent(Context context, JSONObject bodyObject) {
        // User data goes out before the attributes are replayed, each with code 20.
        g();

        for (Map.Entry<String, String> entry : this.b.entrySet()) {
            a.getEventSink().addEvent(20, entry.getKey(), entry.getValue());
        }
    }

    public String d() {
        return this.c;
    }

    public String e() {
        JSONObject bodyObject;
        String email = b.get("email");
        String correlationId = this.c;

        // Returns null when neither email nor correlation id is set, leaving d true.
        if (email != null || this.c != null) {
            try {
                // Mark data as already sent
                this.d = false;

                bodyObject = new JSONObject();
                // JSONObject.put with a null value removes the key, so a missing email produces no
                // "email" field.
                bodyObject.put("email", email);
                bodyObject.put("correlationId", correlationId);

                return bodyObject.toString();
            } catch (JSONException e) {
                Log.e(Constants.TAG, "Could not serialize identify request");
                return null;
            }
        }
        return null;
    }

    public JSONObject f() {
        com.lanviza.h.a.a_2 result = new com.lanviza.h.a.a_2();

        for (Map.Entry<String, String> entry : this.b.entrySet()) {
            result.put(entry.getKey(), entry.getValue());
        }

        return result;
    }

    @Override
    public String toString() {
        return "UserId: " + this.d() + "\n" + "attributes: " + this.b.toString();
    }
}
