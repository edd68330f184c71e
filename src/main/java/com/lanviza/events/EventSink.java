package com.lanviza.events;

import com.lanviza.events.data.DataEvent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queues the session's events until they go to the server as one JSON array of
 * {type, time, data}.
 */
public class EventSink {
    private JSONArray queue = new JSONArray();

    public void addEvent(int type, String key, String value) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put(key, value);
        addEvent(new DataEvent(type, data));
    }

    public synchronized void addEvent(DataEvent event) {
        Map<String, Object> json = new HashMap<String, Object>();
        json.put("type", event.getType());
        json.put("time", event.getTime());
        json.put("data", new JSONObject(event.getData()));
        queue.put(new JSONObject(json));
    }

    /**
     * Empties the queue and returns what it held as JSON text, or null when it was empty.
     */
    public synchronized String drain() {
        if (queue.length() == 0) return null;
        String events = queue.toString();
        queue = new JSONArray();
        return events;
    }
}
