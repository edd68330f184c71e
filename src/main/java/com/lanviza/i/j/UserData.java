/*
 * Holds the user's attributes and a correlation id for the session and passes them to the server.
 * Each lifecycle JSON event first tries to send the email and correlation id, and then queues
 * every attribute as a type-20 event in the session's event sink. getIdentifyRequest builds the
 * same pair as JSON text and clears unsent, so after that call sendUserData sends nothing.
 */
package com.lanviza.i.j;

import android.content.Context;
import android.util.Log;

import com.lanviza.lifecycle.LifecycleListener;
import com.lanviza.Constants;
import com.lanviza.Session;
import com.lanviza.h.a.SafeJSONObject;
import com.lanviza.network.request.ResponseHandler;
import com.lanviza.network.request.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserData extends LifecycleListener {
    /**
     * Attribute name to value; the "email" entry is the one sent with the correlation id.
     */
    private HashMap<String, String> attributes = new HashMap<String, String>();
    private String correlationId = null;
    /**
     * Starts true and is cleared by getIdentifyRequest(), after which sendUserData() sends nothing.
     */
    private boolean unsent = true;
    private boolean e = false;

    /**
     * Supplies the client, the recorder's session token and the event sink.
     */
    private final Session session;

    public UserData(Session session) {
        this.session = session;
    }

    private void sendUserData() {
        // Sends only while unsent is true, a correlation id is set and session.canSend() returns
        // true.
        if (this.unsent && this.getCorrelationId() != null && session.canSend()) {
            Log.d(Constants.TAG, "sendUserData: " + this.getCorrelationId());

            try {
                JSONObject jsonObject = new JSONObject();
                // JSONObject.put with a null value removes the key, so with no email attribute the
                // payload holds only correlationId.
                jsonObject.put("email", attributes.get("email"));
                jsonObject.put("correlationId", this.getCorrelationId());

                RequestParams requestParams = new RequestParams();
                // The payload travels as JSON text under the "data" parameter, next to the
                // recorder's session token.
                requestParams.put("data", jsonObject.toString());
                requestParams.put("sessionToken", session.getRecorder().getToken());
                // Any failure is logged and swallowed, and unsent stays true, so a later call tries
                // again.
                session.getClient().sendUserData(requestParams, new ResponseHandler());
            } catch (Throwable e) {
                Log.d(Constants.TAG, "sendUserData Throwable ", e);
            }
        }
    }

    @Override
    public void onJsonEvent(Context context, JSONObject bodyObject) {
        sendUserData();

        // One event per attribute, with that single key and value as its data; two attributes make
        // two type-20 events, and they are queued again on every JSON event.
        for (Map.Entry<String, String> entry : this.attributes.entrySet()) {
            session.getEventSink().addEvent(20, entry.getKey(), entry.getValue());
        }
    }

    public String getCorrelationId() {
        return this.correlationId;
    }

    public String getIdentifyRequest() {
        JSONObject bodyObject;
        String email = attributes.get("email");

        // Returns null when neither email nor correlation id is set, leaving unsent true.
        if (email != null || this.correlationId != null) {
            try {
                // Mark data as already sent
                this.unsent = false;

                bodyObject = new JSONObject();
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

    public JSONObject getAttributes() {
        // A new object is built on each call, so changing it does not change the attributes map.
        SafeJSONObject result = new SafeJSONObject();

        for (Map.Entry<String, String> entry : this.attributes.entrySet()) {
            result.put(entry.getKey(), entry.getValue());
        }

        return result;
    }

    @Override
    public String toString() {
        return "UserId: " + this.getCorrelationId() + "\n" + "attributes: " + this.attributes.toString();
    }
}
