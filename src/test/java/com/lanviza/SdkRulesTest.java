/*
 * Checks the SDK's rules under Robolectric with no server involved. It covers five areas: how
 * OptionsParser merges a settings string with flags, how SessionPrefs caches options per build and
 * keeps a previous session token per host, how CrashHandler chains handlers, which error codes
 * UpdateDialog reports, and the order of ActivityTracker's listener calls. Each test records
 * callbacks into a list, so the asserted list order is the call order. The static helpers setField
 * and await are shared with SdkTest.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.config.OptionsParser;
import com.lanviza.config.ReadableOptions;
import com.lanviza.crash.CrashHandler;
import com.lanviza.lifecycle.ActivityTracker;
import com.lanviza.lifecycle.LifecycleListener;
import com.lanviza.session.SessionPrefs;
import com.lanviza.session.UpdateDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules the SDK's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Wraps the settings string in Arguments and parses the varargs flags against it;
     * parse("session-length=5m") passes settings with no flags at all.
     */
    private ReadableOptions parse(String settings, String... flags) {
        return new OptionsParser(app, new Arguments(settings)).parseArgs(flags);
    }

    @Test
    public void settingsOverrideFlagsAndOnlyLowerTheSessionCap() {
        // Settings say -wifi while the flags say wifi, and wifi ends off, so settings win a
        // conflict. For the cap, the flags give 20m and the settings 30m, and 20 * 60000 = 1200000
        // ms is kept.
        ReadableOptions options = parse("-wifi cpu session-length=30m", "wifi", "session-length=20m");
        assertFalse(options.isWifiEnabled());
        assertEquals(true, options.isCpuEnabled());
        assertEquals(20 * 60000, options.getSessionLengthCap());
        // With settings alone, 5m is kept but 30m comes back as 15 minutes, so settings can lower
        // the cap but not raise it past that. A flag alone keeps 45m.
        assertEquals(5 * 60000, parse("session-length=5m").getSessionLengthCap());
        assertEquals(15 * 60000, parse("session-length=30m").getSessionLengthCap());
        assertEquals(45 * 60000, parse("", "session-length=45m").getSessionLengthCap());
    }

    @Test
    public void sessionLengthAndScreenshotIntervalParse() {
        // Caps are in milliseconds: 30s gives 30000, and unlimited maps to -1. A flag of 10h comes
        // back as 15 minutes, although 45m is kept.
        assertEquals(30000, parse("session-length=30s").getSessionLengthCap());
        assertEquals(-1, parse("session-length=unlimited").getSessionLengthCap());
        assertEquals(15 * 60000, parse("", "session-length=10h").getSessionLengthCap());
        // The interval is given in seconds and returned in milliseconds. 2.5 gives 2500, 0.1 is
        // raised to 500, 30 is lowered to 10000, and an unparsable value gives 1000.
        assertEquals(2500, parse("screenshot-interval=2.5").getScreenshotInterval());
        assertEquals(500, parse("screenshot-interval=0.1").getScreenshotInterval());
        assertEquals(10000, parse("screenshot-interval=30").getScreenshotInterval());
        assertEquals(1000, parse("screenshot-interval=often").getScreenshotInterval());
    }

    @Test
    public void sessionPrefsCacheOptionsByBuildAndPopThePreviousToken() throws Exception {
        new SessionPrefs(app, new JSONObject("{\"build\":3,\"options\":\"wifi\"}"), "t");
        // Build 3 is seeded with options wifi. An answer for the same build that has no options
        // still reports wifi, so options are cached per build.
        assertEquals("wifi", new SessionPrefs(app, new JSONObject("{\"build\":3}"), "t").getOptions());
        new SessionPrefs(app, new JSONObject("{\"build\":3,\"options\":\"wifi\"}"), "t");
        // Build 3 is seeded again, and build 4 then reports empty options, so a new build does not
        // reuse the cached value.
        SessionPrefs prefs = new SessionPrefs(app, new JSONObject("{\"build\":4}"), "t");
        assertEquals("", prefs.getOptions());

        // A token is handed back only for its own host, and popping removes it. The wrong host
        // gives null and leaves the token in place, the right host gives old, and a second pop
        // gives null.
        prefs.savePreviousSessionToken("old", "host-a");
        assertNull(prefs.popPreviousSessionToken("host-b"));
        assertEquals("old", prefs.popPreviousSessionToken("host-a"));
        assertNull(prefs.popPreviousSessionToken("host-a"));
    }

    @Test
    public void crashHandlerTellsTheListenerThenThePreviousHandler() throws Exception {
        // The default handler is JVM-wide, so it is saved here and restored in finally.
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        List<String> calls = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> calls.add("previous"));
        // inHandler is static, so it is cleared by reflection to keep state from another test out
        // of this one.
        SdkTest.setField(CrashHandler.class, "inHandler", false);
        try {
            // The expected calls are second, then previous. The second install's listener
            // therefore replaces the first rather than adding to it, and the chain still ends at
            // the handler set before either install.
            CrashHandler.install((thread, e) -> calls.add("first"));
            CrashHandler.install((thread, e) -> calls.add("second"));
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new Error());
            assertEquals(Arrays.asList("second", "previous"), calls);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
    }

    @Test
    public void updateDialogReportsItsErrorCodes() throws Exception {
        List<Integer> codes = new ArrayList<>();
        UpdateDialog update = new UpdateDialog(new UpdateDialog.UpdateListener() {
            public void onAccepted() {}
            public void onFailed(int errorCode) { codes.add(errorCode); }
            public void onDeclined() {}
        });
        // Holds the newVersion and upgradeUrl that the first, incomplete answer lacks.
        JSONObject info = new JSONObject("{\"appName\":\"A\",\"newVersion\":\"2\",\"upgradeUrl\":\"http://127.0.0.1:1/a.apk\"}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Codes are recorded in call order. This sequence is an answer without newVersion and
        // upgradeUrl, a show with a null activity, and a click on the negative button, and it must
        // yield 1, 0, 2.
        update.parseUpdateInfo(new JSONObject("{\"appName\":\"A\"}"));
        update.parseUpdateInfo(info);
        update.showDialog(null);
        update.parseUpdateInfo(info);
        update.showDialog(activity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work the click posted before codes is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1, 0, 2), codes);

        // Each pass accepts the dialog and builds AutoUpdateActivity from the intent the click
        // started. It then hands the activity a permission result with request code 1. Denied adds
        // 3 and granted adds 4.
        for (int result : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            update.parseUpdateInfo(info);
            update.showDialog(activity);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            AutoUpdateActivity updater = Robolectric.buildActivity(AutoUpdateActivity.class, started).setup().get();
            updater.onRequestPermissionsResult(1, new String[0], new int[]{result});
            // The result is handled asynchronously, so the test polls isFinishing while idling the
            // looper.
            SdkTest.await(updater::isFinishing);
        }
        assertEquals(Arrays.asList(1, 0, 2, 3, 4), codes);
    }

    @Test
    public void activityTrackerReportsChangesForegroundAndBackgroundInOrder() {
        List<String> calls = new ArrayList<>();
        ActivityTracker tracker = new ActivityTracker(app, new LifecycleListener() {
            public void onForegroundContext(Context context) { calls.add("foreground"); }
            public void onBackground() { calls.add("background"); }
            public void onActivityPaused(Activity activity) { calls.add("paused"); }
            public void onActivityResumed(Activity activity) { calls.add("resumed"); }
            public void onActivityChanged(String activityName) { calls.add("changed"); }
        });
        Activity first = new Activity();
        // The anonymous subclass gives second a class name different from first's, while a plain
        // new Activity() shares first's class.
        Activity second = new Activity() {};

        // Resuming first gives changed, then resumed, and pausing gives paused. Resuming another
        // plain Activity gives resumed with no changed, which matches its class name being
        // unchanged. Stopping first then adds nothing.
        tracker.onActivityResumed(first);
        tracker.onActivityPaused(first);
        tracker.onActivityResumed(new Activity());
        tracker.onActivityStopped(first);
        assertEquals(Arrays.asList("changed", "resumed", "paused", "resumed"), calls);

        calls.clear();
        // Pausing first gives paused and the first stop gives background. The repeated stop adds
        // no second background. Resuming second then gives changed, foreground and resumed, in
        // that order.
        tracker.onActivityPaused(first);
        tracker.onActivityStopped(first);
        tracker.onActivityStopped(first);
        tracker.onActivityResumed(second);
        assertEquals(Arrays.asList("paused", "background", "changed", "foreground", "resumed"), calls);
    }
}
