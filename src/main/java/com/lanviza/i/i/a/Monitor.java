package com.lanviza.i.i.a;

import com.lanviza.events.EventSink;

/**
 * A monitor checked periodically; each check() hands what it finds to the sink getSink().
 */
public abstract class Monitor {
    private final EventSink sink;

    public Monitor(EventSink sink) {
        this.sink = sink;
    }

    public abstract void check();

    public EventSink getSink() {
        return sink;
    }
}
