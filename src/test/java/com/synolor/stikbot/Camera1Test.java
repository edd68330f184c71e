/*
 * Drives CameraActivity under Robolectric with a shadowed Camera. It checks that video and photo
 * captures land in the database and in a folder on external storage, and that settings reach the
 * camera parameters and are saved. It also checks the green-screen key and backdrop set from the
 * dialog, the built-in grid or the gallery, and what touch, help, menu and back leave behind.
 * device() adds a back and a front camera and keeps the single Camera.Parameters object
 * Robolectric shares per camera as lens, so tests see what the activity sets. Lens hands each
 * takePicture a prepared JPEG so saved frames have real pixels.
 */
package com.synolor.stikbot;

import static com.synolor.stikbot.CameraTest.assertNear;
import static com.synolor.stikbot.CameraTest.centre;
import static com.synolor.stikbot.CameraTest.check;
import static com.synolor.stikbot.CameraTest.colour;
import static com.synolor.stikbot.CameraTest.db;
import static com.synolor.stikbot.CameraTest.dialog;
import static com.synolor.stikbot.CameraTest.jpeg;
import static com.synolor.stikbot.CameraTest.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.synolor.stikbot.model.ClipItem;
import com.synolor.stikbot.model.MovieItem;
import com.synolor.stikbot.navigation.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** The Camera1 screen's jobs (CameraActivity with CameraHelper), started by its intent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Camera1Test.Lens.class)
public class Camera1Test {

