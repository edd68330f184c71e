/*
 * Robolectric tests of the feedback screen that a shake on FragmentManagerActivity opens. Before
 * each test, a local SdkServer is started with shake options, the start screen is set up, and the
 * test waits until the SDK session has a recorder; after each test, the session ends and the
 * server stops. The helpers send accelerometer events, build FeedbackActivity from the intent the
 * start screen fired, find views by type, press buttons by their text and draw strokes on the
 * board. The clock field is shared by every openFeedback call, so each of its shakes is two
 * seconds later than the one before.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanviza.activities.feedback.CircleButton;
import com.lanviza.activities.feedback.DrawingBoard;
import com.lanviza.activities.feedback.FeedbackActivity;
import com.lanviza.activities.feedback.FeedbackPanel;
import com.synolor.stikbot.FragmentManagerActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import sdkserver.SdkServer;

/** The SDK's feedback screen, opened by a shake on the app's start screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackTest {
    private final SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private ActivityController<FragmentManagerActivity> app;
    private Activity screen;
    /**
     * Starts above the 1 to 5 second shakes of the first test, so the first openFeedback shakes at
     * second 12 and the next at 14.
     */
    private int clock = 10;

    @Before
    public void startApp() throws Exception {
        // Clears the properties so each test starts from only the options set next.
        SdkServer.settings.clear();
        SdkServer.settings.setProperty("options", "shake,max-shakes-allowed=2");
        SdkServer.start(SdkServer.DEFAULT_PORT);
        // Cleared so the await below waits for the session that this activity setup creates.
        LanvizaSdk.session = null;
        // An x86 device: FFmpegAndroid asks a native helper only on ARM ones.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
        // The sensor must be added before setup, or the start screen would find no accelerometer
        // to listen to.
        shadowOf(sensors).addSensor(accelerometer);
        app = Robolectric.buildActivity(FragmentManagerActivity.class).setup();
        screen = app.get();
        SdkTest.await(() -> LanvizaSdk.session != null && LanvizaSdk.session.recorder != null);
    }

    @After
    public void stopServer() {
        if (LanvizaSdk.session != null) LanvizaSdk.session.end();
        LanvizaSdk.session = null;
        SdkServer.stop();
    }

    private void shake(int second) {
        // The values give a magnitude of about 30.8 m/s² (sqrt of 625 + 225 + 96.04), about three
        // times gravity; the timestamp is in nanoseconds, and the L keeps second 3 and above from
        // overflowing int.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{25, 15, 9.8f}).setTimestamp(second * 1000000000L).build());
    }

    private FeedbackPanel openFeedback() {
        shake(clock += 2);
        // This pops the started intent, so a shake that opened nothing fails here, not later.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertNotNull(intent);
        Activity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        return (FeedbackPanel) ((ViewGroup) feedback.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Walks depth first and keeps only shown views of the type, so a view under a hidden parent is
     * skipped; the tests' counts and get(0) indices rest on this order.
     */
    private static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view) && view.isShown()) found.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    /**
     * Clicks every shown button with exactly this text, and nothing if none matches; idle then
     * lets the posted work run.
     */
    private static void press(View root, String text) {
        for (Button button : views(root, Button.class)) {
            if (button.getText().toString().equals(text)) button.performClick();
        }
        idle();
    }

    private static void idle() {
        // Advances the main looper 100 ms of virtual time, so delayed posts within that window
        // also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void openBoard(FeedbackPanel panel) {
        // The tests expect that a tap on the first shown image opens the drawing board.
        views(panel, ImageView.class).get(0).performClick();
        idle();
    }

    /**
     * Draws one horizontal stroke from x 20 to x 100 at height y, so x 60, which the tests sample,
     * lies on it.
     */
    private static void draw(FeedbackPanel panel, int y) {
        DrawingBoard board = views(panel, DrawingBoard.class).get(0);
        long now = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, y, 0));
        idle();
    }

    @Test
    public void shakeOpensFeedbackWithAScreenshotUpToTheAllowedShakes() {
        View root = screen.getWindow().getDecorView();
        // Captures the start screen before any shake, to compare with the screenshot the panel
        // receives.
        Bitmap seen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(seen));

        // Four shakes at seconds 1, 1, 3 and 5 are expected to start exactly two feedback screens,
        // with max-shakes-allowed=2.
        shake(1);
        shake(1);
        shake(3);
        shake(5);
        assertEquals(FeedbackActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        Intent second = shadowOf(screen).getNextStartedActivity();
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Builds the screen from the second intent, which also carries the start screen's
        // screenshot.
        Activity feedback = Robolectric.buildActivity(FeedbackActivity.class, second).setup().get();
        FeedbackPanel panel = (FeedbackPanel) ((ViewGroup) feedback.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(seen.sameAs(panel.getScreenshot()));
        assertFalse(panel.isBoardShown());
    }

    private static boolean hasFooter(FeedbackPanel panel) {
        for (TextView text : views(panel, TextView.class)) {
            if (text.getText().toString().equals("Powered by LanviZa")) return true;
        }
        return false;
    }

    @Test
    public void formHasTitleAndMessageKeepsTheirDraftsAndShowsTheFooterUnlessDisabled() throws Exception {
        FeedbackPanel panel = openFeedback();
        assertEquals(2, views(panel, EditText.class).size());
        assertEquals("Title", panel.getTitleInput().getHint().toString());
        assertEquals("Message", panel.getMessageInput().getHint().toString());
        assertTrue(hasFooter(panel));
        panel.getTitleInput().setText("Sound stops");

        // Restarts the session with the footer disabled and no shake limit, then waits for its
        // recorder before the start screen resumes.
        LanvizaSdk.session.end();
        SdkServer.settings.setProperty("options", "shake,disable-feedback-footer");
        LanvizaSdk.session.start();
        SdkTest.await(() -> LanvizaSdk.session.recorder != null);
        app.pause().resume();
        panel = openFeedback();
        assertFalse(hasFooter(panel));
        // The title typed on the first feedback screen is still in the field of the new one.
        assertEquals("Sound stops", panel.getTitleInput().getText().toString());
    }

    @Test
    public void doneBakesTheDrawingIntoTheScreenshotAndCancelRestoresIt() {
        FeedbackPanel panel = openFeedback();
        Bitmap original = panel.getScreenshot();
        openBoard(panel);
        assertTrue(panel.isBoardShown());
        assertEquals(5, views(panel, CircleButton.class).size());
        assertEquals(1, views(panel, SeekBar.class).size());
        draw(panel, 50);
        press(panel, "Done");
        assertFalse(panel.isBoardShown());
        Bitmap baked = panel.getScreenshot();
        // Bitmap equality here is object identity, so Done must yield a new bitmap, and the
        // assertEquals after Cancel expects the same object back.
        assertNotEquals(original, baked);
        // The default colour is red, and (60, 50) is the middle of the stroke drawn at y 50.
        assertEquals(Color.RED, baked.getPixel(60, 50));

        openBoard(panel);
        draw(panel, 90);
        press(panel, "Cancel");
        assertFalse(panel.isBoardShown());
        assertEquals(baked, panel.getScreenshot());
        // Done with no new stroke keeps the first stroke and drops the cancelled one at y 90.
        openBoard(panel);
        press(panel, "Done");
        assertEquals(Color.RED, panel.getScreenshot().getPixel(60, 50));
        assertNotEquals(Color.RED, panel.getScreenshot().getPixel(60, 90));
    }

    @Test
    public void sendPostsTitleMessageAndScreenshotThenCloses() throws Exception {
        FeedbackPanel panel = openFeedback();
        Activity feedback = (Activity) panel.getContext();
        panel.getTitleInput().setText("Crash on save");
        panel.getMessageInput().setText("The movie was lost");

        // With the server down, sending fails: a toast appears, the inputs are enabled again and
        // the screen stays open.
        SdkServer.stop();
        press(panel, "Send");
        SdkTest.await(() -> "Feedback not sent".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(panel.isInputEnabled());
        assertFalse(feedback.isFinishing());

        SdkServer.start(SdkServer.DEFAULT_PORT);
        press(panel, "Send");
        SdkTest.await(feedback::isFinishing);
        // The failed post never reached the server, so the first received feedback is the second
        // send.
        Map<String, String> sent = SdkServer.received("feedback").get(0);
        assertEquals("Crash on save", sent.get("title"));
        assertEquals("The movie was lost", sent.get("message"));
        assertEquals(LanvizaSdk.session.recorder.getToken(), sent.get("sessionToken"));
        // The screenshot arrives Base64 encoded and must decode to the panel's current screenshot,
        // pixel for pixel.
        byte[] png = Base64.decode(sent.get("screenshot"), Base64.DEFAULT);
        assertTrue(panel.getScreenshot().sameAs(BitmapFactory.decodeByteArray(png, 0, png.length)));
    }

    @Test
    public void pressedCircleTakesTheRingAndItsColourAndTheStrokeWidthReachesTheBoard() {
        FeedbackPanel panel = openFeedback();
        openBoard(panel);
        List<CircleButton> circles = views(panel, CircleButton.class);
        // Circle 0 is red and circle 3 is blue, in the order views returns them.
        CircleButton red = circles.get(0);
        CircleButton blue = circles.get(3);
        assertTrue(red.isColorSelected());
        assertFalse(blue.isColorSelected());
        assertEquals(8, shadowOf((GradientDrawable) red.getBackground()).getStrokeWidth());
        long now = SystemClock.uptimeMillis();
        // Two presses in a row must leave blue selected, so a second press does not clear the
        // choice.
        for (int press = 0; press < 2; press++) {
            blue.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
            blue.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        assertFalse(red.isColorSelected());
        assertTrue(blue.isColorSelected());
        assertEquals(0, shadowOf((GradientDrawable) red.getBackground()).getStrokeWidth());
        assertEquals(8, shadowOf((GradientDrawable) blue.getBackground()).getStrokeWidth());

        // At progress 30 the blue line at y 60 covers y 73 but not y 80, so the stroke reaches
        // between 13 and 20 pixels below its centre.
        views(panel, SeekBar.class).get(0).setProgress(30);
        draw(panel, 60);
        press(panel, "Done");
        Bitmap baked = panel.getScreenshot();
        assertEquals(Color.BLUE, baked.getPixel(60, 60));
        assertEquals(Color.BLUE, baked.getPixel(60, 73));
        assertNotEquals(Color.BLUE, baked.getPixel(60, 80));
    }
}
