/*
 * Runs one server session at a time. The constructor installs crash reporting, sends stored crash
 * reports, registers the activity tracker and calls start, which asks the server for a session.
 * The reply is handled on the main thread by started, which builds the options, a SessionRecorder
 * with its timer, the Wi-Fi and shake helpers and the update dialog. The timer flushes queued
 * events every PERIOD ms while canSend holds. end stops the recorder, flushes once more and
 * reports the end. The recorder field marks the current session for the crash handler, canSend and
 * the cap timer. The active flag records whether a session is wanted, so a background or failure
 * during the start request is acted on when the reply arrives.
 */
package com.lanviza;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanviza.activities.feedback.FeedbackActivity;
import com.lanviza.activities.feedback.ShakeDetector;
import com.lanviza.config.Options;
import com.lanviza.config.OptionsParser;
import com.lanviza.config.ReadableOptions;
import com.lanviza.crash.CrashHandler;
import com.lanviza.crash.CrashListener;
import com.lanviza.crash.CrashReporter;
import com.lanviza.events.EventSink;
import com.lanviza.i.i.a.WifiMonitor;
import com.lanviza.i.j.UserData;
import com.lanviza.lifecycle.ActivityTracker;
import com.lanviza.lifecycle.LifecycleListener;
import com.lanviza.network.client.HttpClient;
import com.lanviza.network.client.HttpClientFactory;
import com.lanviza.network.request.RequestParams;
import com.lanviza.network.request.ResponseHandler;
import com.lanviza.session.MethodReporter;
import com.lanviza.session.SessionPrefs;
import com.lanviza.session.SessionRecorder;
import com.lanviza.session.UpdateDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The SDK's core: starts and ends sessions with the server and connects the crash, lifecycle,
 * update, event and shake-for-feedback parts to the current one. Its state changes on the main thread.
 */
public class Session {
    /**
     * Event type of an activity change (Wi-Fi is 19, attributes 20, methods 27).
     */
    static final int ACTIVITY_EVENT = 1;
    /**
     * How often queued events are sent and the Wi-Fi monitor checks, in ms.
     */
    static final long PERIOD = 1000;

    /**
     * The application context, taken in the constructor. The constructor casts it to Application
     * to register the tracker, and it serves system services and the files dir.
     */
    final Context context;
    final String appToken;
    final HttpClient client;
    /**
     * Reports crashes. Reports kept on disk in the lanviza-crashes folder of the files dir go out
     * through sendStoredReports during construction.
     */
    final CrashReporter crashes;
    /**
     * Gathers events from the tracker, the Wi-Fi monitor and the method reporter. flush drains
     * them into one sendEvents request.
     */
    final EventSink sink = new EventSink();
    final MethodReporter methods = new MethodReporter();
    final UserData userData = new UserData(this);
    final ActivityTracker tracker;
    /**
     * Network replies and timer tasks post through this handler, so started, end and the active
     * flag run only on the main thread.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    final UpdateDialog update = new UpdateDialog(new UpdateDialog.UpdateListener() {
        @Override
        public void onAccepted() {
            Log.i(Constants.TAG, "Update accepted");
        }

        @Override
        public void onFailed(int errorCode) {
            Log.i(Constants.TAG, "Update failed, code " + errorCode);
        }

        @Override
        public void onDeclined() {
            Log.i(Constants.TAG, "Update declined");
        }
    });

    /**
     * Null until the first successful start reply. end uses it only when recorder is set, which
     * happens after prefs is assigned.
     */
    SessionPrefs prefs;
    /**
     * Holds the Options defaults until started replaces the object with the parsed server options.
     */
    ReadableOptions options = new Options();
    /**
     * Volatile because the timer thread (flush via canSend) and the crash handler read it off the
     * main thread. It is set at the end of a successful started and cleared by end.
     */
    volatile SessionRecorder recorder;
    /**
     * The server endpoint from the start reply, or empty. It keys the saved previous-session token
     * in prefs.
     */
    private String endpoint;
    /**
     * True from start until end or a failed start. started checks it to end a session that was
     * left during the request, and onForegroundContext checks it to avoid a second start.
     */
    private boolean active;
    private ShakeDetector shake;
    /**
     * Counts feedback screens opened by shaking in this session. started resets it, and
     * getMaxShakesAllowed caps it.
     */
    private int shakes;

