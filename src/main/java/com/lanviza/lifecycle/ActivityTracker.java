/*
 * Turns per-activity lifecycle callbacks into app-level events for a LifecycleListener. Each
 * resume stores the activity in a weak reference, reports a class name change and signals a return
 * to the foreground, while each pause clears that reference. When an activity stops and no current
 * activity can be found, the app counts as in the background. The wasInBackground flag makes each
 * transition fire once per switch.
 */
package com.lanviza.lifecycle;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lanviza.Constants;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * This Tracker is in charge of tracking the life cycle of an Activity.
 * It translates the life cycle callbacks with respect to each Activity that is in the foreground
 * to a lifecycle callback for the entire App.
 */
@TargetApi(14)
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    private final LifecycleListener listener;
    private String activityName;
    private String lastActivityName;
    // We hold weak reference to the currently active activity.
    private WeakReference<Activity> activityRef;
    /**
     * Starts false, so the first resume after creation does not call onForegroundContext.
     */
    private boolean wasInBackground = false;

    public ActivityTracker(Context context, LifecycleListener listener) {
        this.listener = listener;
        // Only an Activity context seeds the reference; any other context leaves it null until the
        // first resume.
        if (context instanceof Activity) {
            setCurrentActivity((Activity) context);
        }
    }

    // Looks up the first non-paused activity through the hidden ActivityThread
    private static Activity findCurrentActivity() {
        Activity currentActivity = null;

        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);

            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);

            Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);

            // The pick depends on the map's iteration order and the loop stops at the first match;
            // any reflection failure, such as a missing field, yields null.
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);

                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    currentActivity = (Activity) activityField.get(activityRecord);
                    break;
                }
            }

            return currentActivity;
        } catch (Exception ignored) {
        }

        return null;
    }

    private void onForeground(Activity activity) {
        if (wasInBackground) {
            listener.onForegroundContext(activity);
        }
        wasInBackground = false;
    }

    private void enterBackground() {
        if (!wasInBackground) {
            listener.onBackground();
        }
        wasInBackground = true;
    }

    private void reportActivityName() {
        // Resuming the same activity class twice in a row reports nothing the second time, because
        // lastActivityName changes only on a new name.
        if (activityName != null && !activityName.equals(lastActivityName)) {
            lastActivityName = activityName;
            listener.onActivityChanged(activityName);
        }

    }

    public Activity getCurrentActivity() {
        // While a reference is held, its target is returned even if it was already collected and
        // is null; only a cleared reference falls back to the reflection lookup.
        return activityRef != null ? activityRef.get() : findCurrentActivity();
    }

    void setCurrentActivity(Activity currentActivity) {
        activityRef = new WeakReference<Activity>(currentActivity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clearing here means a stop that arrives before another resume has to find an activity by
        // reflection.
        activityRef = null;
        listener.onActivityPaused(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        activityName = activity.getClass().getName();
        reportActivityName();

        setCurrentActivity(activity);
        onForeground(activity);
        Log.d(Constants.TAG, "onActivityResumed " + activityName);
        listener.onActivityResumed(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Switching from A to B runs A paused, B resumed, A stopped, so B is found and nothing is
        // reported; leaving the app runs paused then stopped with no resume between, and the
        // background is entered only if the lookup also finds no unpaused activity.
        if (getCurrentActivity() == null) {
            enterBackground();
        }
    }
}
