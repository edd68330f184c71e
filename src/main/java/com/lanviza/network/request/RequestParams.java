/*
 * Holds the fields in insertion order and encodes them as key=value pairs joined by '&', with each
 * side URL-encoded as UTF-8.
 */
package com.lanviza.network.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields of one request, sent as an application/x-www-form-urlencoded body.
 */
public class RequestParams {
    /**
     * A LinkedHashMap keeps the body's fields in first-put order; putting a key again replaces its
     * value in place.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public RequestParams() {
    }

    public RequestParams(Map<String, String> params) {
        this.params.putAll(params);
    }

    public void put(String key, String value) {
        params.put(key, value);
    }

    /**
     * The encoded body; null values are left out.
     */
    public String encode() throws UnsupportedEncodingException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The separator check uses the builder's length, so a skipped null first field leaves
            // no leading '&'. Example: {a=null, b="x y"} encodes to "b=x+y".
            if (entry.getValue() == null) continue;
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return body.toString();
    }
}
