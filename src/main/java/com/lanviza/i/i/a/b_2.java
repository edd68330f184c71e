package com.lanviza.i.i.a;

import com.lanviza.events.EventSink;

/**
 * A monitor checked periodically; each check a() hands what it finds to the sink b().
 */
public abstract class b_2 {
    private final EventSink sink;

    public b_2(EventSink sink) {
        this.sink = sink;
    }

    public abstract void a();

    public EventSink b() {
        return sink;
    }
}
