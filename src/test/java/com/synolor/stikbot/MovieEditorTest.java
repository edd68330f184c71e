/*
 * Tests drive MovieEditorActivity under Robolectric against a movie written straight into
 * MovieDatabase and into the stikbot folder on external storage. Each test builds the movie with
 * makeMovie, opens the editor on it with open, then works it through taps, gallery selections and
 * the manage dialog. It checks the outcome through movie(), assertSoundFilesFollowTheirClips, the
 * preview's colour and the intents the editor starts. The db, movieId, controller and editor
 * fields are shared between these steps, so makeMovie must run before open, which passes movieId.
 * Time moves only through idle, which steps the main looper's clock so posted frame timers,
 * countdowns and dialog work run in order; the sound checks compare AAC frames through mp4parser
 * and levels through /usr/bin/ffmpeg.
 */
package com.synolor.stikbot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.synolor.stikbot.model.AudioItem;
import com.synolor.stikbot.model.ClipItem;
import com.synolor.stikbot.model.RecordedSound;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The movie editor's jobs, from its launch with movie_id and selected_index on a movie made through the app's database. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MovieEditorTest {

    /**
     * Built on the application context, so the rows makeMovie writes and the rows movie() reads go
     * through the same store.
     */
    private final MovieDatabase db = new MovieDatabase(RuntimeEnvironment.getApplication());
    /**
     * Set by makeMovie from the new movie row's id and handed to the editor by open as movie_id.
     */
    private int movieId;
    /**
     * Kept so a test can walk the activity through pause, stop and destroy after open.
     */
    private ActivityController<MovieEditorActivity> controller;
    private MovieEditorActivity editor;

    /**
     * Runs before each test; the static state set here would otherwise carry over from one test to
     * the next.
     */
    @Before
    public void setUp() {
        TestDevice.reset();
        // The device's media player plays whatever file it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // FFmpegAndroid keeps one instance (and its context) for the process.
        ReflectionHelpers.setStaticField(FFmpeg.class, "instance", null);
    }

    /**
     * Every file the tests write or check sits in stikbot/ under external storage; stik("") is
     * that folder itself, which makeMovie creates and recordTake compares a take's parent against.
     */
    static File stik(String name) {
        return new File(Environment.getExternalStorageDirectory(), "stikbot/" + name);
    }

    /**
     * Looks a raw resource up by name at run time; getIdentifier gives 0 when no raw resource has
     * that name.
     */
    static int raw(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "raw", "com.synolor.stikbot");
    }

    /** A copy of a bundled sound (raw_<name>.aac), or the copy made into the given file. */
    static File sound(String name, File... into) throws IOException {
        // With no target the copy goes to stik("raw_<name>.aac"); with targets, only the first is
        // written and any others are ignored.
        File file = into.length > 0 ? into[0] : stik("raw_" + name + ".aac");
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(raw(name))) {
            // REPLACE_EXISTING lets the same sound be copied again and again, as
            // assertSoundFilesFollowTheirClips does for every sound, instead of failing because
            // the file exists.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /**
     * A movie as the camera and the sound picker leave it: frame i is frame<i>.jpg (red 40*i) with its
     * thumbnail, and each clip has its sounds row, "empty" or a bundled sound named by its raw resource,
     * but a "new" clip (captured since the editor last ran) has none yet.
     */
    void makeMovie(String... sounds) throws IOException {
        // The folder must exist before the first JPEG is opened for writing, or FileOutputStream
        // throws.
        stik("").mkdirs();
        // The movie row comes first because its id ties every image and sound row to it.
        movieId = (int) db.insertMovieFile("Movie 0001");
        for (int i = 0; i < sounds.length; i++) {
            // Each frame gets its own red level, for example frame 3 is red 120, which is what
            // shownFrame reads back.
            Bitmap frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.rgb(40 * i, 0, 0));
            String path = stik("frame" + i + ".jpg").getPath();
            // The same bitmap is written twice: frameN.jpg and, through replace, frameN_thumb.jpg;
            // the rounding in shownFrame absorbs small JPEG colour shifts.
            for (String file : new String[]{path, path.replace(".jpg", "_thumb.jpg")}) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    frame.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
            }
            // The image row's number is the clip's position, starting at 0.
            db.insertImage(path, i, movieId);
            // movie() asserts one sound row per clip, so a movie with a "new" clip passes it only
            // after the editor has added that clip's row.
            if ("new".equals(sounds[i])) continue;
            AudioItem sound = new AudioItem();
            // A null entry becomes a silent clip labelled "empty"; any other entry becomes a sound
            // labelled with its raw resource name.
            sound.label = sounds[i] == null ? "empty" : sounds[i];
            // A named sound's source and filePath are its raw resource id as decimal text, for
            // example raw("boing1") written as a string.
            sound.source = sound.filePath = sounds[i] == null ? "2131492877" : "" + raw(sounds[i]);
            // Sounds made here are type 1; a recorded take reads back as type 2 in the recording
            // test.
            sound.type = 1;
            sound.movieId = movieId;
            // startTick is the clip index, which movie() later checks against the row's position.
            sound.startTick = i;
            // 50 is also the level the edit dialog's volume bar returns to after a restore.
            sound.volume = 50;
            db.insertSound(sound);
        }
    }

    /** The movie in the database: each clip's frame in number order, with "+sound" when its row has one. */
    String movie() {
        StringBuilder text = new StringBuilder();
        ArrayList<ClipItem> clips = db.getImages(movieId);
        // Reads the same sounds query that assertSoundFilesFollowTheirClips uses, with the same
        // second argument.
        ArrayList<AudioItem> sounds = db.getSoundsForMovie(movieId, 99);
        // Equal counts require every clip to have exactly one sound row, silent or not.
        assertEquals(clips.size(), sounds.size());
        for (int i = 0; i < clips.size(); i++) {
            // After any edit the editor must renumber both tables, so both numbers equal the
            // position; a gap or a duplicate fails here.
            assertEquals(i, clips.get(i).number);
            assertEquals(i, sounds.get(i).startTick);
            // Builds text such as "frame0 frame1+boing1 frame2": the image name without .jpg, plus
            // the label of any sound that is not "empty".
            text.append(i > 0 ? " " : "").append(clips.get(i).name.replace(".jpg", ""));
            if (!sounds.get(i).label.equals("empty")) text.append("+").append(sounds.get(i).label);
        }
        return text.toString();
    }

    /** Each sound's working file (a play makes them) is at its clip's position, and no other is. */
    void assertSoundFilesFollowTheirClips() throws IOException {
        ArrayList<AudioItem> sounds = db.getSoundsForMovie(movieId, 99);
        for (AudioItem sound : sounds) {
            // Working files are named by movie and start tick, for example output_7_audio_2.aac
            // for the clip at position 2 of movie 7.
            File output = stik("output_" + movieId + "_audio_" + sound.startTick + ".aac");
            if (sound.label.equals("empty")) {
                // A silent clip must have no working file at its position.
                assertFalse(output.getName(), output.exists());
            } else {
                // The expected bytes come from copying the bundled sound the label names, so this
                // check holds only for sounds whose label is a raw resource name.
                assertArrayEquals(output.getName(), Files.readAllBytes(sound(sound.label).toPath()), Files.readAllBytes(output.toPath()));
            }
        }
        // The position just past the last clip must have no file, so an edit that shortens the
        // movie cannot leave the old last file behind; for example, after five clips become four,
        // output_<id>_audio_4.aac must be gone.
        assertFalse(stik("output_" + movieId + "_audio_" + sounds.size() + ".aac").exists());
    }

    /**
     * Each call builds a new activity and replaces controller and editor; setup() takes it to the
     * resumed, visible state before idle(0) runs the work it posted.
     */
    void open(int selected) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieEditorActivity.class);
        intent.putExtra("movie_id", movieId);
        intent.putExtra("selected_index", selected);
        controller = Robolectric.buildActivity(MovieEditorActivity.class, intent).setup();
        editor = controller.get();
        idle(0);
    }

    /** Lets ms pass on the main thread, running each task at its time. */
    static void idle(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The end time is fixed before any task runs, so tasks that post more tasks cannot push it
        // further out.
        long end = SystemClock.uptimeMillis() + ms;
        // Runs everything already due at the current clock.
        looper.idle();
        // Keeps going while work is due now, or while the next scheduled task falls at or before
        // the end; a next-task time of zero means nothing is scheduled. runToNextTask moves the
        // clock up to that task and runs it, so a frame timer that reposts itself advances one
        // step per pass.
        while (!looper.isIdle() || (looper.getNextScheduledTaskTime().toMillis() > 0 && looper.getNextScheduledTaskTime().toMillis() <= end)) {
            looper.runToNextTask();
        }
        // Moves the clock the rest of the way so it lands exactly on the end; no task past the end
        // has run, so the remainder is never negative. For example, idle(1000 / 12) moves 83 ms.
        looper.idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()));
    }

    View view(int id) {
        return editor.findViewById(id);
    }

    /**
     * idle(0) after the click runs any work the click handler posted before the test checks the
     * result.
     */
    void tap(int id) {
        view(id).performClick();
        idle(0);
    }

    static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle(0);
    }

    /**
     * Gives whichever dialog was shown last, so it must be read right after the step that opens
     * the wanted dialog.
     */
    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * A dialog's views are looked up through its window's decor view.
     */
    static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /**
     * setSelection with animation on; idle(0) then lets the gallery's selection callbacks reach
     * the editor.
     */
    void select(int position) {
        ((Gallery) view(R.id.gallery1)).setSelection(position, true);
        idle(0);
    }

    View cell(int position) {
        Gallery gallery = (Gallery) view(R.id.gallery1);
        // A Gallery holds child views only for the positions on screen, so the position is offset
        // by the first visible one; an off-screen position yields null.
        return gallery.getChildAt(position - gallery.getFirstVisiblePosition());
    }

    /** The frame number the large preview shows (frames are told apart by their red). */
    int shownFrame() {
        // Assumes the preview holds a BitmapDrawable, as the editor's frames do.
        Bitmap shown = ((BitmapDrawable) ((ImageView) view(R.id.preview_image)).getDrawable()).getBitmap();
        // Pixel (5, 5) lies inside the 40 by 30 frame; for example, red 78 after JPEG gives 78 /
        // 40 = 1.95, which rounds to frame 2.
        return Math.round(Color.red(shown.getPixel(5, 5)) / 40f);
    }

    /**
     * This button opens the clip-manage dialog that holds select, copy, cut, paste, delete, move
     * and edit sound.
     */
    Dialog manage() {
        tap(R.id.image_guide_selected);
        return dialog();
    }

    /**
     * Reads a private MediaPlayer field by its name through reflection; the tests treat null as
     * "not playing".
     */
    MediaPlayer player(String field) {
        return ReflectionHelpers.getField(editor, field);
    }

    /**
     * The first tap starts playback, which builds sound_temp.mp4 and the per-clip output_ files;
     * waiting until playbackPlayer exists means that build has finished, and the second tap stops
     * the movie.
     */
    void playOnce() throws Exception {
        tap(R.id.button_play);
        TestDevice.await(() -> player("playbackPlayer") != null);
        tap(R.id.button_play);
    }

    @Test
    public void opensWithThumbnailsCountersAndSoundMarks() throws Exception {
        makeMovie(null, "boing1", null);
        open(1);

        for (int i = 0; i < 3; i++) {
            // At the movie's default rate the counters read 1:01, 1:02 and 1:03 for cells 0 to 2.
            assertEquals("1:0" + (i + 1), text(cell(i), R.id.counter));
            // Only clip 1, the one given boing1, shows the sound mark.
            assertEquals(i == 1 ? View.VISIBLE : View.INVISIBLE, cell(i).findViewById(R.id.sound_indicator).getVisibility());
            assertNotNull(((ImageView) cell(i).findViewById(R.id.image_thumb)).getDrawable());
        }
        assertEquals(1, shownFrame());
        // Add and record are dimmed to 0.4 while the selected clip has a sound, and return to full
        // opacity on clip 2, which has none.
        assertEquals(0.4f, view(R.id.button_add).getAlpha(), 0);
        assertEquals(0.4f, view(R.id.button_voice_record).getAlpha(), 0);

        select(2);
        assertEquals(2, shownFrame());
        assertEquals(1f, view(R.id.button_add).getAlpha(), 0);
        assertEquals(1f, view(R.id.button_voice_record).getAlpha(), 0);
    }

    @Test
    public void playJoinsTheClipSoundsThenRunsFramesAndSoundTogether() throws Exception {
        makeMovie(null, "boing1", null, null);
        open(0);

        tap(R.id.button_play);
        TestDevice.await(() -> player("playbackPlayer") != null);
        // The playback player reads the joined sound_temp.mp4, not any single clip's sound.
        assertEquals(DataSource.toDataSource(stik("sound_temp.mp4").getPath()), shadowOf(player("playbackPlayer")).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player("playbackPlayer")).getState());
        assertEquals(0, shownFrame());
        // Each step of 1000 / 12 ms, about 83 ms, must advance the preview by one frame, so this
        // test relies on a 12 fps rate.
        for (int frame = 1; frame < 4; frame++) {
            idle(1000 / 12);
            assertEquals(frame, shownFrame());
        }
        // Looping is off: the movie ends after one pass and the strip comes back.
        idle(1000 / 12);
        assertFalse(view(R.id.button_play).isSelected());
        assertEquals(View.VISIBLE, view(R.id.gallery_layout).getVisibility());
    }

    @Test
    public void settingsKeepTheLoopSwitchAndStoreTheFrameRate() throws Exception {
        makeMovie(null, null, null);
        open(0);

        tap(R.id.button_settings);
        Dialog settings = dialog();
        ((Switch) settings.findViewById(R.id.btn_switch_playasloop)).setChecked(true);
        SeekBar rate = settings.findViewById(R.id.seek1);
        rate.setProgress(1);
        // The editor acts on the rate when tracking stops, so the callback is called by hand after
        // setProgress.
        shadowOf(rate).getOnSeekBarChangeListener().onStopTrackingTouch(rate);
        assertEquals("2fps", text(settings, R.id.frame_rate));
        // The dismiss is followed by idle(0) so work the dialog's closing posts has run before the
        // stored values are read.
        settings.dismiss();
        idle(0);

        assertTrue(editor.getSharedPreferences("movie_edit", 0).getBoolean("isPlayLooping", false));
        assertEquals(2, db.getFrameRate(movieId));
        // With 2 fps the third cell's counter changes from 1:03 to 2:01.
        assertEquals("2:01", text(cell(2), R.id.counter));
        // The next play loops at 2 fps.
        tap(R.id.button_play);
        // Three frames at 2 fps take 1500 ms, which carries a three-clip movie past its end; with
        // looping on, the preview is back at frame 0 and the play button is still selected.
        idle(500 * 3);
        assertEquals(0, shownFrame());
        assertTrue(view(R.id.button_play).isSelected());
    }

    @Test
    public void addSoundOpensThePickerOnThisClipOrTellsItHasOne() throws Exception {
        makeMovie(null, "boing1");
        open(1);

        // Clip 1 already has boing1, so add shows a notice and starts no activity.
        tap(R.id.button_add);
        assertEquals(editor.getString(R.string.notify_add_audio), text(dialog(), R.id.text));
        assertNull(shadowOf(editor).getNextStartedActivity());

        dialog().dismiss();
        select(0);
        // Clip 0 is silent, so add opens the sound picker on this movie and clip and closes the
        // editor.
        tap(R.id.button_add);
        Intent picker = shadowOf(editor).getNextStartedActivity();
        assertEquals(SoundSelectTabActivityFragment.class.getName(), picker.getComponent().getClassName());
        assertEquals(movieId, picker.getIntExtra("movie_id", -1));
        assertEquals(0, picker.getIntExtra("selected_index", -1));
        assertTrue(editor.isFinishing());
    }

    View panel(int id) {
        // Looks ids up only inside the recording panel, so ids such as title and record resolve to
        // the panel's own views.
        return view(R.id.sound_record_layout).findViewById(id);
    }

    /** Runs the countdown and the recorder; the device's microphone writes a real AAC take into the file named. */
    File recordTake() throws IOException {
        // The countdown starts at 3; idle(3500) takes it past zero and the recorder starts.
        assertEquals("Recording in 3", text(view(R.id.sound_record_layout), R.id.title));
        idle(3500);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(editor, "recorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // The recorder must be set to ADTS AAC at 44100 Hz with one channel, the same format the
        // bundled sounds are parsed as.
        assertEquals(MediaRecorder.OutputFormat.AAC_ADTS + " " + MediaRecorder.AudioEncoder.AAC + " 44100 1",
                recorder.getOutputFormat() + " " + recorder.getAudioEncoder() + " " + recorder.getAudioSamplingRate() + " " + recorder.getAudioChannels());
        File take = new File(recorder.getOutputPath());
        assertEquals(stik(""), take.getParentFile());
        // sound() fills the recorder's output path with party_party_party's bytes, which the
        // accept path then keeps as the take.
        sound("party_party_party", take);
        idle(2000);
        // Two more seconds of recording show as 00:02 in the title, trailing space included.
        assertEquals("Recording (00:02) ", text(view(R.id.sound_record_layout), R.id.title));
        return take;
    }

    @Test
    public void recordVoiceAsksForTheMicrophoneThenAcceptKeepsTheTakeAndCancelDeletesIt() throws Exception {
        makeMovie(null, null);
        open(1);

        tap(R.id.button_voice_record);
        assertEquals(View.VISIBLE, view(R.id.sound_record_layout).getVisibility());
        panel(R.id.record).performClick();
        // The first record tap only asks for the microphone; recording waits for the permission
        // result.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(editor).getLastRequestedPermission().requestedPermissions[0]);
        TestDevice.grant(Manifest.permission.RECORD_AUDIO);
        // The result is delivered by hand with request code 102, after the permission is granted,
        // so the editor proceeds to the countdown.
        editor.onRequestPermissionsResult(102, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        File cancelled = recordTake();
        panel(R.id.record_cancel).performClick();
        idle(0);
        // Cancel deletes the take file and leaves clip 1 without a sound.
        assertFalse(cancelled.exists());
        assertEquals("frame0 frame1", movie());

        // A take after a cancelled one, stopped and accepted.
        tap(R.id.button_voice_record);
        panel(R.id.record).performClick();
        File take = recordTake();
        // A second tap on record stops the running take before accept stores it.
        panel(R.id.record).performClick();
        panel(R.id.accept).performClick();
        idle(0);
        RecordedSound recording = db.getRecordedSounds().get(0);
        // The stored name is "Recorded : " plus the take's file name without .aac.
        String label = "Recorded : " + take.getName().replace(".aac", "");
        assertEquals(label, recording.name);
        assertEquals(take.getPath(), recording.filePath);
        // Index 1 is clip 1's row; it now points at the take and is type 2.
        AudioItem sound = db.getSoundsForMovie(movieId, 99).get(1);
        assertEquals(2, sound.type);
        assertEquals(label, sound.label);
        assertEquals(take.getPath(), sound.source);
        assertEquals(View.VISIBLE, cell(1).findViewById(R.id.sound_indicator).getVisibility());
    }

    @Test
    public void backDuringARecordingReleasesTheMicrophoneAndStopsTheTimers() throws Exception {
        makeMovie(null, null);
        // Granting before open means the record tap starts the countdown without a permission
        // request.
        TestDevice.grant(Manifest.permission.RECORD_AUDIO);
        open(1);

        tap(R.id.button_voice_record);
        panel(R.id.record).performClick();
        recordTake();
        MediaRecorder recorder = ReflectionHelpers.getField(editor, "recorder");
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        // Drives the activity through to destroy, the point at which the recorder must be
        // released.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        // Two more seconds after destroy leave the title at 00:02, so the timer that updates it
        // has stopped.
        idle(2000);
        assertEquals("Recording (00:02) ", text(view(R.id.sound_record_layout), R.id.title));
    }

    @Test
    public void captureMoreFramesOpensTheCameraOnThisMovie() throws Exception {
        makeMovie(null, null);
        open(0);

        tap(R.id.btn_capture);
        Intent camera = shadowOf(editor).getNextStartedActivity();
        assertEquals(CameraActivity3.class.getName(), camera.getComponent().getClassName());
        assertEquals(ActionModes.DEFAULT_MODE, camera.getStringExtra("action_mode"));
        assertEquals("movieeditor_activity", camera.getStringExtra("activity_source"));
        assertEquals(movieId, camera.getIntExtra("movie_id", -1));
        // image_count is the movie's current clip count, 2 here.
        assertEquals(2, camera.getIntExtra("image_count", -1));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void deleteTakesOneClipOrTheSelectionButLeavesOne() throws Exception {
        makeMovie(null, "boing1", null, "boing2", null);
        open(1);
        // A play first creates the working files that each edit must move or delete along with its
        // clip.
        playOnce();

        tap(manage(), R.id.delete);
        // Deleting clip 1 renumbers the rest, and its thumbnail file goes too.
        assertEquals("frame0 frame2 frame3+boing2 frame4", movie());
        assertSoundFilesFollowTheirClips();
        assertFalse(stik("frame1_thumb.jpg").exists());

        // A selection that ends at the last clip.
        select(2);
        tap(manage(), R.id.select);
        select(3);
        tap(manage(), R.id.delete);
        assertEquals("frame0 frame2", movie());
        assertSoundFilesFollowTheirClips();

        select(0);
        tap(manage(), R.id.select);
        select(1);
        tap(manage(), R.id.delete);
        // Marking both remaining clips would leave none, so delete shows the error and changes
        // nothing.
        assertEquals(editor.getString(R.string.editor_error), text(dialog(), R.id.text));
        assertEquals("frame0 frame2", movie());
    }

    @Test
    public void aSelectionMarkedOutOfOrderDeletesTheClipsMarked() throws Exception {
        makeMovie(null, "boing1", null, null, "boing2");
        open(3);
        playOnce();

        tap(manage(), R.id.select);
        select(0);
        select(2);
        // The marks fall on clip 3, where select began, and on clips 0 and 2, the clips selected
        // after it; clip 1 stays unmarked.
        assertEquals("true false true true false", marks());
        tap(manage(), R.id.delete);
        // Delete removes exactly the marked clips 0, 2 and 3, leaving clips 1 and 4 with their
        // sounds.
        assertEquals("frame1+boing1 frame4+boing2", movie());
        assertSoundFilesFollowTheirClips();
    }

    String marks() {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < ((Gallery) view(R.id.gallery1)).getCount(); i++) {
            // A cell counts as marked when its image_bg view is visible.
            marks.append(i > 0 ? " " : "").append(cell(i).findViewById(R.id.image_bg).getVisibility() == View.VISIBLE);
        }
        return marks.toString();
    }

    @Test
    public void selectMarksTheClipsPassedAndDeselectClearsThem() throws Exception {
        makeMovie(null, null, null);
        open(0);

        tap(manage(), R.id.select);
        select(1);
        assertEquals("true true false", marks());
        tap(manage(), R.id.deselect);
        assertEquals("false false false", marks());
        assertEquals(View.VISIBLE, manage().findViewById(R.id.select).getVisibility());
    }

    @Test
    public void copyPastesTheClipWithItsSoundBeforeTheSelectedClip() throws Exception {
        makeMovie("boing2", "boing1", null, "boing3");
        open(1);
        playOnce();

        // A copied selection, cancelled.
        tap(manage(), R.id.select);
        select(2);
        tap(manage(), R.id.copy);
        // Cancel drops the copied selection and leaves the movie as it was.
        tap(manage(), R.id.cancel);
        assertEquals("frame0+boing2 frame1+boing1 frame2 frame3+boing3", movie());

        select(1);
        tap(manage(), R.id.copy);
        select(0);
        // The single copied clip 1 goes in before clip 0 together with its sound, so boing1 now
        // appears twice.
        tap(manage(), R.id.paste);
        assertEquals("frame1+boing1 frame0+boing2 frame1+boing1 frame2 frame3+boing3", movie());
        assertSoundFilesFollowTheirClips();
    }

    @Test
    public void cutThenCancelPutsTheClipBackAndPasteMovesIt() throws Exception {
        makeMovie("boing1", "boing2", null, "boing3", "new");
        open(1);
        playOnce();

        tap(manage(), R.id.select);
        select(2);
        tap(manage(), R.id.cut);
        // Cutting clips 1 and 2 takes them out of the strip at once, 5 to 3 cells, and cancel puts
        // both back.
        assertEquals(3, ((Gallery) view(R.id.gallery1)).getCount());
        tap(manage(), R.id.cancel);
        assertEquals(5, ((Gallery) view(R.id.gallery1)).getCount());
        // Clip 4 was made "new" with no sound row, yet movie() passes here, so the editor has
        // given it an empty row.
        assertEquals("frame0+boing1 frame1+boing2 frame2 frame3+boing3 frame4", movie());

        select(1);
        tap(manage(), R.id.select);
        tap(manage(), R.id.cut);
        // After cutting frame1 the strip is frame0 frame2 frame3 frame4, so position 2 is frame3
        // and the paste goes in before it.
        select(2);
        tap(manage(), R.id.paste);
        assertEquals("frame0+boing1 frame2 frame1+boing2 frame3+boing3 frame4", movie());
        assertSoundFilesFollowTheirClips();
    }

    @Test
    public void aPastedSelectionKeepsTheClipsOrder() throws Exception {
        makeMovie(null, null, "boing1", "boing2", null);
        open(2);
        playOnce();

        tap(manage(), R.id.select);
        select(3);
        tap(manage(), R.id.copy);
        select(0);
        tap(manage(), R.id.paste);
        // The copied pair frame2 and frame3 goes in before frame0, in its own order and with both
        // sounds, making seven clips.
        assertEquals("frame2+boing1 frame3+boing2 frame0 frame1 frame2+boing1 frame3+boing2 frame4", movie());
        assertSoundFilesFollowTheirClips();

        select(1);
        tap(manage(), R.id.select);
        select(2);
        tap(manage(), R.id.cut);
        select(3);
        tap(manage(), R.id.paste);
        // Cutting positions 1 and 2 (frame3+boing2 and frame0) leaves five clips; position 3 is
        // then frame3+boing2, and the pair goes in before it in its original order.
        assertEquals("frame2+boing1 frame1 frame2+boing1 frame3+boing2 frame0 frame3+boing2 frame4", movie());
        assertSoundFilesFollowTheirClips();
    }

    @Test
    public void moveSwapsTheClipWithItsNeighbours() throws Exception {
        makeMovie("boing2", "boing1", null);
        open(1);
        playOnce();

        tap(manage(), R.id.move);
        View overlay = view(R.id.move_layout);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Each arrow swaps the moving clip with its neighbour and writes the new order at once,
        // with no idle needed before movie() reads it.
        overlay.findViewById(R.id.button_right).performClick();
        assertEquals("frame0+boing2 frame2 frame1+boing1", movie());
        overlay.findViewById(R.id.button_left).performClick();
        overlay.findViewById(R.id.button_left).performClick();
        assertEquals("frame1+boing1 frame0+boing2 frame2", movie());
        // Tapping the overlay's background closes it.
        overlay.findViewById(R.id.move_layout_background).performClick();
        idle(0);
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        assertSoundFilesFollowTheirClips();
    }

    static void slide(SeekBar bar, int value) {
        // The editor acts when tracking stops, so the stop-tracking callback is called by hand
        // after setProgress.
        bar.setProgress(value);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    static List<Sample> samples(File aac) throws IOException {
        // Parses the file as ADTS AAC; each sample is one AAC frame of 1024 PCM samples, so 44100
        // Hz gives about 43 frames a second.
        return new AACTrackImpl(new FileDataSourceImpl(aac)).getSamples();
    }

    /** The mean volume in dB that ffmpeg measures. */
    static double meanVolume(File audio) throws Exception {
        // volumedetect writes its report to ffmpeg's error stream, which is merged into the output
        // read here; the null muxer discards the audio itself.
        Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-i", audio.getPath(), "-af", "volumedetect", "-f", "null", "-").redirectErrorStream(true).start();
        Matcher m = Pattern.compile("mean_volume: (-?[0-9.]+) dB").matcher(new String(p.getInputStream().readAllBytes()));
        // The test fails if ffmpeg's output holds no mean_volume line.
        assertTrue(m.find());
        return Double.parseDouble(m.group(1));
    }

    /** Waits for the ffmpeg command the editor runs behind its progress dialog. */
    void awaitFfmpeg() throws Exception {
        // The dialog must already be showing when this is called; the wait then lasts until the
        // editor hides it after ffmpeg finishes.
        Dialog progress = ReflectionHelpers.getField(editor, "progressDialog");
        TestDevice.await(() -> !progress.isShowing());
    }

    @Test
    public void editSoundRendersVolumeAndPitchForTheNextPlayCropsRestoresAndDeletes() throws Exception {
        makeMovie(null, "party_party_party", null);
        // Debian's ffmpeg stands in for the package's binary, where the package runs it.
        Files.createSymbolicLink(new File(RuntimeEnvironment.getApplication().getFilesDir(), "ffmpeg").toPath(), new File("/usr/bin/ffmpeg").toPath());
        File original = sound("party_party_party");
        open(1);

        tap(manage(), R.id.edit_sound);
        Dialog edit = dialog();
        // Both names carry the movie id and start tick 1, the edited clip's position.
        File input = stik("input_" + movieId + "_audio_1.aac"), output = stik("output_" + movieId + "_audio_1.aac");
        // Volume 25 is a gain of 0.5: the first tap renders it, the next plays it.
        slide(edit.findViewById(R.id.seek_bar_edit_audio), 25);
        tap(edit, R.id.button_play);
        awaitFfmpeg();
        // A gain of 0.5 is 20 log10(0.5), about -6.02 dB, against the original; the check allows 1
        // dB either way.
        assertEquals(-6, meanVolume(output) - meanVolume(original), 1);
        tap(edit, R.id.button_play);
        // The play after a render reads the input_ file.
        assertEquals(DataSource.toDataSource(input.getPath()), shadowOf(player("audioPlayer")).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player("audioPlayer")).getState());
        tap(edit, R.id.button_play);
        // A third tap stops playback and clears the audioPlayer field.
        assertNull(player("audioPlayer"));
        // Pitch 60 plays it 1.2 times faster.
        slide(edit.findViewById(R.id.seek_bar_edit_mod), 60);
        tap(edit, R.id.button_play);
        awaitFfmpeg();
        // At 1.2 times the speed the frame count drops by that factor, for example 120 frames
        // become 100, within 3 frames.
        assertEquals(samples(original).size() / 1.2, samples(output).size(), 3);
        tap(edit, R.id.button_play);
        edit.dismiss();

        // The movie's next play uses the rendered sound.
        playOnce();
        List<Sample> movie = MovieCreator.build(stik("sound_temp.mp4").getPath()).getTracks().get(0).getSamples();
        // Sample 3 of the joined track must equal the rendered output's first frame, so the join
        // used the edited sound, not the bundled one; the samples before it belong to silent clip
        // 0.
        assertEquals(samples(output).get(0).asByteBuffer(), movie.get(3).asByteBuffer());

        // Crop to the second half of its two whole seconds: 00:01 to 00:02.
        tap(manage(), R.id.edit_sound);
        edit = dialog();
        View range = edit.findViewById(R.id.rangebar);
        long now = SystemClock.uptimeMillis();
        // Pressing at x = 0 and dragging to half the width moves the range's start from 00:00 to
        // the middle, 00:01 of the two seconds.
        range.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, range.getHeight() / 2f, 0));
        range.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, range.getWidth() / 2f, range.getHeight() / 2f, 0));
        range.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, range.getWidth() / 2f, range.getHeight() / 2f, 0));
        awaitFfmpeg();
        // About one second remains: 44100 / 1024 is 43 frames, within 3.
        assertEquals(44100 / 1024, samples(output).size(), 3);
        // Restore brings the original back.
        tap(edit, R.id.button_restore);
        tap(dialog(), R.id.btn_ok);
        // The restore, once confirmed, copies the original back into input_ byte for byte, removes
        // output_ and sets the volume bar back to 50.
        assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(input.toPath()));
        assertFalse(output.exists());
        assertEquals(50, ((SeekBar) edit.findViewById(R.id.seek_bar_edit_audio)).getProgress());
        // Delete makes the clip silent.
        tap(edit, R.id.button_delete);
        tap(dialog(), R.id.btn_ok);
        // The confirmed delete turns clip 1's row into an "empty" one and removes its input_ file.
        assertEquals("frame0 frame1 frame2", movie());
        assertFalse(input.exists());
        assertEquals(View.INVISIBLE, cell(1).findViewById(R.id.sound_indicator).getVisibility());
    }

    @Test
    public void editSoundOpensOnAOneClipMovieToo() throws Exception {
        makeMovie("boing1");
        open(0);

        tap(manage(), R.id.edit_sound);
        // The edit dialog, with its range bar, is built even when the movie has a single clip.
        assertNotNull(dialog().findViewById(R.id.rangebar));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xhdpi")
    public void backClosesAtOnceOrAfterTheSavingNoticeAndHelpShowsAndHides() throws Exception {
        makeMovie(null, "boing1");
        open(1);

        // Every top-bar button shows on a portrait phone.
        ViewGroup bar = (ViewGroup) view(R.id.top_button_control);
        for (int i = 0; i < bar.getChildCount(); i++) {
            // A width above zero shows that each button was laid out; the content description
            // names any that failed.
            assertTrue(bar.getChildAt(i).getContentDescription().toString(), bar.getChildAt(i).getWidth() > 0);
        }
        tap(R.id.button_help);
        assertEquals(View.VISIBLE, view(R.id.help_layout).getVisibility());
        tap(R.id.help_layout);
        assertEquals(View.INVISIBLE, view(R.id.help_layout).getVisibility());
        // With nothing changed since opening, back closes the editor at once.
        tap(R.id.button_back);
        assertTrue(editor.isFinishing());

        // After an add on a clip with sound, Back asks first.
        open(1);
        tap(R.id.button_add);
        dialog().dismiss();
        // After the add notice, back shows the saved-movie notice instead of closing, and closes
        // only on OK.
        tap(R.id.button_back);
        assertFalse(editor.isFinishing());
        assertEquals(editor.getString(R.string.noti_saved_movie), text(dialog(), R.id.text));
        tap(dialog(), R.id.btn_ok);
        assertTrue(editor.isFinishing());
    }

    /**
     * SoundEncoderTask lays each clip's sound at its clip's time, with blank96_o's silence between in
     * pieces of at most a second, and cuts each sound at the next one's clip or the movie's end.
     */
    @Test
    public void theJoinedSoundPlacesEachSoundAtItsClipWithSilenceBetween() throws Exception {
        makeMovie("boing1", null, null, null, null, null, "boing2", null);
        // The movie's frame rate rows are replaced by a single rate of 2 before the editor opens.
        db.deleteFrameRates(movieId);
        db.insertFrameRate(movieId, 2);
        open(0);
        playOnce();

        // At 2 fps boing1 (1.04 s) fills clips 0-2, clips 3-5 are 1.5 s of silence (1 s and 0.5 s),
        // and boing2 keeps the 1 s of clips 6-7.
        List<Sample> blank = samples(sound("blank96_o")), expected = new ArrayList<>(samples(sound("boing1")));
        // subList(0, 44) is one second of blank96_o and subList(0, 22) half a second.
        expected.addAll(blank.subList(0, 44));
        expected.addAll(blank.subList(0, 22));
        // boing2 is cut to its first 44 frames, one second, at the movie's end.
        expected.addAll(samples(sound("boing2")).subList(0, 44));
        List<Sample> joined = MovieCreator.build(stik("sound_temp.mp4").getPath()).getTracks().get(0).getSamples();
        // Frame counts must match first; then each frame's bytes are compared, with the failing
        // index named.
        assertEquals(expected.size(), joined.size());
        for (int i = 0; i < joined.size(); i++) {
            assertEquals("sample " + i, expected.get(i).asByteBuffer(), joined.get(i).asByteBuffer());
        }
    }
}