    Session(Context context, String appToken) {
        this.context = context.getApplicationContext();
        this.appToken = appToken;
        client = new HttpClient(appToken);
        crashes = new CrashReporter(client, new File(this.context.getFilesDir(), "lanviza-crashes").getAbsolutePath());
        CrashHandler.install(new CrashListener() {
            @Override
            public void onCrash(Thread thread, Throwable throwable) {
                try {
                    Map<String, String> crash = new HashMap<String, String>();
                    crash.put("exception", throwable.getClass().getName());
                    crash.put("message", throwable.getMessage());
                    crash.put("stackTrace", Log.getStackTraceString(throwable));
                    crash.put("thread", thread.getName());
                    crash.put("time", String.valueOf(System.currentTimeMillis()));
                    // Read once into a local, so the token sent belongs to one recorder even if
                    // end clears the field meanwhile. With no session the token is null.
                    SessionRecorder rec = recorder;
                    crashes.sendCrash(rec != null ? rec.getToken() : null, crash);
                } catch (Throwable t) {
                    Log.e(Constants.TAG, "Could not report the crash", t);
                }
            }
        });
        crashes.sendStoredReports();
        tracker = new ActivityTracker(context, new LifecycleListener() {
            @Override
            public void onActivityChanged(String activityName) {
                sink.addEvent(ACTIVITY_EVENT, "activity", activityName);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                showUpdate(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                update.dismissDialog();
            }

            @Override
            public void onBackground() {
                // Unless record-on-background is set, leaving the app ends the session. On return,
                // onForegroundContext starts a new one only when none is active.
                if (!options.isRecordOnBackground()) end();
            }

            @Override
            public void onForegroundContext(Context context) {
                if (!active) start();
            }
        });
        ((Application) this.context).registerActivityLifecycleCallbacks(tracker);
        // The first session starts at once. Later ones come from onForegroundContext.
        start();
    }

    /**
     * True when the session has a token and, with data-only-wifi, the device is on Wi-Fi.
     */
    public boolean canSend() {
        // Read once because the timer thread calls this while end may clear the field between the
        // checks.
        SessionRecorder rec = recorder;
        if (rec == null || rec.getToken() == null) return false;
        // With data-only-wifi, no active network or any type other than TYPE_WIFI returns false,
        // so flush leaves the events in the sink.
        if (!options.isDataOnlyWifiEnabled()) return true;
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public SessionRecorder getRecorder() {
        return recorder;
    }

    public HttpClient getClient() {
        return client;
    }

    public EventSink getEventSink() {
        return sink;
    }

    public ReadableOptions getOptions() {
        return options;
    }

    void start() {
        // Set before the request. A background event during the request can then clear it through
        // end, and started ends the new session at once.
        active = true;
        RequestParams params = new RequestParams();
        params.put("startTime", String.valueOf(System.currentTimeMillis()));
        client.startSession(params, new ResponseHandler() {
            @Override
            public void onSuccess(int statusCode, final String body) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        started(body);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed start leaves no session, so the next foreground change tries
                        // again.
                        active = false;
                    }
                });
            }
        });
    }

    private void started(String body) {
        try {
            JSONObject json = new JSONObject(body);
            prefs = new SessionPrefs(context, json, appToken);
            endpoint = json.optString("serverEndpoint", "");
            // A token saved by a session that never sent its end, popped for this endpoint, gets
            // its session end sent before the new one is saved.
            String previousToken = prefs.popPreviousSessionToken(endpoint);
            if (previousToken != null) prefs.sendSessionEnd(previousToken);

            // The options text kept in prefs is split into flags by Arguments and parsed. The
            // result replaces the defaults before any feature below reads them.
            Arguments arguments = new Arguments(prefs.getOptions());
            options = new OptionsParser(context, arguments).parseArgs(arguments.getFlags());

            final SessionRecorder rec = new SessionRecorder();
            // getString throws when sessionToken is absent. The catch then marks the session
            // inactive, and recorder stays unset.
            rec.setToken(json.getString("sessionToken"));
            // The recorder uses the reply's endpoint, or the manifest's base URL when that is
            // empty.
            rec.start(json.optString("sessionId"), new HttpClientFactory(appToken), endpoint.length() > 0 ? endpoint : HttpClient.defaultBaseUrl);
            // Saved so the next start can send this session's end if end never runs.
            prefs.savePreviousSessionToken(rec.getToken(), endpoint);
            // Published only after the token is set and recording has started.
            recorder = rec;
            methods.attach(sink);

            // Null when Wi-Fi reporting is off, so the task below only flushes.
            final WifiMonitor wifi = options.isWifiEnabled() ? new WifiMonitor(sink, (WifiManager) context.getSystemService(Context.WIFI_SERVICE)) : null;
            // Runs on the recorder's timer thread, first at once and then every PERIOD ms. The
            // timer cancel in end stops it.
            rec.getTimer().schedule(new TimerTask() {
                @Override
                public void run() {
                    if (wifi != null) wifi.check();
                    flush(rec);
                }
            }, 0, PERIOD);
            // A cap of zero or less means no cap. On the main thread the cap task ends only if
            // recorder is still rec, so it does nothing once this session has ended or a newer one
            // has started.
            if (options.getSessionLengthCap() > 0) {
                rec.getTimer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                if (recorder == rec) end();
                            }
                        });
                    }
                }, options.getSessionLengthCap());
            }

            shakes = 0;
            if (options.isShakeForFeedback()) {
                shake = new ShakeDetector(context, new Runnable() {
                    @Override
                    public void run() {
                        openFeedback();
                    }
                });
            }
            userData.onJsonEvent(context, json);
            // An update in the reply is shown at once over the current activity, if there is one.
            // Otherwise onActivityResumed shows it later.
            if (json.has("update")) {
                update.parseUpdateInfo(json.getJSONObject("update"));
                showUpdate(tracker.getCurrentActivity());
            }
            // end was requested, for example by going to the background, while the request was in
            // flight. The session just built is ended now.
            if (!active) end();
        } catch (Exception e) {
            Log.e(Constants.TAG, "Could not start the session", e);
            // On any parse or setup failure the session is logged and marked not wanted.
            active = false;
        }
    }

    private void showUpdate(Activity activity) {
        // Runs on each resume and after a reply with an update. Dismissing first moves the dialog
        // to the newest activity.
        if (activity != null && update.hasUpdate()) {
            update.dismissDialog();
            update.showDialog(activity);
        }
    }

    /**
     * A shake opens the feedback screen over the current one, up to the allowed shakes a session.
     */
    private void openFeedback() {
        Activity activity = tracker.getCurrentActivity();
        // Skipped with no current activity, when the feedback screen itself is on top, or once
        // shakes reaches the maximum. With a maximum of 2, the third shake in a session does
        // nothing.
        if (activity == null || activity instanceof FeedbackActivity || shakes >= options.getMaxShakesAllowed()) return;
        shakes++;
        FeedbackActivity.open(activity, this);
    }

    private void flush(SessionRecorder rec) {
        // Runs on the timer thread and once in end. When canSend is false nothing is drained and
        // events wait in the sink. A null from drain sends nothing.
        String events = canSend() ? sink.drain() : null;
        if (events != null) {
            RequestParams params = new RequestParams();
            params.put("sessionToken", rec.getToken());
            params.put("events", events);
            rec.getClient().sendEvents(params, null);
        }
    }

    /**
     * Ends the current session: recording stops, queued events go out, then the session end.
     */
    void end() {
        // Read before active is cleared. With no recorder, the call only marks the session as not
        // wanted, which started checks.
        SessionRecorder rec = recorder;
        active = false;
        if (rec == null) return;
        if (shake != null) shake.stop();
        shake = null;
        // Recording stops and the timer is cancelled before the last flush, so no periodic flush
        // runs beside it.
        rec.setRecording(false);
        rec.getTimer().cancel();
        // This flush runs while recorder is still set, because canSend needs it.
        flush(rec);
        recorder = null;
        // The saved token is removed before the end is sent, because this session ends normally.
        prefs.popPreviousSessionToken(endpoint);
        prefs.sendSessionEnd(rec.getToken());
    }
}