    /** Robolectric's camera takes an empty picture; this one hands the app's callback a JPEG. */
    @Implements(Camera.class)
    public static class Lens extends ShadowCamera {
        /**
         * Static so device() and individual tests can choose the picture before a capture; the
         * green-screen test switches to a green one.
         */
        static byte[] jpeg;
        @RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback picture) {
            // Only the JPEG callback runs, and the shutter and raw callbacks are ignored. The real
            // Camera object is passed on as the callback's camera.
            picture.onPictureTaken(jpeg, camera);
        }
    }

    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;
    private Camera.Parameters lens;

    @Before
    public void device() {
        // Resets TestDevice and grants camera and storage before each test.
        TestDevice.reset();
        TestDevice.grant(TestDevice.CAMERA_AND_STORAGE);
        // Every media source reports a duration of 300 with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Camera ids 0 and 1 get facing 0 and 1, CameraInfo's back and front values.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        lens = Camera.open(0).getParameters(); // Robolectric keeps one set of parameters a camera
        // Offers two focus modes and allows an auto white balance lock, so the settings switches
        // have something to change.
        shadowOf(lens).setSupportedFocusModes("auto", "continuous-picture");
        lens.set("auto-whitebalance-lock-supported", "true");
        // Each capture yields a red 1280x960 JPEG unless a test replaces it.
        Lens.jpeg = jpeg(Color.RED, 1280, 960);
    }

    private void open(Intent intent) throws InterruptedException {
        controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        activity = controller.get();
        // Lets the screen settle after setup before the test acts.
        run(2500);
    }

    private static Intent camera(String mode, String source) {
        // activity_source decides where back leads, as the last two tests show: the editor source
        // returns to MovieEditorActivity, and the startup source starts nothing.
        return new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .putExtra("action_mode", mode).putExtra("activity_source", source);
    }

    private void tap(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        run(600);
    }

    private void capture() throws InterruptedException {
        tap(R.id.button_record);
    }

    private <T> T key(String field) {
        // Reads a private field of the activity's greenScreenFilter by reflection, typed by the
        // call site.
        return getField(getField(activity, "greenScreenFilter"), field);
    }

    private Dialog greenScreenOn() throws InterruptedException {
        tap(R.id.button_greenscreen);
        // Turns the green-screen switch on and returns the still-open dialog so tests can change
        // more settings.
        Dialog setup = dialog();
        check(setup, R.id.btn_switch_greenscreen, true);
        return setup;
    }

    @Test
    public void videoCapturesMakeAMovieOfNumberedFramesThenNextOpensTheEditor() throws Exception {
        open(camera(ActionModes.VIDEO, "startup_activity"));
        // The focus mode must be one of the two offered, and zoom stays 0 because this lens does
        // not claim zoom support.
        assertTrue(lens.getSupportedFocusModes().contains(lens.getFocusMode()));
        assertEquals(0, lens.getZoom()); // a lens without zoom
        capture();
        capture();
        assertEquals("1:02", ((TextView) activity.findViewById(R.id.frame_counter_label)).getText().toString());
        MovieItem movie = db().getAllMovieFiles().get(0);
        // Movie titles are Movie followed by four digits.
        assertTrue(movie.title.matches("Movie \\d{4}"));
        ArrayList<ClipItem> frames = db().getImages(movie.id);
        // The second frame has number 1, so numbering starts at 0. Each frame's _thumb.jpg sibling
        // decodes to a height of 150.
        assertEquals(1, frames.get(1).number);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "stikbot"), new File(frames.get(1).path).getParentFile());
        assertEquals(150, BitmapFactory.decodeFile(frames.get(1).path.replace(".jpg", "_thumb.jpg")).getHeight());
        // Next asks for confirmation, and OK opens MovieEditorActivity with the movie's id.
        tap(R.id.button_proceed_next);
        dialog().findViewById(R.id.btn_ok).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(MovieEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(movie.id, editor.getIntExtra("movie_id", 0));
    }

    @Test
    public void photoCaptureShowsThePreviewUseSavesAPhotoAndDiscardDeletesIt() throws Exception {
        open(camera(ActionModes.PHOTO, "startup_activity"));
        capture();
        // Use stores the capture as an item titled Photo plus four digits, with photo info
        // pointing back at the same id.
        dialog().findViewById(R.id.noti_button_use).performClick();
        MovieItem photo = db().getAllMovieFiles().get(0);
        assertTrue(photo.title.matches("Photo \\d{4}"));
        assertEquals(photo.id, db().getPhotoInfo(photo.id).movieId);
        capture();
        File folder = new File(Environment.getExternalStorageDirectory(), "stikbot");
        // Two captures leave four JPEGs, two per capture. Discarding the second removes both of
        // its files and leaves one database item.
        assertEquals(4, folder.listFiles((dir, name) -> name.endsWith(".jpg")).length);
        dialog().findViewById(R.id.noti_button_discard).performClick();
        assertEquals(2, folder.listFiles((dir, name) -> name.endsWith(".jpg")).length);
        assertEquals(1, db().getAllMovieFiles().size());
    }

    @Test
    public void settingsTakeEffectAreKeptAndTheSelfTimerCountsDown() throws Exception {
        open(camera(ActionModes.VIDEO, "startup_activity"));
        tap(R.id.button_settings);
        Dialog settings = dialog();
        // Each switch is checked against what it drives: the white balance lock, the focus mode,
        // and the grid's visibility.
        check(settings, R.id.btn_whitebal, true);
        assertTrue(lens.getAutoWhiteBalanceLock());
        check(settings, R.id.btn_switch_focus, true);
        assertEquals("continuous-picture", lens.getFocusMode());
        check(settings, R.id.btn_switch_grid, false);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.grid_img).getVisibility());
        check(settings, R.id.btn_switch_preview, false);
        ((SeekBar) settings.findViewById(R.id.seek_bar)).setProgress(30);
        // Dismissing saves the switches and the timer to camera_settings, with seek progress 30
        // stored as a self_timer of 3.
        settings.dismiss();
        run(100);
        SharedPreferences kept = activity.getSharedPreferences("camera_settings", Context.MODE_PRIVATE);
        assertTrue(kept.getBoolean("isAWOn", false) && kept.getBoolean("isAFOn", false));
        assertFalse(kept.getBoolean("isGridOn", true) || kept.getBoolean("isGAOn", true));
        assertEquals(3, kept.getInt("self_timer", 0));

        // Clicked directly rather than through tap so the label can be read each step. It shows 2,
        // 1 and 0 with nothing saved, and the frame is saved after the count.
        activity.findViewById(R.id.button_record).performClick();
        for (String left : new String[]{"2", "1", "0"}) {
            assertEquals(left, ((TextView) activity.findViewById(R.id.counter_label)).getText().toString());
            assertEquals(0, db().getAllMovieFiles().size());
            run(1000);
        }
        assertEquals(1, db().getAllMovieFiles().size());
        int movie = db().getAllMovieFiles().get(0).id;
        assertEquals(1, db().getImages(movie).size());
        // A second count is cut short by pausing, and the frame count must stay at 1.
        activity.findViewById(R.id.button_record).performClick();
        run(1000);
        controller.pause(); // leaving the screen during the count
        run(3000);
        assertEquals(1, db().getImages(movie).size());
    }

    @Test
    public void greenScreenDialogSetsTheKeyAndAKeyedCaptureSavesTheBackdrop() throws Exception {
        open(camera(ActionModes.VIDEO, "startup_activity"));
        Dialog setup = greenScreenOn();
        // Green is the default key: colour (0, 1, 0), sensitivity 0.39 and the default_backdrop
        // image.
        assertArrayEquals(new float[]{0, 1, 0}, key("mColorToReplace"), 0);
        assertEquals(0.39f, (float) key("mThresholdSensitivity"), 0.001);
        assertEquals(colour("default_backdrop"), centre(key("mBitmap")));
        // Turning the colour switch off keys blue instead, (0, 0, 1).
        check(setup, R.id.btn_switch_screen, false);
        assertArrayEquals(new float[]{0, 0, 1}, key("mColorToReplace"), 0);
        ((SeekBar) setup.findViewById(R.id.seek_greenscreen_sensitivity)).setProgress(50);
        // Progress 50 gives sensitivity 0.5, so progress is read as hundredths.
        assertEquals(0.5f, (float) key("mThresholdSensitivity"), 0);
        setup.dismiss();
        run(100);
        // Reopening shows blue still selected. Switching back to green saves activation, selection
        // and sensitivity 50 in chromakey_pref.
        tap(R.id.button_greenscreen);
        Switch colourSwitch = (Switch) dialog().findViewById(R.id.btn_switch_screen);
        assertFalse(colourSwitch.isChecked()); // still blue
        colourSwitch.setChecked(true);
        dialog().dismiss();
        run(100);
        SharedPreferences prefs = activity.getSharedPreferences("chromakey_pref", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("isGreenScreenActivated", false) && prefs.getBoolean("isGreenScreenSelected", false));
        assertEquals(50, prefs.getInt("chroma_sensitivity", 0));

        // A green picture is keyed out, so the saved frame's centre comes out near the backdrop's
        // colour.
        Lens.jpeg = jpeg(Color.GREEN, 1280, 960);
        capture();
        String frame = db().getImages(db().getAllMovieFiles().get(0).id).get(0).path;
        assertNear(colour("default_backdrop"), centre(BitmapFactory.decodeFile(frame)));
    }

    @Test
    public void backdropsComeFromTheBuiltInGridOrTheGallery() throws Exception {
        // An existing movie opened from the editor source, so back later returns to the editor
        // with its id.
        int movie = CameraTest.movieWithFrames(1, 12);
        open(camera(ActionModes.VIDEO, "movieeditor_activity").putExtra("movie_id", movie).putExtra("image_count", 1));
        greenScreenOn().findViewById(R.id.btn_greenscreen_select).performClick();
        run(100);
        // Built-in images opens CameraGreenScreenImagesActivity and finishes this screen, so the
        // controller is torn down before reopening.
        dialog().findViewById(R.id.btn_builtin_images).performClick();
        Intent grid = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraGreenScreenImagesActivity.class.getName(), grid.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        // Reopened with the bitmap_id the grid sends. The key stays green at 0.39 and the backdrop
        // becomes that image.
        open(camera(ActionModes.VIDEO, "camera_selectchromaimage_activity").putExtra("bitmap_id", "stikbot_stack9")); // as the grid sends it
        assertArrayEquals(new float[]{0, 1, 0}, key("mColorToReplace"), 0);
        assertEquals(0.39f, (float) key("mThresholdSensitivity"), 0.001);
        assertEquals(colour("stikbot_stack9"), centre(key("mBitmap")));

        // Inserts a gallery row and writes a magenta PNG at its DATA path, so the picked URI
        // resolves to a real image.
        ContentValues values = new ContentValues(); // a picture in the device's gallery
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "beach.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Cursor row = activity.getContentResolver().query(picked, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        row.moveToFirst();
        File file = new File(row.getString(0));
        row.close();
        file.getParentFile().mkdirs();
        Bitmap image = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the pick to the request the gallery button started, and the backdrop turns
        // magenta.
        shadowOf(activity).receiveResult(CameraTest.pickFromGallery(activity, R.id.btn_greenscreen_select).intent,
                Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Color.MAGENTA, centre(key("mBitmap")));
        // Clears started intents so the next read sees only what back starts.
        shadowOf(activity).clearNextStartedActivities();

        activity.onBackPressed();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(MovieEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(movie, editor.getIntExtra("movie_id", 0));
    }

    @Test
    public void aGalleryPickWithoutAFilePathKeepsTheBuiltInBackdrop() throws Exception {
        open(camera(ActionModes.VIDEO, "startup_activity"));
        greenScreenOn().dismiss();
        run(100);
        // A URI with no file path behind it leaves the backdrop at default_backdrop.
        Uri picked = Uri.parse("content://photos/picked/1"); // its provider answers no query
        shadowOf(activity).receiveResult(CameraTest.pickFromGallery(activity, R.id.btn_greenscreen_select).intent,
                Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(colour("default_backdrop"), centre(key("mBitmap")));
    }

    @Test
    public void aTapOrAPinchOnThePreviewHelpMenuAndBackLeaveTheCameraWorking() throws Exception {
        // This lens now supports zoom, up to 20.
        lens.set("zoom-supported", "true");
        lens.set("max-zoom", "20");
        open(camera(ActionModes.VIDEO, "startup_activity"));
        View area = activity.findViewById(R.id.touch_area);
        // A tap, then a second finger down and two moves spreading the fingers, must leave the
        // zoom at 4. A capture afterwards still works.
        CameraTest.touch(area, MotionEvent.ACTION_DOWN, 100);
        run(600);
        CameraTest.touch(area, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200);
        run(600);
        CameraTest.touch(area, MotionEvent.ACTION_MOVE, 100, 230);
        CameraTest.touch(area, MotionEvent.ACTION_MOVE, 100, 260);
        assertEquals(4, lens.getZoom());
        run(1000);
        capture();
        assertEquals(1, db().getAllMovieFiles().size());

        // Help shows the overlay, and tapping the overlay brings the help button back.
        tap(R.id.button_camera_help);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_help).getVisibility());
        tap(R.id.layout_help);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_camera_help).getVisibility());
        // Menu records MovieManagerFragment as the pending screen and finishes. Pausing must then
        // release the camera.
        tap(R.id.button_menu);
        assertEquals("MovieManagerFragment", AppState.getInstance().pendingScreen);
        assertTrue(activity.isFinishing());
        Camera camera = getField(getField(activity, "cameraController"), "camera");
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        controller.stop().destroy();

        // From the startup source, back finishes the screen without starting another one.
        open(camera(ActionModes.VIDEO, "startup_activity"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
