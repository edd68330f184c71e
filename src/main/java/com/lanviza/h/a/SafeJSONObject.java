package com.lanviza.h.a;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject whose put(String, Object) does not throw: a value it can't take is left out.
 */
public class SafeJSONObject extends JSONObject {

    @Override
    public SafeJSONObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
        }
        return this;
    }
}
