package com.lanviza.session;

import com.lanviza.events.EventSink;

import java.util.HashSet;

/**
 * Sends each method name as one event of type 27, at most once per instance.
 */
public class MethodReporter {
    // if we have a 'reportMethod' session event it will be of this type
    final private static int EVENT_TYPE = 27;
    // we will send the method's name with this metadata key
    final private static String EVENT_METADATA_KEY = "method";

    // methods waiting for an event sink are kept in this set
    final private HashSet<String> pendingMethods = new HashSet<String>();

    // after we give our methods to the event sink to avoid resending them we store them in this set
    final private HashSet<String> reportedMethods = new HashSet<String>();

    private EventSink sink;

    public MethodReporter () {}

    private void reportMethod(String method) {
        // Duplicate names are dropped; reportedMethods only grows.
        if (reportedMethods.contains(method)) {
            return;
        }

        sink.addEvent(EVENT_TYPE, EVENT_METADATA_KEY, method);
        reportedMethods.add(method);
    }

    public void attach(EventSink eventSink) {
        // The sink has to be set before the drain below, because reportMethod writes to it.
        sink = eventSink;

        synchronized (pendingMethods) {
            if (pendingMethods.size() > 0) {
                for (String method : pendingMethods) {
                    reportMethod(method);
                }
                // Cleared only after every pending name has gone to the sink.
                pendingMethods.clear();
            }
        }
    }
}
