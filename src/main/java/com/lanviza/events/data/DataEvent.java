package com.lanviza.events.data;

import java.util.Map;

/**
 * One event of the session: a type code, the time it happened and its data.
 */
public class DataEvent {
    private final int type;
    private final long time = System.currentTimeMillis();
    private final Map<String, Object> data;

    public DataEvent(int type, Map<String, Object> data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public long getTime() {
        return time;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
