package com.synolor.stikbot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.app.Dialog;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaPlayer;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;

import com.synolor.stikbot.navigation.AppState;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.SeekBar;
import android.widget.Switch;

import jp.co.cyberagent.android.gpuimage.GPUImageChromaKeyBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import android.media.Image;
import android.media.ImageReader;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.synolor.stikbot.model.ClipItem;
import com.synolor.stikbot.model.MovieItem;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.view.Surface;
import android.view.TextureView;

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
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.File;
import java.util.ArrayList;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/** The Camera2 screens' jobs, through the intents the app sends. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraTest.JpegImage.class, CameraTest.Preview.class, CameraTest.Device.class})
public class CameraTest {

    /** The camera's JPEG buffer: Robolectric's ImageReader images carry no planes. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class JpegImage extends ShadowImageReader.ShadowSurfaceImage {
        static byte[] jpeg;

        @Implementation
        protected Image.Plane[] getPlanes() {
            return new Image.Plane[]{new Image.Plane() {
                public int getRowStride() { return 0; }
                public int getPixelStride() { return 0; }
                public ByteBuffer getBuffer() { return ByteBuffer.wrap(jpeg); }
            }};
        }
    }

    /** A session's callbacks go to the calling thread's looper when no handler is given, as on Android. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** What the lens sees, drawn into the preview's texture (Robolectric's texture stays blank). */
    @Implements(TextureView.class)
    public static class Preview extends ShadowTextureView {
        static int scene = Color.GREEN;

        @Implementation
        protected Bitmap getBitmap(Bitmap bitmap) {
            bitmap.eraseColor(scene);
            return bitmap;
        }
    }

    private ActivityController<CameraActivity3> controller;
    private CameraActivity3 activity;
    private CameraFragment fragment;

    @Before
    public void device() {
        TestDevice.reset();
        TestDevice.grant(TestDevice.CAMERA_AND_STORAGE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", lens(CameraCharacteristics.LENS_FACING_BACK));
        shadowOf(manager).addCamera("1", lens(CameraCharacteristics.LENS_FACING_FRONT));
        Bitmap frame = Bitmap.createBitmap(1366, 768, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        JpegImage.jpeg = jpeg.toByteArray();
    }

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
        set.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 2250));
        set.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        set.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        set.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
                new StreamConfiguration[]{new StreamConfiguration(0x21, 1920, 1080, false),
                        new StreamConfiguration(0x22, 1280, 720, false)},
                new StreamConfigurationDuration[0], new StreamConfigurationDuration[0],
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
        return characteristics;
    }

    private void open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(CameraActivity3.class, intent).setup();
        activity = controller.get();
        fragment = (CameraFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        TextureView texture = (TextureView) activity.findViewById(R.id.texture);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
        await(() -> ReflectionHelpers.getField(fragment, "captureSession") != null);
        run(2500);
    }

    private static Intent camera(String mode, String source) {
        return new Intent(RuntimeEnvironment.getApplication(), CameraActivity3.class)
                .putExtra("action_mode", mode).putExtra("activity_source", source);
    }

    /** Lets time pass on the device: the main thread's and the camera thread's delayed work runs. */
    private static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /** Lets device time pass until the condition holds (the camera thread works in real time). */
    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            run(100);
        }
    }

    private void tap(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        run(100);
    }

    /** A capture as the user takes it: the shutter, then the camera's JPEG into the app's reader. */
    private void capture() throws Exception {
        Thread.sleep(1000); // frame files are named by the second
        tap(R.id.button_record);
        deliverPicture();
    }

    private void deliverPicture() throws Exception {
        ImageReader reader = ReflectionHelpers.getField(fragment, "imageReader");
        Surface surface = reader.getSurface();
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        View record = activity.findViewById(R.id.button_record);
        await(() -> !record.isSelected());
        run(600);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private <T> T preview(CaptureRequest.Key<T> key) {
        CaptureRequest.Builder builder = ReflectionHelpers.getField(fragment, "requestBuilder");
        return builder.get(key);
    }

    private static int movieWithFrames(int frames, int frameRate) {
        MovieDatabase db = new MovieDatabase(RuntimeEnvironment.getApplication());
        int movie = (int) db.insertMovieFile("Movie 0007");
        db.insertFrameRate(movie, frameRate);
        Bitmap frame = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < frames; i++) {
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "frame" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            db.insertImage(file.getPath(), i, movie);
        }
        return movie;
    }

    private static Intent fromEditor(String mode, int movie, int frames) {
        return camera(mode, "movieeditor_activity").putExtra("movie_id", movie).putExtra("image_count", frames);
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensFromTheStartScreenTheGalleryAndTheEditorIntoAPreview() throws Exception {
        open(camera(ActionModes.VIDEO, "startup_activity"));
        assertEquals("Movie mode", text(R.id.txt_camera_type));
        assertEquals("1:00", text(R.id.frame_counter_label));
        controller.pause().stop().destroy();

        open(camera(ActionModes.PHOTO, "filemanager_activity"));
        assertEquals("Photo mode", text(R.id.txt_camera_type));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.frame_counter_label).getVisibility());
        controller.pause().stop().destroy();

        activity.getSharedPreferences("chromakey_pref", Context.MODE_PRIVATE).edit().putBoolean("isGreenScreenActivated", true)
                .putFloat("chroma_isgreen", 1).putInt("chroma_sensitivity", 30).putString("bitmap_id", "cave").commit();
        int movie = movieWithFrames(7, 5);
        open(fromEditor(ActionModes.VIDEO, movie, 7));
        assertEquals("2:02", text(R.id.frame_counter_label));
        assertNotNull(((ImageView) activity.findViewById(R.id.captured_image_preview)).getDrawable());
        assertArrayEquals(new float[]{0, 1, 0}, keyColour(), 0);
        assertEquals(0.3f, (Float) ReflectionHelpers.getField(keyFilter(), "mThresholdSensitivity"), 0.001);
        assertEquals(colour("cave"), backdropColour());
    }

    @Test
    public void videoCapturesMakeAMovieOfNumberedFramesThenNextOpensTheEditor() throws Exception {
        open(camera(ActionModes.VIDEO, "startup_activity"));
        capture();
        assertEquals("1:01", text(R.id.frame_counter_label));
        capture();
        assertEquals("1:02", text(R.id.frame_counter_label));

        MovieDatabase db = new MovieDatabase(activity);
        ArrayList<MovieItem> movies = db.getAllMovieFiles();
        assertEquals(1, movies.size());
        assertTrue(movies.get(0).title.matches("Movie \\d{4}"));
        ArrayList<ClipItem> frames = db.getImages(movies.get(0).id);
        assertEquals(2, frames.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(i, frames.get(i).number);
            assertEquals(new File(Environment.getExternalStorageDirectory(), "stikbot"), new File(frames.get(i).path).getParentFile());
            assertTrue(new File(frames.get(i).path.replace(".jpg", "_thumb.jpg")).exists());
        }

        tap(R.id.button_proceed_next);
        dialog().findViewById(R.id.btn_ok).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(MovieEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(movies.get(0).id, editor.getIntExtra("movie_id", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void capturesFromTheEditorContinueItsMovieAndItsSequences() throws Exception {
        int movie = movieWithFrames(9, 5);
        open(fromEditor(ActionModes.VIDEO, movie, 9));
        assertEquals("2:04", text(R.id.frame_counter_label));
        capture();
        assertEquals("2:05", text(R.id.frame_counter_label));
        capture();
        assertEquals("3:01", text(R.id.frame_counter_label));
        MovieDatabase db = new MovieDatabase(activity);
        assertEquals(1, db.getAllMovieFiles().size());
        ArrayList<ClipItem> frames = db.getImages(movie);
        assertEquals(11, frames.size());
        assertEquals(9, frames.get(9).number);
        assertEquals(10, frames.get(10).number);
    }

    @Test
    public void photoCaptureShowsThePreviewUseSavesAPhotoAndDiscardDeletesIt() throws Exception {
        open(camera(ActionModes.PHOTO, "startup_activity"));
        capture();
        Dialog photo = dialog();
        assertNotNull(((ImageView) photo.findViewById(R.id.photo_preview)).getDrawable());
        photo.findViewById(R.id.noti_button_use).performClick();
        MovieDatabase db = new MovieDatabase(activity);
        MovieItem saved = db.getAllMovieFiles().get(0);
        assertTrue(saved.title.matches("Photo \\d{4}"));
        ClipItem picture = db.getImages(saved.id).get(0);
        assertEquals(0, picture.number);
        assertEquals(saved.id, db.getPhotoInfo(saved.id).movieId);

        capture();
        File discarded = ReflectionHelpers.getField(fragment, "outputFile");
        assertTrue(discarded.exists());
        dialog().findViewById(R.id.noti_button_discard).performClick();
        assertFalse(discarded.exists());
        assertFalse(new File(discarded.getPath().replace(".jpg", "_thumb.jpg")).exists());
        assertEquals(1, db.getAllMovieFiles().size());
        assertTrue(new File(picture.path).exists());
    }

    @Test
    public void settingsTakeEffectAreKeptAndTheSelfTimerCountsDown() throws Exception {
        open(camera(ActionModes.VIDEO, "startup_activity"));
        tap(R.id.btn_settings);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_setting).getVisibility());
        tap(R.id.button_settings);
        Dialog settings = dialog();
        ((Switch) settings.findViewById(R.id.btn_whitebal)).setChecked(false);
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_OFF, (int) preview(CaptureRequest.CONTROL_AWB_MODE));
        run(600);
        ((Switch) settings.findViewById(R.id.btn_switch_focus)).setChecked(false);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int) preview(CaptureRequest.CONTROL_AF_MODE));
        ((Switch) settings.findViewById(R.id.btn_switch_grid)).setChecked(false);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.grid_img).getVisibility());
        ((Switch) settings.findViewById(R.id.btn_switch_preview)).setChecked(false);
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
        for (String left : new String[]{"3", "2", "1"}) {
            assertEquals(left, text(R.id.counter_label));
            assertFalse(ShadowMediaPlayer.class.cast(shadowOf((MediaPlayer) ReflectionHelpers.getField(fragment, "shutterPlayer"))).isReallyPlaying());
            run(1000);
        }
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.counter_label).getVisibility());
        deliverPicture();
        assertEquals(1, new MovieDatabase(activity).getAllMovieFiles().size());
    }

    @Test
    public void switchesCameraAndZoomsInFiveStepsWithTheButtons() throws Exception {
        open(camera(ActionModes.VIDEO, "startup_activity"));
        tap(R.id.button_switchcam);
        await(() -> "1".equals(ReflectionHelpers.getField(fragment, "cameraId"))
                && ReflectionHelpers.getField(fragment, "captureSession") != null);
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
    }

    private void touch(int action, float... x) {
        int count = x.length;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = x[i];
            at[i].y = 100;
        }
        activity.findViewById(R.id.touch_area).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void aPinchStepsTheZoomOneLevelPerMoveWhileIdle() throws Exception {
        open(camera(ActionModes.VIDEO, "startup_activity"));
        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200);
        int[] moves = {230, 260, 290, 320, 290, 260, 230};
        int[] levels = {0, 1, 1, 2, 1, 0, 0};
        for (int i = 0; i < moves.length; i++) {
            touch(MotionEvent.ACTION_MOVE, 100, moves[i]);
            assertEquals(levels[i], (int) ReflectionHelpers.getField(fragment, "zoomLevel"));
            if (i != 1) run(600);
        }
    }

    private GPUImageChromaKeyBlendFilter keyFilter() {
        GPUImageView view = (GPUImageView) activity.findViewById(R.id.gpuimage);
        assertEquals(View.VISIBLE, view.getVisibility());
        return (GPUImageChromaKeyBlendFilter) view.getFilter();
    }

    private float[] keyColour() {
        return ReflectionHelpers.getField(keyFilter(), "mColorToReplace");
    }

    private int backdropColour() {
        Bitmap backdrop = ReflectionHelpers.getField(keyFilter(), "mBitmap");
        return backdrop.getPixel(backdrop.getWidth() / 2, backdrop.getHeight() / 2);
    }

    private static int colour(String drawable) {
        Context app = RuntimeEnvironment.getApplication();
        Bitmap art = BitmapFactory.decodeResource(app.getResources(), app.getResources().getIdentifier(drawable, "drawable", app.getPackageName()));
        return art.getPixel(art.getWidth() / 2, art.getHeight() / 2);
    }

    private Dialog greenScreenOn() throws InterruptedException {
        tap(R.id.button_greenscreen);
        Dialog setup = dialog();
        ((Switch) setup.findViewById(R.id.btn_switch_greenscreen)).setChecked(true);
        dialog().findViewById(R.id.btn_ok).performClick(); // the first-time tip
        return setup;
    }

    @Test
    public void greenScreenDialogSetsTheKeyAndAKeyedCaptureSavesTheBackdrop() throws Exception {
        open(camera(ActionModes.VIDEO, "startup_activity"));
        Dialog setup = greenScreenOn();
        assertArrayEquals(new float[]{0, 1, 0}, keyColour(), 0);
        ((Switch) setup.findViewById(R.id.btn_switch_screen)).setChecked(false);
        assertArrayEquals(new float[]{0, 0, 1}, keyColour(), 0);
        ((Switch) setup.findViewById(R.id.btn_switch_screen)).setChecked(true);
        ((SeekBar) setup.findViewById(R.id.seek_greenscreen_sensitivity)).setProgress(50);
        assertEquals(0.5f, (Float) ReflectionHelpers.getField(keyFilter(), "mThresholdSensitivity"), 0);
        assertEquals(colour("default_backdrop"), backdropColour());
        ((Switch) setup.findViewById(R.id.btn_switch_greenscreen)).setChecked(false);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.gpuimage).getVisibility());
        ((Switch) setup.findViewById(R.id.btn_switch_greenscreen)).setChecked(true);
        setup.dismiss();
        run(100);
        SharedPreferences prefs = activity.getSharedPreferences("chromakey_pref", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("isGreenScreenActivated", false));
        assertEquals(1f, prefs.getFloat("chroma_isgreen", 0), 0);
        assertEquals(50, prefs.getInt("chroma_sensitivity", 0));

        TextureView texture = (TextureView) activity.findViewById(R.id.texture);
        texture.getSurfaceTextureListener().onSurfaceTextureUpdated(texture.getSurfaceTexture());
        run(3000);
        Thread.sleep(1000);
        tap(R.id.button_record);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "stikbot/previewfile.jpg");
        await(() -> ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
        fragment.onPictureSaved(Uri.fromFile(saved)); // the media scanner's answer
        View record = activity.findViewById(R.id.button_record);
        await(() -> !record.isSelected());
        MovieDatabase db = new MovieDatabase(activity);
        Bitmap frame = BitmapFactory.decodeFile(db.getImages(db.getAllMovieFiles().get(0).id).get(0).path);
        int pixel = frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
        int backdrop = colour("default_backdrop");
        assertEquals(Color.red(backdrop), Color.red(pixel), 8);
        assertEquals(Color.green(backdrop), Color.green(pixel), 8);
        assertEquals(Color.blue(backdrop), Color.blue(pixel), 8);
    }

    @Test
    public void backdropsComeFromTheBuiltInGridOrTheGallery() throws Exception {
        int movie = movieWithFrames(3, 12);
        open(fromEditor(ActionModes.VIDEO, movie, 3));
        greenScreenOn().findViewById(R.id.btn_greenscreen_select).performClick();
        run(100);
        dialog().findViewById(R.id.btn_builtin_images).performClick();
        Intent grid = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraGreenScreenImagesActivity.class.getName(), grid.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        CameraGreenScreenImagesActivity backdrops = Robolectric.buildActivity(CameraGreenScreenImagesActivity.class, grid).setup().get();
        GridView cells = (GridView) backdrops.findViewById(R.id.grid_view);
        shadowOf(cells).populateItems();
        cells.performItemClick(cells.getChildAt(2), 2, 0);
        Intent chosen = shadowOf(backdrops).getNextStartedActivity();
        assertEquals("stikbot_stack9", chosen.getStringExtra("bitmap_id"));
        open(chosen);
        assertArrayEquals(new float[]{0, 1, 0}, keyColour(), 0);
        assertEquals(colour("stikbot_stack9"), backdropColour());
        controller.pause().stop().destroy();

        CameraGreenScreenImagesActivity back = Robolectric.buildActivity(CameraGreenScreenImagesActivity.class, grid).setup().get();
        back.onBackPressed();
        Intent none = shadowOf(back).getNextStartedActivity();
        assertEquals("", none.getStringExtra("bitmap_id"));
        open(none);
        assertEquals(colour("stikbot_stack9"), backdropColour());

        Uri picked = Uri.parse("content://media/external/images/media/5");
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "Pick";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(pick, gallery);
        tap(R.id.button_greenscreen);
        dialog().findViewById(R.id.btn_greenscreen_select).performClick();
        run(100);
        dialog().findViewById(R.id.btn_gallery_images).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(activity).clearNextStartedActivities();
        Bitmap backdrop = ReflectionHelpers.getField(keyFilter(), "mBitmap"); // Robolectric's media store names its picture
        assertTrue(shadowOf(backdrop).getDescription().contains(picked.toString()));

        activity.onBackPressed();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(MovieEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(movie, editor.getIntExtra("movie_id", 0));
    }

    @Test
    public void menuOpensTheGalleryAndBackGoesHomeOrToTheEditor() throws Exception {
        open(camera(ActionModes.VIDEO, "startup_activity"));
        tap(R.id.button_menu);
        assertEquals("MovieManagerFragment", AppState.getInstance().pendingScreen);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        open(camera(ActionModes.VIDEO, "startup_activity"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        controller.pause().stop().destroy();

        int movie = movieWithFrames(2, 12);
        open(fromEditor(ActionModes.VIDEO, movie, 2));
        activity.onBackPressed();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(MovieEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(movie, editor.getIntExtra("movie_id", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCameraWithoutCamera2SupportGetsTheNotSupportedDialog() throws Exception {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).removeCamera("0");
        shadowOf(manager).removeCamera("1");
        CameraCharacteristics legacy = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(legacy).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(manager).addCamera("0", legacy);
        controller = Robolectric.buildActivity(CameraActivity3.class, camera(ActionModes.VIDEO, "startup_activity")).setup();
        activity = controller.get();
        TextureView texture = (TextureView) activity.findViewById(R.id.texture);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 320, 180);
        run(100);
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.noti_error_camera2notsuppported), shadowOf(notice).getMessage().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }
}
