/*
 * Tests the launcher screen by starting FragmentManagerActivity afresh for each test, tapping its
 * buttons and checking what follows: started intents, permission requests, dialogs and the
 * analytics lines written to the log. Before each launch the device and app state are reset, the
 * SDK server is started and the SDK's static session is cleared; after each test any session is
 * ended and the server stopped. Each tap and dialog click is followed by idling the main looper,
 * so work posted by the click has run before the asserts.
 */
package com.synolor.stikbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import sdkserver.SdkServer;

/** The start screen's jobs, through the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    private FragmentManagerActivity activity;

    @Before
    public void launch() throws Exception {
        TestDevice.reset();
        SdkServer.start(SdkServer.DEFAULT_PORT);
        // Clears the SDK's static session, so the launch below starts a new one instead of finding
        // one left by an earlier test.
        ReflectionHelpers.setStaticField(com.lanviza.LanvizaSdk.class, "session", null);
        activity = Robolectric.setupActivity(FragmentManagerActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        // Ends the session the launch made, if any, before the server stops.
        Object session = ReflectionHelpers.getStaticField(com.lanviza.LanvizaSdk.class, "session");
        if (session != null) ReflectionHelpers.callInstanceMethod(session, "end");
        SdkServer.stop();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matches by substring, so an id must be given in full: "1" would also match a line with
     * item_id=10.
     */
    private static boolean logged(String itemId) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.contains("item_id=" + itemId)) return true;
        }
        return false;
    }

    @Test
    public void showsItsVersionAndStartsTheSdk() throws Exception {
        assertEquals("Version: 3.0.19", ((TextView) activity.findViewById(R.id.versionName)).getText().toString());
        // The start request arrives from another thread, so the test polls the server for up to 20
        // seconds while idling the main looper.
        TestDevice.await(() -> !SdkServer.received("start").isEmpty());
        Map<String, String> start = SdkServer.received("start").get(0);
        assertEquals("YOUR_LANVIZA_APP_TOKEN", start.get("appToken"));
    }

    @Test
    public void createMovieAsksForPermissionsThenOpensTheVideoCamera() {
        // With no permissions granted, the tap asks for three of them with request code 100.
        tap(R.id.btn_add_video);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(3, request.requestedPermissions.length);
        // Robolectric records the permission request as a started activity; reading it here also
        // removes it, so the next read returns the camera intent.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(logged("01"));

        // Granted on the application as well as passed in the results, so a later permission check
        // by the activity also passes.
        TestDevice.grant(TestDevice.CAMERA_AND_STORAGE);
        int granted = PackageManager.PERMISSION_GRANTED;
        activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{granted, granted, granted});
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity3.class.getName(), camera.getComponent().getClassName());
        assertEquals(ActionModes.VIDEO, camera.getStringExtra("action_mode"));
    }

    @Test
    public void capturePhotoWithPermissionsOpensThePhotoCamera() {
        // Granted before the tap, so the button opens the camera at once with no request.
        TestDevice.grant(TestDevice.CAMERA_AND_STORAGE);
        tap(R.id.btn_add_photo);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity3.class.getName(), camera.getComponent().getClassName());
        assertEquals(ActionModes.PHOTO, camera.getStringExtra("action_mode"));
        assertEquals("startup_activity", camera.getStringExtra("activity_source"));
        assertTrue(logged("02"));
    }

    @Test
    public void deniedPermissionsShowTheNotice() {
        tap(R.id.btn_add_photo);
        // Takes the permission request off the queue, so the null check below sees only what the
        // denial started.
        shadowOf(activity).getNextStartedActivity();
        activity.onRequestPermissionsResult(100, TestDevice.CAMERA_AND_STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_camera_nopermission),
                ((TextView) notice.findViewById(R.id.text)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void galleryShowsTheGrid() {
        // The gallery is shown inside the same activity, so its grid is found among the activity's
        // own views.
        tap(R.id.button_forward);
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        assertNotNull(grid);
        assertTrue(grid.isShown());
        assertTrue(logged("03"));
    }

    @Test
    public void tutorialsOpensTheTutorialScreen() {
        tap(R.id.button_faq);
        assertEquals(TutorialActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(logged("04"));
    }

    @Test
    public void backAsksBeforeExiting() {
        // The negative button keeps the activity; the second back press with the positive button
        // finishes it.
        activity.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
