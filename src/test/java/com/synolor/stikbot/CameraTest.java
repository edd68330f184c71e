/*
 * Drives the app's camera screen (CameraActivity3 with its CameraFragment) through Robolectric and
 * checks what a user would see and what ends up in MovieDatabase, preferences and storage. Each
 * test launches the screen with an intent built by camera or fromEditor, hands the TextureView a
 * surface so the fragment starts a capture session, then presses views and lets device time pass
 * with run and await. Captures follow a fixed order: the record button is pressed, then the test
 * posts a frame to the fragment's ImageReader, and JpegImage supplies the JPEG the app reads from
 * it. Static state in the nested shadows (the JPEG bytes and the camera-in-use flag) lives across
 * tests, so device resets it before each one. Private fields of the fragment and of the chroma-key
 * filter are read by reflection to check session, zoom and key settings.
 */
package com.synolor.stikbot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Range;
import android.util.Rational;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.synolor.stikbot.model.ClipItem;
import com.synolor.stikbot.model.MovieItem;
import com.synolor.stikbot.navigation.AppState;

import jp.co.cyberagent.android.gpuimage.GPUImageChromaKeyBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

/**
 * The Camera2 screen's jobs, launched with the intents the app sends. Robolectric's camera is the
 * device; where it gives no picture, the nested shadows give the JPEG or preview frame a device would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraTest.JpegImage.class, CameraTest.Preview.class, CameraTest.Device.class, CameraTest.Cameras.class})
public class CameraTest {

    /** The camera's JPEG in the app's ImageReader (Robolectric's images have no planes). */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class JpegImage extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * Shared by every image the reader hands out; device sets it to a 1600x1200 red JPEG
         * before each test, and no test changes it afterwards.
         */
        static byte[] jpeg;

        /**
         * Returns a single plane whose buffer wraps the whole JPEG, so the app reads the complete
         * file from plane 0; a fresh wrap on each call means every read starts at position 0.
         */
        @Implementation
        protected Image.Plane[] getPlanes() {
            return new Image.Plane[]{new Image.Plane() {
                public int getRowStride() { return 0; }
                public int getPixelStride() { return 0; }
                public ByteBuffer getBuffer() { return ByteBuffer.wrap(jpeg); }
            }};
        }
    }

    /** Session callbacks go to the calling thread's looper when no handler is given, as on Android. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {
        /**
         * Without a handler the callbacks would have nowhere to go; Looper.myLooper() binds them
         * to the thread that asked for the session, so they run when that thread's looper runs.
         */
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** The camera service refuses the camera while another app holds it. */
    @Implements(CameraManager.class)
    public static class Cameras extends ShadowCameraManager {
        /**
         * Read on every openCamera call; device clears it before each test, so only a test that
         * sets it sees the refusal.
         */
        static boolean inUse;
        @RealObject
        private CameraManager manager;

        /**
         * Throws before any callback is registered, so the fragment sees the failure synchronously
         * from openCamera and no state callback ever fires for that attempt.
         */
        @Implementation
        protected void openCamera(String id, CameraDevice.StateCallback callback, Handler handler) throws CameraAccessException {
            if (inUse) throw new CameraAccessException(CameraAccessException.CAMERA_IN_USE);
            // The @Direct reflector calls CameraManager's own openCamera rather than this shadow
            // method again, which avoids endless recursion and keeps Robolectric's normal camera
            // opening.
            reflector(Open.class, manager).openCamera(id, callback, handler);
        }

        /**
         * Reflector interface giving access to the unshadowed method of the real CameraManager
         * instance held in manager.
         */
        @ForType(CameraManager.class)
        interface Open {
            @Direct
            void openCamera(String id, CameraDevice.StateCallback callback, Handler handler) throws CameraAccessException;
        }
    }

    /** The lens sees a green screen (Robolectric's texture stays blank). */
    @Implements(TextureView.class)
    public static class Preview extends ShadowTextureView {
        /**
         * Paints the bitmap the caller supplies and hands the same object back, so a capture from
         * the preview is a frame that is green all over and can be keyed out in full.
         */
        @Implementation
        protected Bitmap getBitmap(Bitmap bitmap) {
            bitmap.eraseColor(Color.GREEN);
            return bitmap;
        }
    }

    // Set by open or by the tests that build the activity by hand; close drives it through pause,
    // stop and destroy.
    private ActivityController<CameraActivity3> controller;
    private CameraActivity3 activity;
    private CameraFragment fragment;

    // Runs before each test so two cameras exist, the shadows' static state is reset and
    // preferences or rows from earlier tests do not leak in.
    @Before
    public void device() {
        TestDevice.reset();
        TestDevice.grant(TestDevice.CAMERA_AND_STORAGE);
        // Every media source reports a 300 ms duration with no preparation delay, so any player
        // the screen builds can prepare under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Camera id "0" faces back and "1" faces front; the switch test waits for cameraId to
        // become "1".
        shadowOf(cameras()).addCamera("0", lens(CameraCharacteristics.LENS_FACING_BACK));
        shadowOf(cameras()).addCamera("1", lens(CameraCharacteristics.LENS_FACING_FRONT));
        JpegImage.jpeg = jpeg(Color.RED, 1600, 1200);
        Cameras.inUse = false;
    }

    private static CameraManager cameras() {
        return (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
    }

    // Builds characteristics with enough keys for the fragment to set up focus, white balance,
    // exposure, zoom and output sizes; the mode arrays hold raw camera2 constant values.
    private static CameraCharacteristics lens(int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics set = shadowOf(characteristics);
        set.set(CameraCharacteristics.LENS_FACING, facing);
        set.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{0, 4});
        set.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[]{0, 1});
        set.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[]{0, 1});
        set.set(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, new int[]{0});
        set.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-2, 2));
        set.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        // A 4000x2250 active array is 16:9, and SCALER_CROP_REGION rectangles asserted in the zoom
        // test lie inside it.
        set.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 2250));
        set.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        set.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // Two output configurations are offered: 1920x1080 for still pictures and 1280x720 for the
        // preview; every other array the constructor takes is null or empty.
        set.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
                new StreamConfiguration[]{new StreamConfiguration(0x21, 1920, 1080, false), // JPEG
                        new StreamConfiguration(0x22, 1280, 720, false)}, // preview
                new StreamConfigurationDuration[0], new StreamConfigurationDuration[0],
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
        return characteristics;
    }

    // Encodes a solid-colour frame of the given size as a JPEG at quality 90; callers use it for
    // the camera's picture and for frame files stored in the database.
    static byte[] jpeg(int colour, int width, int height) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(colour);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    /** Opens the screen; the texture then becomes available, as a device's does on its first frame. */
    private void open(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume, so the fragment already
        // exists when it is looked up under R.id.container.
        controller = Robolectric.buildActivity(CameraActivity3.class, intent).setup();
        activity = controller.get();
        fragment = (CameraFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        TextureView texture = (TextureView) activity.findViewById(R.id.texture);
        // Robolectric never makes the texture available by itself, so the test installs a
        // SurfaceTexture and calls the listener that the fragment registered, with a 320x180 size.
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 320, 180);
        // The fragment's captureSession field turns non-null only after the camera opens and its
        // session is configured, which happens on the camera thread in real time.
        await(() -> getField(fragment, "captureSession") != null);
        run(2500);
    }

    private void close() {
        // The full teardown lets the fragment close its camera; tests that reopen the screen call
        // this first so only one camera holder exists at a time.
        controller.pause().stop().destroy();
    }

    // action_mode picks photo or video mode and activity_source names the screen the launch came
    // from; the tests show back and next behave differently for the start screen and the editor
    // source.
    static Intent camera(String mode, String source) {
        return new Intent(RuntimeEnvironment.getApplication(), CameraActivity3.class)
                .putExtra("action_mode", mode).putExtra("activity_source", source);
    }

    // Launches as from the movie editor, carrying the movie to extend and how many frames it
    // already has, so new frames carry on its numbering.
    private static Intent fromEditor(int movie, int frames) {
        return camera(ActionModes.VIDEO, "movieeditor_activity").putExtra("movie_id", movie).putExtra("image_count", frames);
    }

    /** Device time passes: the main thread's delayed work runs (the camera thread's runs in real time). */
    static void run(long millis) throws InterruptedException {
        // Advances the main looper 100 ms at a time, so a request rounds up to whole steps:
        // run(50) advances one step and run(0) none.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The short real sleep gives the camera thread, which does not follow the paused main
            // clock, a chance to reach its next step between looper steps.
            Thread.sleep(5);
        }
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // A 30 second real-time limit; each poll also advances 100 ms of main-looper time so work
        // posted back from the camera thread can run.
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!condition.call()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            run(100);
        }
    }

    // Clicks the view, then lets 100 ms pass so posted UI work and dialogs appear before the test
    // looks at them.
    private void tap(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        run(100);
    }

    // The two steps must stay in this order: the record press makes the fragment ask for a still,
    // and only then does the posted frame count as its picture.
    private void capture() throws Exception {
        tap(R.id.button_record);
        deliverPicture();
    }

    /** The camera delivers its JPEG into the app's ImageReader. */
    private void deliverPicture() throws Exception {
        // Posting an empty canvas to the reader's surface makes the reader announce an image; the
        // JpegImage shadow then supplies the real bytes when the app reads its planes.
        Surface surface = ((ImageReader) getField(fragment, "imageReader")).getSurface();
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        // The record button stays selected while a capture is in progress, so waiting for it to
        // clear means the picture has been handled, then 600 ms more lets later UI work finish.
        await(() -> !activity.findViewById(R.id.button_record).isSelected());
        run(600);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Reads the fragment's request builder, so the value is the setting the fragment last put into
    // its preview request.
    private <T> T preview(CaptureRequest.Key<T> key) {
        return ((CaptureRequest.Builder) getField(fragment, "requestBuilder")).get(key);
    }

    // A new database object on each call; tests use it only to insert rows and read back what the
    // screen stored.
    static MovieDatabase db() {
        return new MovieDatabase(RuntimeEnvironment.getApplication());
    }

    // Creates a movie with the given frame rate and registers frames rows numbered 0 to frames -
    // 1, all pointing at one small grey JPEG; for example movieWithFrames(9, 5) gives rows 0 to 8.
    static int movieWithFrames(int frames, int frameRate) throws Exception {
        int movie = (int) db().insertMovieFile("Movie 0007");
        db().insertFrameRate(movie, frameRate);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "frame.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg(Color.GRAY, 16, 9));
        }
        for (int i = 0; i < frames; i++) db().insertImage(file.getPath(), i, movie);
        return movie;
    }

    // The most recently shown dialog; after a tap that opens a second dialog this returns the new
    // one, which is why tests keep a reference to the first.
    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    // Fails unless the GPUImage view is shown, so any key check also proves the green screen is
    // on; the filter cast assumes the chroma-key blend filter is the one set.
    private GPUImageChromaKeyBlendFilter keyFilter() {
        GPUImageView view = (GPUImageView) activity.findViewById(R.id.gpuimage);
        assertEquals(View.VISIBLE, view.getVisibility());
        return (GPUImageChromaKeyBlendFilter) view.getFilter();
    }

    // Reads a private field of the key filter by name, such as the colour to replace, the
    // threshold or the backdrop bitmap.
    private <T> T key(String field) {
        return getField(keyFilter(), field);
    }

    static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    // Looks a drawable up by its resource name and returns its centre pixel, which the tests
    // compare with the backdrop bitmap's centre to tell which picture is in use.
    static int colour(String drawable) {
        Context app = RuntimeEnvironment.getApplication();
        return centre(BitmapFactory.decodeResource(app.getResources(), app.getResources().getIdentifier(drawable, "drawable", app.getPackageName())));
    }

    // Compares red, green and blue separately with a tolerance of 8 per channel, because a frame
    // that passed through JPEG compression rarely keeps its exact colour.
    static void assertNear(int expected, int actual) {
        assertArrayEquals(new float[]{Color.red(expected), Color.green(expected), Color.blue(expected)},
                new float[]{Color.red(actual), Color.green(actual), Color.blue(actual)}, 8);
    }

    /** A gallery app answers the app's ACTION_PICK. */
    static ShadowActivity.IntentForResult pickFromGallery(Activity activity, int selectButton) throws InterruptedException {
        // Without a registered activity for ACTION_PICK on external images, the package manager
        // would find nothing to answer the app's pick request.
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "Pick";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
        // Opens the green screen dialog, presses selectButton in it and then the gallery choice in
        // the dialog that follows; the 100 ms run lets that second dialog appear.
        activity.findViewById(R.id.button_greenscreen).performClick();
        dialog().findViewById(selectButton).performClick();
        run(100);
        dialog().findViewById(R.id.btn_gallery_images).performClick();
        // Returns the recorded request so the test can answer it later with receiveResult, in the
        // shape a gallery app would use.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    // setChecked fires the switch's change listener only when the state actually changes, so
    // setting a switch to the state it already holds does nothing.
    static void check(Dialog dialog, int id, boolean on) {
        ((Switch) dialog.findViewById(id)).setChecked(on);
    }

    // Turns green screen on through its setup dialog and dismisses the first-time tip that
    // follows; the setup dialog is returned still open so the test can change more settings.
    private Dialog greenScreenOn() throws InterruptedException {
        tap(R.id.button_greenscreen);
        Dialog setup = dialog();
        check(setup, R.id.btn_switch_greenscreen, true);
        dialog().findViewById(R.id.btn_ok).performClick(); // the first-time tip
        return setup;
    }

    // Covers the three launch sources; the editor launch also restores the chroma key saved in
    // preferences.
    @Test
    public void opensFromTheStartScreenTheGalleryAndTheEditorIntoAPreview() throws Exception {
        open(camera(ActionModes.VIDEO, "startup_activity"));
        assertEquals("Movie mode", text(R.id.txt_camera_type));
        assertEquals("1:00", text(R.id.frame_counter_label));
        close();
        open(camera(ActionModes.PHOTO, "filemanager_activity"));
        assertEquals("Photo mode", text(R.id.txt_camera_type));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.frame_counter_label).getVisibility());
        close();

        // Preferences are written before the editor launch so the screen must restore the key from
        // them: green chosen, sensitivity 30 and the "cave" backdrop.
        activity.getSharedPreferences("chromakey_pref", Context.MODE_PRIVATE).edit().putBoolean("isGreenScreenActivated", true)
                .putFloat("chroma_isgreen", 1).putInt("chroma_sensitivity", 30).putString("bitmap_id", "cave").commit();
        open(fromEditor(movieWithFrames(7, 5), 7));
        assertEquals("2:02", text(R.id.frame_counter_label)); // 7 frames at 5 a sequence
        assertNotNull(((ImageView) activity.findViewById(R.id.captured_image_preview)).getDrawable());
        // The colour to replace is an RGB triple, here pure green, and sensitivity 30 appears in
        // the filter as 0.3.
        assertArrayEquals(new float[]{0, 1, 0}, key("mColorToReplace"), 0);
        assertEquals(0.3f, (float) key("mThresholdSensitivity"), 0.001);
        assertEquals(colour("cave"), centre(key("mBitmap")));
    }

    @Test
    public void aLaunchWithoutItsSourceOpensAsFromTheStartScreenAndBackLeaves() throws Exception {
        // With no activity_source extra the screen still shows a fresh counter and back finishes
        // it without starting another screen, as from the start screen.
        open(new Intent(RuntimeEnvironment.getApplication(), CameraActivity3.class).putExtra("action_mode", ActionModes.VIDEO));
        assertEquals("1:00", text(R.id.frame_counter_label));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aCameraHeldByAnotherAppLetsTheScreenClose() throws Exception {
        // The screen is built by hand rather than with open, because open waits for a capture
        // session that a refused camera never produces.
        Cameras.inUse = true;
        controller = Robolectric.buildActivity(CameraActivity3.class, camera(ActionModes.VIDEO, "startup_activity")).setup();
        activity = controller.get();
        fragment = (CameraFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        TextureView texture = (TextureView) activity.findViewById(R.id.texture);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        run(100);
        // the failed open holds no lock, else closing the camera on leaving waits for ever
        assertEquals(1, ((Semaphore) getField(fragment, "cameraLock")).availablePermits());
        close();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoCapturesMakeAMovieOfNumberedFramesThenNextOpensTheEditor() throws Exception {
        // Two captures in video mode create one movie whose frames are numbered 0 and 1; the
        // counter goes from "1:00" to "1:02".
        open(camera(ActionModes.VIDEO, "startup_activity"));
        capture();
        assertEquals("1:01", text(R.id.frame_counter_label));
        capture();
        assertEquals("1:02", text(R.id.frame_counter_label));
        MovieItem movie = db().getAllMovieFiles().get(0);
        assertTrue(movie.title.matches("Movie \\d{4}"));
        ArrayList<ClipItem> frames = db().getImages(movie.id);
        assertEquals(2, frames.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(i, frames.get(i).number);
            // Each frame lies in a "stikbot" folder on external storage and has a sibling
            // "_thumb.jpg" file next to it.
            assertEquals(new File(Environment.getExternalStorageDirectory(), "stikbot"), new File(frames.get(i).path).getParentFile());
            assertTrue(new File(frames.get(i).path.replace(".jpg", "_thumb.jpg")).exists());
        }
        // Next asks for confirmation; pressing OK starts the editor with the new movie's id and
        // finishes the camera screen.
        tap(R.id.button_proceed_next);
        dialog().findViewById(R.id.btn_ok).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(MovieEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(movie.id, editor.getIntExtra("movie_id", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void framesFromTheEditorContinueItsNumbersAndSequences() throws Exception {
        int movie = movieWithFrames(9, 5);
        open(fromEditor(movie, 9));
        assertEquals("2:04", text(R.id.frame_counter_label));
        capture();
        assertEquals("2:05", text(R.id.frame_counter_label));
        capture();
        assertEquals("3:01", text(R.id.frame_counter_label));
        assertEquals(1, db().getAllMovieFiles().size());
        ArrayList<ClipItem> frames = db().getImages(movie);
        // The nine stored rows take numbers 0 to 8, so the two captures become 9 and 10, and the
        // eleventh row carries number 10.
        assertEquals(10, frames.get(10).number);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a missing picture decodes to nothing, as on a device
    public void imageSaveTaskCropsTo16By9WithA150HighThumbnailAndReportsAFailedWrite() throws Exception {
        // A 1600x1200 source goes through three tasks at once: a good write, a missing output
        // folder and a missing source picture.
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picture.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(jpeg(Color.RED, 1600, 1200));
        }
        File frame = new File(RuntimeEnvironment.getApplication().getFilesDir(), "frame.jpg");
        String[] result = new String[3];
        new ImageSaveTask(picture.getPath(), frame, false, message -> result[0] = message).execute();
        new ImageSaveTask(picture.getPath(), new File("/missing/frame.jpg"), false, message -> result[1] = message).execute();
        new ImageSaveTask("/missing/picture.jpg", frame, false, message -> result[2] = message).execute();
        await(() -> result[0] != null && result[1] != null && result[2] != null);
        // An empty message means success; the saved frame is 1280x720 (16:9) and its thumbnail is
        // 200x150.
        assertEquals("", result[0]);
        Bitmap saved = BitmapFactory.decodeFile(frame.getPath());
        assertEquals(1280, saved.getWidth());
        assertEquals(720, saved.getHeight());
        Bitmap thumb = BitmapFactory.decodeFile(frame.getPath().replace(".jpg", "_thumb.jpg"));
        assertEquals(200, thumb.getWidth());
        assertEquals(150, thumb.getHeight());
        // Both failures, the unwritable output path and the missing source, report the same
        // message.
        assertEquals("Error in saving file.", result[1]);
        assertEquals("Error in saving file.", result[2]);
    }

    @Test
    public void photoCaptureShowsThePreviewUseSavesAPhotoAndDiscardDeletesIt() throws Exception {
        open(camera(ActionModes.PHOTO, "startup_activity"));
        capture();
        assertNotNull(((ImageView) dialog().findViewById(R.id.photo_preview)).getDrawable());
        dialog().findViewById(R.id.noti_button_use).performClick();
        MovieItem photo = db().getAllMovieFiles().get(0);
        assertTrue(photo.title.matches("Photo \\d{4}"));
        ClipItem picture = db().getImages(photo.id).get(0);
        assertEquals(0, picture.number);
        assertEquals(photo.id, db().getPhotoInfo(photo.id).movieId);

        capture();
        // The picture and thumbnail are already on disk while the preview dialog waits for a
        // choice, so discard has files to remove.
        File discarded = getField(fragment, "outputFile");
        assertTrue(discarded.exists());
        dialog().findViewById(R.id.noti_button_discard).performClick();
        assertFalse(discarded.exists());
        assertFalse(new File(discarded.getPath().replace(".jpg", "_thumb.jpg")).exists());
        assertEquals(1, db().getAllMovieFiles().size());
        assertTrue(new File(picture.path).exists());
    }

    @Test
    public void settingsTakeEffectAreKeptAndTheSelfTimerCountsDown() throws Exception {
        open(camera(ActionModes.VIDEO, "startup_activity"));
        tap(R.id.btn_settings);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_setting).getVisibility());
        tap(R.id.button_settings);
        Dialog settings = dialog();
        check(settings, R.id.btn_whitebal, false);
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_OFF, (int) preview(CaptureRequest.CONTROL_AWB_MODE));
        // 600 ms passes between the two request changes before the focus switch is tried.
        run(600);
        check(settings, R.id.btn_switch_focus, false);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int) preview(CaptureRequest.CONTROL_AF_MODE));
        check(settings, R.id.btn_switch_grid, false);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.grid_img).getVisibility());
        check(settings, R.id.btn_switch_preview, false);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.captured_image_preview).getVisibility());
        ((SeekBar) settings.findViewById(R.id.seek_bar)).setProgress(30);
        assertEquals("3 s", ((TextView) settings.findViewById(R.id.seekbar_counter)).getText().toString());
        settings.dismiss();
        run(100);
        SharedPreferences kept = activity.getSharedPreferences("camera_settings", Context.MODE_PRIVATE);
        assertFalse(kept.getBoolean("isAWOn", true));
        assertFalse(kept.getBoolean("isAFOn", true));
        assertFalse(kept.getBoolean("isGridOn", true));
        assertFalse(kept.getBoolean("isGAOn", true));
        assertEquals(3, kept.getInt("self_timer", 0));

        tap(R.id.button_record);
        // After record is pressed the counter shows 3, 2 and 1, a second apart, and is hidden once
        // the countdown ends; the picture is delivered only after that.
        for (String left : new String[]{"3", "2", "1"}) {
            assertEquals(left, text(R.id.counter_label));
            run(1000);
        }
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.counter_label).getVisibility());
        deliverPicture();
        assertEquals(1, db().getAllMovieFiles().size());
    }

    // Builds one event with a pointer per x value, with ids 0 upward and y left at 0, so the
    // distance between fingers is the difference of their x values.
    static void touch(View area, int action, float... x) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[x.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[x.length];
        for (int i = 0; i < x.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = x[i];
        }
        area.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void switchesCameraAndZoomsInFiveStepsWithTheButtonsOrAPinch() throws Exception {
        open(camera(ActionModes.VIDEO, "startup_activity"));
        tap(R.id.button_switchcam);
        // The switch closes one camera and opens the other, so the test waits for both the new id
        // and a new session before zooming.
        await(() -> "1".equals(getField(fragment, "cameraId")) && getField(fragment, "captureSession") != null);
        run(600);
        for (int i = 0; i < 6; i++) {
            tap(R.id.zoom_in);
            run(600);
        }
        assertEquals(new Rect(1040, 602, 2999, 1687), preview(CaptureRequest.SCALER_CROP_REGION));
        for (int i = 0; i < 6; i++) {
            tap(R.id.zoom_out);
            run(600);
        }
        assertEquals(new Rect(240, 152, 3799, 2137), preview(CaptureRequest.SCALER_CROP_REGION));
        // a pinch: spreading the fingers zooms in a step a move, closing them zooms out; 500 ms between steps
        View area = activity.findViewById(R.id.touch_area);
        touch(area, MotionEvent.ACTION_DOWN, 100);
        // The second finger goes down at x = 200, 100 pixels from the first at x = 100.
        touch(area, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200);
        int[] moves = {230, 260, 290, 320, 290, 260, 230};
        // Expected levels: the first move stays at 0; 260 steps to 1; 290 comes with no pause
        // after that step and stays at 1; 320 steps to 2; closing back to 290 and 260 lowers it to
        // 1 then 0; 230 leaves it at 0.
        int[] levels = {0, 1, 1, 2, 1, 0, 0};
        for (int i = 0; i < moves.length; i++) {
            touch(area, MotionEvent.ACTION_MOVE, 100, moves[i]);
            assertEquals(levels[i], (int) getField(fragment, "zoomLevel"));
            // Skipping the pause after the second move keeps the next move inside the 500 ms gap,
            // which is what holds the level at 1.
            if (i != 1) run(600);
        }
    }

    @Test
    public void greenScreenDialogSetsTheKeyAndAKeyedCaptureSavesTheBackdrop() throws Exception {
        open(camera(ActionModes.VIDEO, "startup_activity"));
        Dialog setup = greenScreenOn();
        assertArrayEquals(new float[]{0, 1, 0}, key("mColorToReplace"), 0);
        check(setup, R.id.btn_switch_screen, false);
        // With the screen-colour switch off the colour to replace becomes pure blue, and turning
        // it back on returns green.
        assertArrayEquals(new float[]{0, 0, 1}, key("mColorToReplace"), 0);
        check(setup, R.id.btn_switch_screen, true);
        ((SeekBar) setup.findViewById(R.id.seek_greenscreen_sensitivity)).setProgress(50);
        // Progress 50 becomes a threshold of 0.5, the same scale as 30 becoming 0.3.
        assertEquals(0.5f, (float) key("mThresholdSensitivity"), 0);
        assertEquals(colour("default_backdrop"), centre(key("mBitmap")));
        check(setup, R.id.btn_switch_greenscreen, false);
        // Turning green screen off hides the GPUImage view; it is turned back on before
        // dismissing, so the stored flag is true.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.gpuimage).getVisibility());
        check(setup, R.id.btn_switch_greenscreen, true);
        setup.dismiss();
        run(100);
        SharedPreferences prefs = activity.getSharedPreferences("chromakey_pref", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("isGreenScreenActivated", false));
        assertEquals(1f, prefs.getFloat("chroma_isgreen", 0), 0);
        assertEquals(50, prefs.getInt("chroma_sensitivity", 0));

        TextureView texture = (TextureView) activity.findViewById(R.id.texture);
        // Calling the listener stands for the preview delivering a frame; the Preview shadow makes
        // that frame all green.
        texture.getSurfaceTextureListener().onSurfaceTextureUpdated(texture.getSurfaceTexture()); // a preview frame
        run(3000);
        tap(R.id.button_record);
        // The keyed picture is written to the public Pictures folder and handed to the media
        // scanner; the test waits until the scanner has been asked for that path.
        File keyed = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "stikbot/previewfile.jpg");
        await(() -> ShadowMediaScannerConnection.getSavedPaths().contains(keyed.getPath()));
        fragment.onPictureSaved(Uri.fromFile(keyed)); // the media scanner's answer
        await(() -> !activity.findViewById(R.id.button_record).isSelected());
        String frame = db().getImages(db().getAllMovieFiles().get(0).id).get(0).path;
        // The whole preview frame is green, so all of it is replaced and the saved frame's centre
        // matches the default backdrop within JPEG tolerance.
        assertNear(colour("default_backdrop"), centre(BitmapFactory.decodeFile(frame)));
    }

    @Test
    public void backdropsComeFromTheBuiltInGridOrTheGallery() throws Exception {
        // Launched from the editor so the end of the test can check that back still leads to that
        // movie after the trips through the backdrop grid.
        int movie = movieWithFrames(3, 12);
        open(fromEditor(movie, 3));
        greenScreenOn().findViewById(R.id.btn_greenscreen_select).performClick();
        run(100);
        dialog().findViewById(R.id.btn_builtin_images).performClick();
        // Choosing built-in images starts the grid screen and finishes the camera screen, so close
        // and a fresh open follow.
        Intent grid = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraGreenScreenImagesActivity.class.getName(), grid.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        close();

        // Built from the same intent the camera sent, so the grid carries the editor extras on to
        // the camera it starts.
        CameraGreenScreenImagesActivity backdrops = Robolectric.buildActivity(CameraGreenScreenImagesActivity.class, grid).setup().get();
        backdrops.findViewById(R.id.button_help).performClick();
        assertEquals(View.VISIBLE, backdrops.findViewById(R.id.layout_help).getVisibility());
        backdrops.findViewById(R.id.layout_help).performClick();
        assertEquals(View.VISIBLE, backdrops.findViewById(R.id.button_help).getVisibility());
        GridView cells = (GridView) backdrops.findViewById(R.id.grid_view);
        shadowOf(cells).populateItems();
        // Position 2 in the grid is the "stikbot_stack9" backdrop, which the grid sends back to
        // the camera as bitmap_id.
        cells.performItemClick(cells.getChildAt(2), 2, 0);
        Intent chosen = shadowOf(backdrops).getNextStartedActivity();
        assertEquals("stikbot_stack9", chosen.getStringExtra("bitmap_id"));
        open(chosen);
        assertArrayEquals(new float[]{0, 1, 0}, key("mColorToReplace"), 0);
        assertEquals(colour("stikbot_stack9"), centre(key("mBitmap")));
        close();

        CameraGreenScreenImagesActivity back = Robolectric.buildActivity(CameraGreenScreenImagesActivity.class, grid).setup().get();
        // Back from the grid sends an empty bitmap_id, and the camera keeps the backdrop already
        // chosen instead of clearing it.
        back.onBackPressed();
        Intent none = shadowOf(back).getNextStartedActivity();
        assertEquals("", none.getStringExtra("bitmap_id"));
        open(none);
        assertEquals(colour("stikbot_stack9"), centre(key("mBitmap")));

        Uri picked = Uri.parse("content://media/external/images/media/5");
        // Answers the app's ACTION_PICK with a media store uri, as a gallery app would with
        // RESULT_OK.
        shadowOf(activity).receiveResult(pickFromGallery(activity, R.id.btn_greenscreen_select).intent, Activity.RESULT_OK, new Intent().setData(picked));
        Bitmap backdrop = key("mBitmap"); // Robolectric's media store names its picture by the uri
        assertTrue(shadowOf(backdrop).getDescription().contains(picked.toString()));
        shadowOf(activity).clearNextStartedActivities();

        // Back still starts the editor with the original movie id, so the launch source survived
        // both round trips through the grid.
        activity.onBackPressed();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(MovieEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(movie, editor.getIntExtra("movie_id", 0));
    }

    @Test
    public void aPickWithoutAFilePathSetsTheBackdropAndTheScreenCanBeLeftAtOnce() throws Exception {
        open(camera(ActionModes.VIDEO, "startup_activity"));
        greenScreenOn().dismiss();
        run(100);
        ShadowActivity.IntentForResult gallery = pickFromGallery(activity, R.id.btn_greenscreen_select);
        controller.pause(); // the gallery is in front
        Uri picked = Uri.parse("content://photos/picked/1"); // its provider answers no query
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        controller.resume();
        assertTrue(shadowOf((Bitmap) key("mBitmap")).getDescription().contains(picked.toString()));
        run(100); // the camera opens again
        controller.pause(); // and the user leaves before its preview starts
        // 1100 ms lets any delayed close or retry on the main thread run before the finishing
        // check.
        run(1100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpShowsMenuOpensTheGalleryAndBackGoesHomeOrToTheEditor() throws Exception {
        open(camera(ActionModes.VIDEO, "startup_activity"));
        tap(R.id.button_camera_help);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_help).getVisibility());
        tap(R.id.layout_help);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_help).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_camera_help).getVisibility());
        tap(R.id.button_menu);
        // The menu records the screen to show next in AppState and finishes the camera screen
        // rather than starting an activity itself.
        assertEquals("MovieManagerFragment", AppState.getInstance().pendingScreen);
        assertTrue(activity.isFinishing());
        close();

        open(camera(ActionModes.VIDEO, "startup_activity"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        close();

        int movie = movieWithFrames(2, 12);
        open(fromEditor(movie, 2));
        activity.onBackPressed();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(MovieEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(movie, editor.getIntExtra("movie_id", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCameraWithoutCamera2SupportGetsTheNotSupportedDialog() throws Exception {
        // Both full cameras are replaced by one that has only a lens facing, which leaves out the
        // keys the screen needs for camera2 setup.
        shadowOf(cameras()).removeCamera("0");
        shadowOf(cameras()).removeCamera("1");
        CameraCharacteristics legacy = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(legacy).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(cameras()).addCamera("0", legacy);
        // Built by hand for the same reason as the camera-in-use test: no capture session is
        // expected, so open would wait for ever.
        controller = Robolectric.buildActivity(CameraActivity3.class, camera(ActionModes.VIDEO, "startup_activity")).setup();
        activity = controller.get();
        TextureView texture = (TextureView) activity.findViewById(R.id.texture);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        run(100);
        AlertDialog notice = (AlertDialog) dialog();
        assertEquals(activity.getString(R.string.noti_error_camera2notsuppported), shadowOf(notice).getMessage().toString());
        // Pressing the dialog's positive button finishes the screen.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        assertTrue(activity.isFinishing());
        close();
    }
}
