/*
 * Drives the app's gallery screens end to end under Robolectric with native graphics, against a
 * real MovieDatabase and real JPEG files under external storage. Helpers build projects: movie()
 * writes one frame per index plus a red thumbnail and a frame rate, and photo() writes one green
 * frame with a yellow thumbnail and photo info. openGallery() starts the home activity, reaches
 * the gallery and keeps that activity in home, which the launch helpers then read started intents
 * from. Because Robolectric only records started activities, start() builds each next screen from
 * its intent. Export and audio checks run the host's ffprobe on the written files.
 */
package com.synolor.stikbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.synolor.stikbot.model.AudioItem;
import com.synolor.stikbot.model.ChromaKeyConfig;
import com.synolor.stikbot.navigation.AppState;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/** The gallery, the detail screen, the player, the export, the older gallery and the tutorials. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

    /**
     * Each test gets a fresh Robolectric application, so this database starts with no rows.
     */
    private final MovieDatabase db = new MovieDatabase(RuntimeEnvironment.getApplication());
    /**
     * The folder the frame JPEGs are written to; reset() creates it before each test.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "stikbot");
    /**
     * Set by openGallery() or a test; open(), start() and camera() read the intents this activity
     * started.
     */
    private FragmentManagerActivity home;
    /**
     * Frame i of a movie takes colour i % 3, so frame 0 is blue, frame 1 magenta and frame 2 cyan;
     * the player tests time the switches between them.
     */
    private static final int[] FRAME_COLORS = {Color.BLUE, Color.MAGENTA, Color.CYAN};

    @Before
    public void reset() {
        TestDevice.reset();
        // A new process: FFmpegAndroid keeps its first context in a static.
        ReflectionHelpers.setStaticField(FFmpeg.class, "instance", null);
        // frame() writes straight into this folder, so it must exist before any project is built.
        dir.mkdirs();
    }

    private static void idle() {
        // Runs every task posted to the main looper, so clicks and fragment changes take effect
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A frame the camera would have saved: the jpg and its thumbnail beside it. */
    private String frame(String name, int color, int thumbColor) throws Exception {
        // The thumbnail is named by putting _thumb before .jpg, which is how the delete test finds
        // it from the frame's path.
        File jpg = new File(dir, name + ".jpg");
        jpeg(jpg, 320, 180, color);
        jpeg(new File(dir, name + "_thumb.jpg"), 160, 90, thumbColor);
        return jpg.getAbsolutePath();
    }

    private static void jpeg(File file, int w, int h, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /**
     * The frame count and rate set the listed length: 150 frames at 12 fps is 12.5 s, shown as
     * 00:13.
     */
    private int movie(String title, int frames, int fps) throws Exception {
        int id = (int) db.insertMovieFile(title);
        for (int i = 0; i < frames; i++) {
            // Every thumbnail is red while the frames are blue, magenta and cyan, so a red picture
            // shows the thumbnail was used and a blue one shows frame 0.
            db.insertImage(frame("movie" + id + "_" + i, FRAME_COLORS[i % 3], Color.RED), i, id);
        }
        db.insertFrameRate(id, fps);
        return id;
    }

    private int photo(String title, int rotation) throws Exception {
        int id = (int) db.insertMovieFile(title);
        db.insertImage(frame("photo" + id, Color.GREEN, Color.YELLOW), 0, id);
        // The rotation is stored in the photo info; 180 makes the detail screen rotate its
        // preview.
        db.insertPhotoInfo(id, rotation, 0);
        return id;
    }

    /** The sound slot of a clip, as the movie editor stores it: a raw sound, or "empty". */
    private static AudioItem sound(int movieId, int tick, String label) {
        AudioItem item = new AudioItem();
        item.label = label;
        // The sound points at a raw resource by its id as a string, in both source and filePath.
        item.source = item.filePath = String.valueOf(R.raw.boing1);
        item.movieId = movieId;
        item.startTick = tick;
        item.type = 1;
        item.volume = 50;
        return item;
    }

    /**
     * Tapping forward on the home screen opens the gallery; the idle after each step lets the
     * fragment change finish before the grid is looked up.
     */
    private GridView openGallery() {
        home = Robolectric.setupActivity(FragmentManagerActivity.class);
        idle();
        home.findViewById(R.id.button_forward).performClick();
        idle();
        return (GridView) home.findViewById(R.id.gridview);
    }

    private static View cell(GridView grid, int position) {
        // Builds the cell afresh from the adapter, so it reflects the adapter's current data even
        // when the grid has not been laid out.
        return grid.getAdapter().getView(position, null, grid);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int center(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Reads the middle pixel, away from any transparent border the image may have.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * JPEG compression shifts colours a little, so each channel may differ by up to 29 and still
     * count as the same colour.
     */
    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 30
                && Math.abs(Color.green(expected) - Color.green(actual)) < 30
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 30;
    }

    @Test
    public void galleryListsMoviesAndPhotosNewestFirst() throws Exception {
        // Inserted oldest first; the gallery must show them in reverse, so New movie comes first
        // and Old movie last.
        movie("Old movie", 150, 12);
        photo("A photo", 0);
        movie("New movie", 24, 12);

        GridView grid = openGallery();
        assertEquals(3, grid.getAdapter().getCount());
        View first = cell(grid, 0);
        assertEquals("New movie", text(first, R.id.thumb_title));
        // 24 frames at 12 fps is exactly 2 s.
        assertEquals("00:02", text(first, R.id.thumb_time));
        View photo = cell(grid, 1);
        assertEquals("A photo", text(photo, R.id.thumb_title));
        // Photos have no running time, so their time label stays empty.
        assertEquals("", text(photo, R.id.thumb_time));
        View old = cell(grid, 2);
        // 150 frames at 12 fps is 12.5 s, rounded up to 13.
        assertEquals("00:13", text(old, R.id.thumb_time));

        ImageView thumb = (ImageView) old.findViewById(R.id.thumb_img);
        Bitmap bitmap = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
        assertEquals(210, bitmap.getWidth());
        assertEquals(150, bitmap.getHeight());
        // The centre is red, the thumbnail's colour rather than the blue frame 0, so the cell
        // draws the _thumb.jpg; the transparent corner shows the picture does not fill the whole
        // 210x150 bitmap.
        assertTrue(near(Color.RED, center(thumb)));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(0, 0));
        assertEquals(R.drawable.icon_moviemode_v2, shadowOf(((ImageView) old.findViewById(R.id.thumb_actionmode_img)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.icon_photomode_v2, shadowOf(((ImageView) photo.findViewById(R.id.thumb_actionmode_img)).getDrawable()).getCreatedFromResId());
    }

    private static void longPress(GridView grid, int position) {
        // Calls the listener directly with a freshly built cell instead of a real long-press
        // gesture.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell(grid, position), position, position);
        idle();
    }

    /** Clicks a view of the latest dialog. */
    private static void tapDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    private static String dialogText(int id) {
        // Reads text from the dialog's decor view, which also works for dialogs that are not
        // AlertDialogs.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
    }

    /**
     * Long-presses a cell, picks the rename option, types the title and confirms with the positive
     * button.
     */
    private static void editTitle(GridView grid, int position, int option, String title) {
        longPress(grid, position);
        tapDialog(option);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) input.findViewById(R.id.txtInput)).setText(title);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void editTitleSavesAndShowsTheNewTitleButNotAnEmptyOne() throws Exception {
        int id = movie("Movie 0042", 3, 12);
        GridView grid = openGallery();

        editTitle(grid, 0, R.id.edit_title, "My movie");
        assertEquals("My movie", db.getMovieFile(id).title);
        assertEquals("My movie", text(cell(grid, 0), R.id.thumb_title));

        // An empty title is ignored: both the database row and the cell keep the last title.
        editTitle(grid, 0, R.id.edit_title, "");
        assertEquals("My movie", db.getMovieFile(id).title);
        assertEquals("My movie", text(cell(grid, 0), R.id.thumb_title));
    }

    @Test
    public void deleteRemovesFilesAndEveryRowAfterOkOnly() throws Exception {
        int kept = movie("Kept", 2, 12);
        int id = photo("Photo", 180);
        // Adds a row to each related table so that assertGone can show the delete clears them all.
        db.insertPhotoObject(id, 10, 10, "clipart_new_100");
        ChromaKeyConfig key = new ChromaKeyConfig();
        key.itemId = id;
        key.mediaType = 2;
        db.insertGreenscreenInfo(key);
        db.insertFrameRate(id, 5);
        db.insertSound(sound(id, 0, "empty"));
        // Reads the frame's path before the delete so the test can check that the file and its
        // thumbnail are removed afterwards.
        String path = db.getFirstImage(id).path;
        GridView grid = openGallery();

        // The photo is the newest project, so it sits in cell 0.
        longPress(grid, 0);
        tapDialog(R.id.delete);
        assertEquals(home.getString(R.string.confirm_delete_photo), dialogText(R.id.text));
        tapDialog(R.id.btn_no);
        // Tapping no leaves both projects listed.
        assertEquals(2, grid.getAdapter().getCount());

        longPress(grid, 0);
        tapDialog(R.id.delete);
        tapDialog(R.id.btn_ok);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Kept", text(cell(grid, 0), R.id.thumb_title));
        assertFalse(new File(path).exists());
        assertFalse(new File(path.replace(".jpg", "_thumb.jpg")).exists());
        assertGone(id);
        // The other project's frames are untouched.
        assertEquals(2, db.getImages(kept).size());
    }

    /** No table keeps a row of the deleted project. */
    private void assertGone(int id) {
        // Each lookup returns an empty object with id 0, or an empty list, when its table has no
        // row for the project.
        assertEquals(0, db.getMovieFile(id).id);
        assertEquals(0, db.getImages(id).size());
        assertEquals(0, db.getPhotoInfo(id).id);
        assertEquals(0, db.getPhotoObjects(id).size());
        assertEquals(0, db.getSoundsForMovie(id, 99).size());
        assertEquals(0, db.getGreenscreenInfo(id, 2).id);
        // The frame rate falls back to its default of 12 once the project's rate rows are gone.
        assertEquals(12, db.getFrameRate(id));
    }

    @Test
    public void addVideoAsksForPermissionsThenOpensTheCamera() throws Exception {
        openGallery();
        home.findViewById(R.id.button_addvideo).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // Without the permissions, the button asks for them with request code 102 instead of
        // opening the camera.
        assertEquals(102, request.requestCode);
        // Drains any intent already recorded, so camera() reads only the one started after the
        // grant.
        shadowOf(home).getNextStartedActivity();

        TestDevice.grant(TestDevice.CAMERA_AND_STORAGE);
        int granted = PackageManager.PERMISSION_GRANTED;
        // Passes three granted results, one for each permission in the request.
        home.onRequestPermissionsResult(102, request.requestedPermissions, new int[]{granted, granted, granted});
        assertEquals(ActionModes.VIDEO, camera().getStringExtra("action_mode"));

        // With the permissions now granted, the photo button opens the camera straight away.
        home.findViewById(R.id.button_addphoto).performClick();
        Intent photo = camera();
        assertEquals(ActionModes.PHOTO, photo.getStringExtra("action_mode"));
        assertEquals("filemanager_activity", photo.getStringExtra("activity_source"));
    }

    private Intent camera() {
        // Returns and asserts the next started activity, which must be the camera screen.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(CameraActivity3.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void backReturnsToTheCameraItCameFromElseToTheStartScreen() throws Exception {
        openGallery();
        // Opened from the home screen, back returns there and starts no activity.
        home.findViewById(R.id.btn_back).performClick();
        idle();
        assertNotNull(home.findViewById(R.id.button_forward));
        assertNull(shadowOf(home).getNextStartedActivity());

        // The camera's menu button, as CameraFragment does it: the gallery opens when the home
        // screen comes back.
        ActivityController<FragmentManagerActivity> controller = Robolectric.buildActivity(FragmentManagerActivity.class).setup();
        home = controller.get();
        // Stops the activity first so that the pending state below is only seen when it comes
        // back.
        controller.pause().stop();
        AppState.getInstance().actionPending = true;
        AppState.getInstance().actionMode = ActionModes.PHOTO;
        AppState.getInstance().pendingScreen = "MovieManagerFragment";
        // Restarting runs the activity's return path, which reads the pending state and opens the
        // gallery.
        controller.restart().start().resume();
        idle();
        home.findViewById(R.id.btn_back).performClick();
        // Back now starts the camera in the stored photo mode instead of returning home.
        assertEquals(ActionModes.PHOTO, camera().getStringExtra("action_mode"));
    }

    /** Taps the gallery's cell and starts the screen the app asks for. */
    private <T extends Activity> T open(Class<T> type, GridView grid, int position) {
        grid.performItemClick(cell(grid, position), position, position);
        // The cell click makes the app start the screen; start() builds it from the recorded
        // intent.
        return start(type);
    }

    private <T extends Activity> T start(Class<T> type) {
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The intent carries the extras the app put in, so the new screen loads the same project.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void movieDetailShowsTheFirstFrameEditsRenamesAndDeletes() throws Exception {
        int id = movie("Movie 0007", 3, 12);
        db.insertSound(sound(id, 0, "boing"));
        GridView grid = openGallery();
        MovieManagerSelected detail = open(MovieManagerSelected.class, grid, 0);
        // Blue is frame 0's colour, so the preview shows the first frame and not the red
        // thumbnail.
        assertTrue(near(Color.BLUE, center((ImageView) detail.findViewById(R.id.image_preview_select))));
        assertEquals("Movie 0007", text(detail.getWindow().getDecorView(), R.id.title));

        detail.findViewById(R.id.title).performClick();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) input.findViewById(R.id.txtInput)).setText("Renamed");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Renamed", text(detail.getWindow().getDecorView(), R.id.title));
        assertEquals("Renamed", db.getMovieFile(id).title);

        detail.findViewById(R.id.btn_gallery_edit).performClick();
        Intent edit = shadowOf(detail).getNextStartedActivity();
        assertEquals(MovieEditorActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(id, edit.getIntExtra("movie_id", 0));
        // Opening the editor also finishes the detail screen.
        assertTrue(detail.isFinishing());

        // The grid belongs to home, which is still alive, so the detail screen can be opened again
        // from it.
        detail = open(MovieManagerSelected.class, grid, 0);
        detail.findViewById(R.id.btn_gallery_delete).performClick();
        tapDialog(R.id.btn_ok);
        assertTrue(detail.isFinishing());
        assertGone(id);
        // Deleting from the detail screen also removes the frame files.
        assertFalse(new File(dir, "movie" + id + "_0.jpg").exists());
    }

    @Test
    public void playerShowsTheFramesAtTheFrameRateWithTheJoinedSound() throws Exception {
        // At 5 fps each frame shows for 200 ms, so the 3 frames play in 600 ms.
        int id = movie("Movie 0001", 3, 5);
        db.insertSound(sound(id, 0, "boing"));
        // Ticks 1 and 2 hold empty sounds; the player still plays one joined sound file.
        db.insertSound(sound(id, 1, "empty"));
        db.insertSound(sound(id, 2, "empty"));
        File joined = new File(dir, "sound_temp.mp4");
        DataSource source = DataSource.toDataSource(joined.getAbsolutePath());
        // ShadowMediaPlayer must have media info for a data source before it can prepare it; 600
        // ms matches the three frames at 200 ms each.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(600, 0));

        MovieManagerSelected detail = open(MovieManagerSelected.class, openGallery(), 0);
        detail.findViewById(R.id.btn_gallery_play).performClick();
        Intent play = shadowOf(detail).getNextStartedActivity();
        MovieEditorPlayActivity player = Robolectric.buildActivity(MovieEditorPlayActivity.class, play).setup().get();
        ImageView preview = (ImageView) player.findViewById(R.id.preview_image);
        // Polls until the player has built its MediaPlayer.
        TestDevice.await(() -> ReflectionHelpers.getField(player, "soundPlayer") != null);
        MediaPlayer sound = ReflectionHelpers.getField(player, "soundPlayer");
        // The player plays the joined file and not the raw sound itself.
        assertEquals(source, shadowOf(sound).getDataSource());
        assertTrue(sound.isPlaying());
        // Checks with the host ffprobe that the joined file holds AAC audio.
        assertTrue(probe(joined.getAbsolutePath(), "stream=codec_name").contains("aac"));
        assertTrue(near(Color.BLUE, center(preview)));
        long magenta = until(preview, Color.MAGENTA);
        // Magenta (frame 1) to cyan (frame 2) takes one frame interval: 1000 / 5 = 200 ms.
        assertEquals(200, until(preview, Color.CYAN) - magenta);
        // After the last frame's 200 ms the player finishes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(player.isFinishing());
    }

    @Test
    public void backOnThePlayerStopsItsFramesAndSound() throws Exception {
        int id = movie("Movie 0001", 3, 5);
        db.insertSound(sound(id, 0, "boing"));
        db.insertSound(sound(id, 1, "empty"));
        db.insertSound(sound(id, 2, "empty"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(dir, "sound_temp.mp4").getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(600, 0));

        MovieManagerSelected detail = open(MovieManagerSelected.class, openGallery(), 0);
        detail.findViewById(R.id.btn_gallery_play).performClick();
        ActivityController<MovieEditorPlayActivity> controller = Robolectric.buildActivity(MovieEditorPlayActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
        MovieEditorPlayActivity player = controller.get();
        TestDevice.await(() -> ReflectionHelpers.getField(player, "soundPlayer") != null);
        MediaPlayer sound = ReflectionHelpers.getField(player, "soundPlayer");
        player.onBackPressed();
        // Takes the player through its remaining lifecycle, which must release the sound.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
        // 400 ms is two frame intervals; the preview still shows blue frame 0, so no further
        // frames were posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(near(Color.BLUE, center((ImageView) player.findViewById(R.id.preview_image))));
    }

    /** Runs the clock until the picture shows the colour; returns that time. */
    private static long until(ImageView view, int color) {
        // Advances the main looper 1 ms at a time, for at most 1000 ms, checking the colour after
        // each step.
        for (int ms = 0; ms < 1000 && !near(color, center(view)); ms++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
        assertTrue(near(color, center(view)));
        // Returns the clock time, so the gap between two calls gives the time between two colour
        // changes.
        return SystemClock.uptimeMillis();
    }

    /** What ffprobe reads of a media file: the values of the given entries, one a line. */
    private static String probe(String path, String entries) throws Exception {
        // Output holds values only, one per line; redirectErrorStream puts errors in the same
        // stream.
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries,
                "-of", "default=noprint_wrappers=1:nokey=1", path).redirectErrorStream(true).start();
        // Reads all output before waitFor, so the process cannot block on a full pipe.
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out;
    }

    @Test
    public void saveMovieWritesAnMp4OfTheChosenHeightWithItsSound() throws Exception {
        // 24 frames at 12 fps should export to a 2.0 s MP4.
        int id = movie("Movie 0003", 24, 12);
        db.insertSound(sound(id, 0, "boing"));
        GridView grid = openGallery();
        MovieManagerSelected detail = open(MovieManagerSelected.class, grid, 0);
        // Debian's ffmpeg where FFmpegAndroid executes its binary, once the app has loaded that.
        TestDevice.await(() -> ShadowLog.getLogsForTag("ffmpeg").stream().anyMatch(log -> log.msg.contains("finished")));
        // The link is made only after the app has written its own binary, so the app does not
        // overwrite it.
        Files.createSymbolicLink(new File(detail.getFilesDir(), "ffmpeg").toPath(), Paths.get("/usr/bin/ffmpeg"));

        detail.findViewById(R.id.btn_gallery_save).performClick();
        assertEquals(detail.getString(R.string.moviemanager_download), dialogText(R.id.dialog_title));
        assertEquals(detail.getString(R.string.confirm_savemovietosd), dialogText(R.id.text));
        // Confirming the save brings up the format dialog; choosing 720p starts the export.
        tapDialog(R.id.btn_ok);
        tapDialog(R.id.videoformat_720p);
        // Polls until the latest dialog reports the video as saved, since the export finishes
        // later on.
        TestDevice.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.text) != null
                && dialogText(R.id.text).equals(detail.getString(R.string.noti_video_saved)));

        // The app records the path it wrote, relative to external storage, in its preferences.
        String output = detail.getSharedPreferences("MyApplicationPreferences", 0).getString("output_file", "");
        // The file name is built from the title with the space replaced by an underscore.
        assertTrue(output, output.startsWith("StikbotApp/Movie_0003_") && output.endsWith(".mp4"));
        String mp4 = new File(Environment.getExternalStorageDirectory(), output).getAbsolutePath();
        // Allows 0.1 s around the 2.0 s that 24 frames at 12 fps give.
        assertEquals(2.0, Double.parseDouble(probe(mp4, "format=duration").trim()), 0.1);
        assertEquals("720", probe(mp4, "stream=height").trim());
        assertTrue(probe(mp4, "stream=codec_name").contains("aac"));
    }

    @Test
    public void photoDetailShowsTheKeyedRotatedPhotoWithStickersSavesEditsAndDeletes() throws Exception {
        int id = photo("Photo 0005", 180);
        // A sticker centred at (100, 100); the saved picture is checked at that point.
        db.insertPhotoObject(id, 100, 100, "clipart_new_100");
        File backdrop = new File(dir, "backdrop.jpg");
        jpeg(backdrop, 320, 180, Color.RED);
        ChromaKeyConfig key = new ChromaKeyConfig();
        key.itemId = id;
        key.mediaType = 2;
        // The key removes green, and the photo's frame is green, so the red backdrop should show
        // through.
        key.green = 1f;
        key.sensitivity = 40;
        key.backdropPath = backdrop.getAbsolutePath();
        db.insertGreenscreenInfo(key);
        GridView grid = openGallery();

        MovieManagerSelected detail = open(MovieManagerSelected.class, grid, 0);
        ImageView preview = (ImageView) detail.findViewById(R.id.image_preview_select);
        // Red at the centre means the green frame was keyed out and the backdrop drawn beneath it.
        assertTrue(near(Color.RED, center(preview)));
        // The stored rotation of 180 is applied to the preview view.
        assertEquals(180f, preview.getRotation(), 0f);
        // A photo has nothing to play, so the play button is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.btn_gallery_play).getVisibility());
        assertEquals(detail.getString(R.string.moviemanager_download), text(detail.getWindow().getDecorView(), R.id.txt_save));

        detail.findViewById(R.id.btn_gallery_save).performClick();
        tapDialog(R.id.btn_ok);
        assertEquals(detail.getString(R.string.notify_saved), dialogText(R.id.text));
        // Exactly one file is saved; its name starts with the title, underscore-joined.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "StikbotApp").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("Photo_0005_"));
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getAbsolutePath());
        Bitmap sticker = BitmapFactory.decodeResource(detail.getResources(), R.drawable.clipart_new_100_h);
        // The saved picture at (100, 100) matches the centre of the sticker's _h drawable, so the
        // sticker is drawn into the saved image.
        assertTrue(near(sticker.getPixel(sticker.getWidth() / 2, sticker.getHeight() / 2), picture.getPixel(100, 100)));
        // The keyed backdrop also shows in the saved image.
        assertTrue(near(Color.RED, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2)));

        detail.findViewById(R.id.btn_gallery_edit).performClick();
        Intent edit = shadowOf(detail).getNextStartedActivity();
        // A photo opens the photo editor instead of the movie editor.
        assertEquals(PhotoEditorActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(id, edit.getIntExtra("movie_id", 0));

        detail = open(MovieManagerSelected.class, grid, 0);
        detail.findViewById(R.id.btn_gallery_delete).performClick();
        // Deleting a photo asks the photo-specific confirmation.
        assertEquals(detail.getString(R.string.confirm_delete_photo), dialogText(R.id.text));
        tapDialog(R.id.btn_ok);
        assertTrue(detail.isFinishing());
        assertGone(id);
    }

    /** The older gallery, started as the camera's menu button starts it when AppState.enabled is false. */
    private ActivityController<MovieManagerActivity> olderGallery() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieManagerActivity.class);
        intent.putExtra("camera_mode", ActionModes.VIDEO);
        intent.putExtra("activity_source", "camera_activity");
        // setup runs create, start and resume, so the grid is filled before the test reads it.
        return Robolectric.buildActivity(MovieManagerActivity.class, intent).setup();
    }

    @Test
    public void olderGalleryListsFavouritesRenamesDeletesAndStartsTheCamera() throws Exception {
        // 30 frames at 10 fps is 3 s, shown as 00:03; the newer photo takes cell 0, so this movie
        // is in cell 1.
        int movie = movie("Movie 0010", 30, 10);
        int photo = photo("Photo 0011", 0);
        ActivityController<MovieManagerActivity> controller = olderGallery();
        MovieManagerActivity gallery = controller.get();
        GridView grid = (GridView) gallery.findViewById(R.id.gridview);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("00:03", text(cell(grid, 1), R.id.thumb_time));
        gallery.findViewById(R.id.button_help).performClick();
        // The help button shows the panel, and a tap on the panel hides it and brings the button
        // back.
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.help_panel).getVisibility());
        gallery.findViewById(R.id.help_panel).performClick();
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.help_panel).getVisibility());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.button_help).getVisibility());

        longPress(grid, 1);
        tapDialog(R.id.addtofavorites);
        assertEquals("Movie 0010 " + gallery.getString(R.string.noti_movie_added_on_fav), dialogText(R.id.message));
        // The favourite flag is stored as 1 on the movie's row.
        assertEquals(1, db.getMovieFile(movie).isFavorite);
        gallery.findViewById(R.id.button_favorites).performClick();
        // The favourites button limits the grid to the one favourite.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Movie 0010", text(cell(grid, 0), R.id.thumb_title));

        // A movie made meanwhile (the camera, the editor) shows when the gallery comes back.
        int made = movie("Movie 0012", 2, 12);
        // Resuming reloads the list, which now shows all three projects with the new movie first.
        controller.pause().resume();
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Movie 0012", text(cell(grid, 0), R.id.thumb_title));
        grid.performItemClick(cell(grid, 0), 0, 0);
        // Tapping the new movie starts a screen for that movie's id.
        assertEquals(made, shadowOf(gallery).getNextStartedActivity().getIntExtra("movie_id", 0));

        // The order is now made, photo, movie, so cell 1 is the photo.
        editTitle(grid, 1, R.id.edittitle, "Renamed");
        assertEquals("Renamed", db.getMovieFile(photo).title);
        assertEquals("Renamed", text(cell(grid, 1), R.id.thumb_title));

        // Cell 2 is the favourited movie; OK in the confirmation deletes it and all of its rows.
        longPress(grid, 2);
        tapDialog(R.id.delete);
        tapDialog(R.id.noti_button_ok);
        assertEquals(2, grid.getAdapter().getCount());
        assertGone(movie);

        // The photo-mode control is found by its tag, which is the action mode.
        gallery.getWindow().getDecorView().findViewWithTag(ActionModes.PHOTO).performClick();
        assertEquals(102, shadowOf(gallery).getLastRequestedPermission().requestCode);
        // Drains any intent already recorded, so the next read is the one started after the grant.
        shadowOf(gallery).getNextStartedActivity();
        gallery.onRequestPermissionsResult(102, new String[]{android.Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(gallery).getNextStartedActivity();
        assertEquals(CameraActivity3.class.getName(), camera.getComponent().getClassName());
        assertEquals(ActionModes.PHOTO, camera.getStringExtra("action_mode"));
        // Starting the camera also finishes the older gallery.
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void tutorialsShowTwentyThumbnailsAndATapOpensThatVideo() {
        home = Robolectric.setupActivity(FragmentManagerActivity.class);
        idle();
        home.findViewById(R.id.button_faq).performClick();
        TutorialActivity tutorials = start(TutorialActivity.class);
        GridView grid = (GridView) tutorials.findViewById(R.id.gridview);
        assertEquals(20, grid.getAdapter().getCount());
        ImageView thumb = (ImageView) cell(grid, 19).findViewById(R.id.image_thumb);
        // The last of the 20 cells uses the 20th thumbnail drawable.
        assertEquals(R.drawable.thumbnail_20, shadowOf(thumb.getDrawable()).getCreatedFromResId());

        grid.performItemClick(cell(grid, 3), 3, 3);
        Intent video = shadowOf(tutorials).getNextStartedActivity();
        // Tapping a tutorial opens its video with a view intent for its web address.
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.youtube.com/watch?v=nVaThapyEpk", video.getDataString());
    }

    @Test
    public void durationIsMinutesAndSecondsWithAPartialSecondRoundedUp() {
        // Each row is title, frame count, rate, expected time: 45 / 15 = 3 s; 119 / 2 = 59.5 s,
        // rounded up to 01:00; 121 / 2 = 60.5 s, shown as 01:01.
        String[][] movies = {{"45", "15", "00:03"}, {"119", "2", "01:00"}, {"121", "2", "01:01"}};
        for (String[] movie : movies) {
            int id = (int) db.insertMovieFile(movie[0]);
            // Only the count of image rows sets the time, so every row points at the same path.
            for (int i = 0; i < Integer.parseInt(movie[0]); i++) db.insertImage("/none.jpg", i, id);
            db.insertFrameRate(id, Integer.parseInt(movie[1]));
        }
        GridView grid = openGallery();
        // Both galleries must format the time the same way.
        GridView older = (GridView) olderGallery().get().findViewById(R.id.gridview);
        for (int i = 0; i < movies.length; i++) {
            // Newest first, so cell i holds the movie inserted at index 2 - i.
            assertEquals(movies[2 - i][2], text(cell(grid, i), R.id.thumb_time));
            assertEquals(movies[2 - i][2], text(cell(older, i), R.id.thumb_time));
        }
    }
}
