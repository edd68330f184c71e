package com.lanviza.lifecycle;

import android.app.Activity;
import android.content.Context;

import com.lanviza.events.data.DataEvent;

import org.json.JSONObject;

/**
 * A Listener callback interface for all session-lifecycle callbacks
 */
public abstract class LifecycleListener {

    /**
     * Called whenever the app returns to the foreground.
     * @param context the context that was brought to foreground
     */
    public void onForegroundContext(Context context) {}

    /**
     * Called whenever the app goes to the background
     */
    public void onBackground() {}

    /**
     * Called on a json event of the session.
     * @param context the context of the session.
     * @param json the json data of the session.
     */
    public void onJsonEvent(Context context, JSONObject json) {}

    /**
     * Called on a {@link DataEvent} of the session.
     * @param context the context at where this event happened.
     * @param dataEvent the actual data event of the session.
     */
    public void onDataEvent(Context context, DataEvent dataEvent) {}

    /**
     * Called whenever an activity was paused
     * @param activity the paused activity
     */
    public void onActivityPaused(Activity activity) {}


    /**
     * Called whenever an activity was resumed.
     * @param activity the resumed activity.
     */
    public void onActivityResumed(Activity activity) {}

    /**
     * Called whenever a different activity was resumed.
     * @param activityName the name of the activity that was resumed.
     */
    public void onActivityChanged(String activityName) {}

    /**
     * Every callback in this class has an empty body. A subclass overrides only the events it
     * needs, and any other call does nothing.
     */
    public void onIdle() {}

    public void onSessionStop() {}

    public void onSessionStart(Context context) {}
}
