/*
 * Runs the SDK end to end under Robolectric against SdkServer, which is started before and stopped
 * after each test. What it received is read by endpoint name, and its answers are steered through
 * SdkServer.settings. A session is started through LanvizaSdk.start and counts as ready once
 * LanvizaSdk.session.recorder is set. The SDK's work completes asynchronously, so await polls such
 * conditions while idling the main looper. The tests cover the options returned on start, storing
 * and resending crashes, ending a session on background, the update dialog and installer, and wifi
 * events.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.crash.CrashHandler;
import com.lanviza.network.client.HttpClient;
import com.lanviza.network.request.RequestParams;
import com.lanviza.network.request.ResponseHandler;
import com.synolor.stikbot.FragmentManagerActivity;
import com.synolor.stikbot.TestDevice;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import sdkserver.SdkServer;

/** The SDK's jobs, started through LanvizaSdk against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // Settings are static, so they are cleared to keep one test's answers out of the next.
        SdkServer.settings.clear();
        SdkServer.start(SdkServer.DEFAULT_PORT);
        // A second LanvizaSdk.start while a session exists sends no new start, as the first test
        // shows, so the static session is cleared here.
        LanvizaSdk.session = null;
    }

    @After
    public void stopServer() {
        // Ends any live session while the server is still up, then stops the server.
        if (LanvizaSdk.session != null) LanvizaSdk.session.end();
        LanvizaSdk.session = null;
        SdkServer.stop();
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Allows ten seconds of wall time, checking about every 20 ms. A condition still false at
        // the deadline fails the test instead of hanging it.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            // Idling runs whatever was posted to the main thread, such as dialog shows and
            // listener calls; without it those posts stay queued.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static void setField(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null target works only for static fields; an instance field makes Field.set throw.
        field.set(null, value);
    }

    /**
     * Returns the recorder's token, which the tests compare with the token SdkServer recorded.
     */
    private String startSession(android.content.Context context) throws Exception {
        LanvizaSdk.start(context, "app-token");
        await(() -> LanvizaSdk.session.recorder != null);
        return LanvizaSdk.session.recorder.getToken();
    }

    private static boolean eventsContain(String text) {
        // Substring match over each events batch's events field, so a JSON fragment must match the
        // SDK's exact spelling, such as "rssi":-50.
        for (Map<String, String> batch : SdkServer.received("events")) {
            if (batch.get("events").contains(text)) return true;
        }
        return false;
    }

    @Test
    public void sessionStartBringsTheServersOptions() throws Exception {
        SdkServer.settings.setProperty("options", "wifi,-cpu,session-length=5m");
        String token = startSession(app);
        // This second start happens while a session exists and must not reach the server, hence
        // exactly one start.
        LanvizaSdk.start(app, "app-token");

        List<Map<String, String>> starts = SdkServer.received("start");
        assertEquals(1, starts.size());
        assertEquals("app-token", starts.get(0).get("appToken"));
        assertEquals(starts.get(0).get("sessionToken"), token);
        // The server's options string gives wifi on and session-length=5m, which is 5 * 60000 =
        // 300000 ms.
        assertTrue(LanvizaSdk.session.options.isWifiEnabled());
        assertEquals(300000, LanvizaSdk.session.options.getSessionLengthCap());
    }

    @Test
    public void crashIsStoredSentAndResentOnTheNextStart() throws Exception {
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> chained = new ArrayList<>();
        // Stands as the previous default, which CrashHandler must pass each crash on to, checked
        // through chained.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> chained.add(e));
        setField(CrashHandler.class, "inHandler", false);
        try {
            String token = startSession(app);
            File store = new File(app.getFilesDir(), "lanviza-crashes");

            // With the server down the crash cannot be sent, so it has to stay in the
            // lanviza-crashes directory.
            SdkServer.stop();
            RuntimeException first = new RuntimeException("first");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), first);
            assertEquals(first, chained.get(0));
            CountDownLatch queueDone = new CountDownLatch(1);
            // The store is counted only after this endSession call on a new HttpClient has failed
            // against the stopped server.
            new HttpClient("app-token").endSession(new RequestParams(), new ResponseHandler() {
                @Override
                public void onFailure(int statusCode, Throwable error) {
                    queueDone.countDown();
                }
            });
            queueDone.await();
            assertEquals(1, store.list().length);

            // The old session is ended and cleared before the restart, so the next start makes a
            // new session with a new token.
            LanvizaSdk.session.end();
            SdkServer.start(SdkServer.DEFAULT_PORT);
            LanvizaSdk.session = null;
            String next = startSession(app);
            // On the next start the stored crash is sent under the token of the session it
            // happened in, and removed from the store.
            await(() -> SdkServer.received("crash").size() == 1 && store.list().length == 0);
            assertEquals(token, SdkServer.received("crash").get(0).get("sessionToken"));
            assertTrue(SdkServer.received("crash").get(0).get("data").contains("first"));
            // No log line may contain the session token.
            for (ShadowLog.LogItem line : ShadowLog.getLogs()) assertFalse(line.msg.contains(token));

            // Cleared again before the second crash, as before the first.
            setField(CrashHandler.class, "inHandler", false);
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("second"));
            // With the server up, the crash is sent under the current session's token and nothing
            // stays stored.
            await(() -> SdkServer.received("crash").size() == 2 && store.list().length == 0);
            assertEquals(next, SdkServer.received("crash").get(1).get("sessionToken"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
    }

    @Test
    public void backgroundEndsTheSessionAndForegroundStartsAnother() throws Exception {
        String first = startSession(app);
        // Robolectric's ActivityThread never marks a paused activity paused, so the tracker is
        // driven with an activity it does not hold.
        Activity activity = new Activity();
        // Resuming, pausing and stopping one activity puts the app in the background, which ends
        // the session. The end carries the first token, and an events batch names the activity
        // class.
        LanvizaSdk.session.tracker.onActivityResumed(activity);
        LanvizaSdk.session.tracker.onActivityPaused(activity);
        LanvizaSdk.session.tracker.onActivityStopped(activity);
        await(() -> SdkServer.received("end").size() == 1);
        assertEquals(first, SdkServer.received("end").get(0).get("sessionToken"));
        assertTrue(eventsContain(Activity.class.getName()));

        // Resuming again starts a second session, and the recorder holds that session's token.
        LanvizaSdk.session.tracker.onActivityResumed(activity);
        await(() -> SdkServer.received("start").size() == 2 && LanvizaSdk.session.recorder != null);
        assertEquals(SdkServer.received("start").get(1).get("sessionToken"), LanvizaSdk.session.recorder.getToken());
    }

    /** Marks the activity's record paused, as a device's ActivityThread does on pause and Robolectric's does not. */
    static void markPaused(Activity activity) {
        // Walks ActivityThread's activity records and sets paused only on the record whose
        // activity is this exact instance, compared by identity.
        Map<?, ?> records = ReflectionHelpers.getField(ActivityThread.currentActivityThread(), "mActivities");
        for (Object record : records.values()) {
            if (ReflectionHelpers.getField(record, "activity") == activity) ReflectionHelpers.setField(record, "paused", true);
        }
    }

    @Test
    public void leavingTheStartScreenBeforeTheStartAnswerEndsThatSessionOnceItStarts() throws Exception {
        TestDevice.reset();
        ActivityController<FragmentManagerActivity> screen;
        // The stand-in server builds the start's answer under its class lock: holding it holds the answer back.
        synchronized (SdkServer.class) {
            // While the lock is held, the screen is set up, paused, marked paused and stopped
            // before any start answer can arrive.
            screen = Robolectric.buildActivity(FragmentManagerActivity.class).setup();
            screen.pause();
            markPaused(screen.get());
            screen.stop();
        }
        // After the lock is released the start is answered, and that session is ended. Its end
        // carries the start's token, and no recorder is kept.
        await(() -> SdkServer.received("end").size() == 1);
        assertEquals(SdkServer.received("start").get(0).get("sessionToken"), SdkServer.received("end").get(0).get("sessionToken"));
        assertNull(LanvizaSdk.session.recorder);

        // Returning to the screen starts a second session, which does get a recorder.
        screen.start().resume();
        await(() -> LanvizaSdk.session.recorder != null);
        assertEquals(2, SdkServer.received("start").size());
        assertEquals(SdkServer.received("start").get(1).get("sessionToken"), LanvizaSdk.session.recorder.getToken());
    }

    @Test
    public void updateAnswerShowsTheDialogAndInstallsTheDownload() throws Exception {
        File apk = File.createTempFile("new", ".apk");
        apk.deleteOnExit();
        // A four-byte file served as the download; its length is checked again on the install
        // intent's data.
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        SdkServer.settings.setProperty("appName", "Stikbot");
        SdkServer.settings.setProperty("newVersion", "3.1");
        SdkServer.settings.setProperty("upgradeUrl", "http://127.0.0.1:" + SdkServer.DEFAULT_PORT + "/stikbot.apk");
        SdkServer.settings.setProperty("upgradeFile", apk.getPath());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The start answer carries the update fields, so the dialog shows over this activity.
        startSession(activity);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version is available", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AutoUpdateActivity.class.getName(), started.getComponent().getClassName());
        // Masks just the two flags, so other flags on the intent don't affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));

        // With storage permission granted up front, the updater is expected to finish and start an
        // install intent without a permission result.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AutoUpdateActivity updater = Robolectric.buildActivity(AutoUpdateActivity.class, started).setup().get();
        await(() -> updater.isFinishing());
        Intent install = shadowOf(updater).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // available() of 4 shows the install URI reads back the whole served file.
        assertEquals(4, app.getContentResolver().openInputStream(install.getData()).available());
    }

    @Test
    public void wifiChangeSendsEvent19() throws Exception {
        // The wifi option turns on wifi reporting, and the first signal strength comes from the
        // shadowed connection info.
        SdkServer.settings.setProperty("options", "wifi");
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(-50);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        startSession(app);
        await(() -> eventsContain("\"rssi\":-50"));

        // Changing the shared WifiInfo's RSSI must produce an events batch with the new value and
        // one of type 19.
        shadowOf(info).setRssi(-70);
        await(() -> eventsContain("\"rssi\":-70"));
        assertTrue(eventsContain("\"type\":19"));
    }
}
