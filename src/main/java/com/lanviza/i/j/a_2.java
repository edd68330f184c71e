package com.lanviza.i.j;

import android.content.Context;
import android.util.Log;

import com.lanviza.lifecycle.c_2;
import com.lanviza.e_2;
import com.lanviza.h.c.d;
import com.lanviza.h.c.h;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class a_2 extends c_2 {
    private HashMap<String, String> b = new HashMap<String, String>();
    private String c = null;
    /**
     * Starts true and is cleared by e(), after which g() sends nothing.
     */
    private boolean d = true;
    private boolean e = false;

    private final com.lanviza.a.a_2 a;

    public a_2(com.lanviza.a.a_2 sink) {
        this.a = sink;
    }

    private void g() {
        // Sends only while d is true, a correlation id is set and a.e() returns true.
        if (this.d && this.d() != null && a.e()) {
            Log.d(e_2.a, "sendUserData: " + this.d());

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("email", b.get("email"));
                jsonObject.put("correlationId", this.d());

                h requestParams = new h();
                requestParams.a("data", jsonObject.toString());
                requestParams.a("sessionToken", a.b().a());
                // Any failure is logged and swallowed, and d stays true, so a later call tries
                // again.
                a.t().g(requestParams, new d());
            } catch (Throwable e) {
                Log.d(e_2.a, "sendUserData Throwable ", e);
            }
        }
    }

    @Override
    public void a(Context context, JSONObject bodyObject) {
        // User data goes out before the attributes are replayed, each with code 20.
        g();

        for (Map.Entry<String, String> entry : this.b.entrySet()) {
            a.u().a(20, entry.getKey(), entry.getValue());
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
                Log.e(e_2.a, "Could not serialize identify request");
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
