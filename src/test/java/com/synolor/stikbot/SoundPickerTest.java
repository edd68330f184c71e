/*
 * Robolectric tests of the sound picker, opened with movie_id and selected_index extras on a movie
 * of four jpg clips, each with an "empty" sound row at its own start tick. A test opens the picker
 * through open(addSound(clip)), switches tabs with setCurrentTab, and taps rows with
 * performItemClick. It then reads the movie's sound row for that clip, the recent-sounds table,
 * and the intent the picker started on closing. The picker field is replaced by each open(), and
 * every helper acts on the latest picker. The main looper is idled after each step so posted work
 * has run before any assertion.
 */
package com.synolor.stikbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.synolor.stikbot.model.AudioItem;
import com.synolor.stikbot.model.RecentSound;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;

/** The sound picker's jobs, opened as the movie editor's Add sound opens it, on a movie of four clips. */
@RunWith(RobolectricTestRunner.class)
public class SoundPickerTest {

    private MovieDatabase db;
    private int movie;
    private File dir;
    private SoundSelectTabActivityFragment picker;

    @Before
    public void makeMovie() throws Exception {
        TestDevice.reset();
        TestDevice.grant(TestDevice.CAMERA_AND_STORAGE);
        // Every media source reports 1000 ms and no preparation delay, so preview players can
        // start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        db = new MovieDatabase(RuntimeEnvironment.getApplication());
        movie = (int) db.insertMovieFile("Movie 0001");
        dir = new File(Environment.getExternalStorageDirectory(), "stikbot");
        dir.mkdirs();
        // Clips get ticks 0 to 3; tests pick a clip by that tick through selected_index and
        // soundAt.
        for (int i = 0; i < 4; i++) {
            File jpg = new File(dir, "clip" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(jpg)) {
                Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            db.insertImage(jpg.getAbsolutePath(), i, movie);
            addEmptyClip(i);
        }
    }

    /** The silent row the editor's addEmptyClips gives each clip. */
    private void addEmptyClip(int tick) {
        // The tests take the label "empty" to mean a clip whose sound was never replaced.
        AudioItem empty = new AudioItem();
        empty.label = "empty";
        // filePath and source carry the same string, as the editor's placeholder rows do.
        empty.filePath = "2131492877";
        empty.source = "2131492877";
        empty.movieId = movie;
        empty.startTick = tick;
        empty.type = 1;
        empty.volume = 50;
        db.insertSound(empty);
    }

    /** What the editor's Add sound sends for the selected clip. */
    private Intent addSound(int clip) {
        return new Intent(RuntimeEnvironment.getApplication(), SoundSelectTabActivityFragment.class)
                .putExtra("movie_id", movie).putExtra("selected_index", clip);
    }

    private void open(Intent intent) {
        picker = Robolectric.buildActivity(SoundSelectTabActivityFragment.class, intent).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tab(int index) {
        // Robolectric's TabHost keeps no tab row views: this is what a tap on the tab calls.
        ((TabHost) picker.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        idle();
    }

    private ListView list() {
        return picker.findViewById(R.id.listview);
    }

    private static View row(AbsListView list, int position) {
        // Only rows on screen exist as children, so the index is taken relative to the first
        // visible position; a row scrolled off gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void tapRow(AbsListView list, int position) {
        // Passes the row view, position and adapter id, as a real tap on the row would.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        idle();
    }

    private AudioItem soundAt(int clip) {
        // Returns the first row whose startTick equals the clip index, or null when the clip has
        // no sound row.
        for (AudioItem item : db.getSoundsForMovie(movie, 99)) {
            if (item.startTick == clip) return item;
        }
        return null;
    }

    /** The picker closed and opened the editor on the clip, which shows the clip's sound mark. */
    private void assertBackInEditor(int clip, boolean soundMark) {
        assertTrue(picker.isFinishing());
        // The picker hands back by starting the editor again with the same movie and clip, not
        // only by finishing.
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(MovieEditorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(movie, next.getIntExtra("movie_id", -1));
        assertEquals(clip, next.getIntExtra("selected_index", -1));
        // Callers pass false when the clip's sound was not replaced or when that mark is not
        // checked.
        if (!soundMark) return;
        MovieEditorActivity editor = Robolectric.buildActivity(MovieEditorActivity.class, next).setup().get();
        idle();
        android.widget.Gallery gallery = editor.findViewById(R.id.gallery1);
        assertEquals(clip, gallery.getSelectedItemPosition());
        // The cell is built from the adapter directly, so the mark is checked even if the gallery
        // has not laid it out.
        View cell = gallery.getAdapter().getView(clip, null, gallery);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.sound_indicator).getVisibility());
    }

    @Test
    public void addSoundOpensThePickerWithFourTabs() {
        MovieEditorActivity editor = Robolectric.buildActivity(MovieEditorActivity.class,
                new Intent().putExtra("movie_id", movie).putExtra("selected_index", 1)).setup().get();
        idle();
        editor.findViewById(R.id.button_add).performClick();
        Intent sent = shadowOf(editor).getNextStartedActivity();
        // filterEquals ignores extras, so both extras are checked on the lines that follow.
        assertTrue(sent.filterEquals(addSound(1)));
        assertEquals(1, sent.getIntExtra("selected_index", -1));
        assertEquals(movie, sent.getIntExtra("movie_id", -1));

        open(sent);
        TabHost tabs = picker.findViewById(android.R.id.tabhost);
        String[] titles = {"Sound effects", "Themes", "Recordings", "Recent"};
        for (int i = 0; i < 4; i++) {
            tab(i);
            // The shadow's current tab spec gives the indicator label, since no tab row views
            // exist to read.
            ShadowTabHost.ShadowTabSpec spec = Shadow.extract(((ShadowTabHost) Shadow.extract(tabs)).getCurrentTabSpec());
            assertEquals(titles[i], spec.getIndicatorLabel());
            // The header title follows the selected tab.
            assertEquals(titles[i], ((TextView) picker.findViewById(R.id.header_title)).getText().toString());
        }
    }

    @Test
    public void aSoundEffectBecomesTheClipsSoundAndARecentOne() {
        open(addSound(1));
        ExpandableListView groups = picker.findViewById(R.id.lvExp);
        assertEquals(View.VISIBLE, groups.getVisibility());
        // Seven groups, all collapsed, so the flat count is the group count.
        assertEquals(7, groups.getCount());
        tapRow(groups, 1);
        assertTrue(groups.isGroupExpanded(1));
        tapRow(groups, 1);
        assertFalse(groups.isGroupExpanded(1));
        tapRow(groups, 1);
        // After the third tap group 1 is expanded again, so flat position 2 is its first child.
        assertEquals("bear 1", text(row(groups, 2), R.id.sound_title));
        tapRow(groups, 2);

        AudioItem sound = soundAt(1);
        assertEquals("bear 1", sound.label);
        // A bundled effect is stored by its raw resource id as text, with type 1.
        assertEquals("" + R.raw.bear1, sound.source);
        assertEquals(1, sound.type);
        // Only the chosen clip's row changes; clip 0 keeps its placeholder.
        assertEquals("empty", soundAt(0).label);
        assertEquals("bear 1", db.getRecentSounds().get(0).title);
        assertBackInEditor(1, true);
    }

    /** A recording made the way the editor's recorder makes one: its file and its row. */
    private String record(String date) throws Exception {
        File file = new File(dir, date + ".aac");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The 64 zero bytes are not audio; they only give the delete test a file to remove.
            out.write(new byte[64]);
        }
        // The label is "Recorded : " followed by the file's base name, and the same path is given
        // for both path arguments.
        db.insertRecordedSound("Recorded : " + date, 0f, file.getPath(), file.getPath());
        return file.getPath();
    }

    /** Recent sounds are dated by the wall clock in whole seconds. */
    private static void later() throws InterruptedException {
        // 1100 ms ensures the next recent entry gets a later whole-second date, so the
        // newest-first order is strict.
        Thread.sleep(1100);
        idle();
    }

    @Test
    public void aThemeShowsItsLengthPreviewsAndIsAdded() {
        open(addSound(1));
        tab(1);
        ListView list = list();
        assertEquals(16, list.getCount());
        assertEquals("911-report", text(row(list, 0), R.id.sound_title));
        // The first theme lasts 0:09 and the third 0:43.
        assertEquals("0:09", text(row(list, 0), R.id.sound_time));
        assertEquals("0:43", text(row(list, 2), R.id.sound_time));

        row(list, 2).findViewById(R.id.play_preview).performClick();
        // The preview of row 2 plays its raw resource, so the shadow reports a resource id and no
        // data source.
        assertEquals(R.raw.breakin, shadowOf(picker.previewPlayer).getSourceResId());
        assertTrue(picker.previewPlayer.isPlaying());

        tapRow(list, 0);
        AudioItem sound = soundAt(1);
        assertEquals("911-report", sound.label);
        assertEquals("" + R.raw.report911, sound.source);
        // A theme is stored with type 4, against 1 for an effect and 2 for a recording, and its
        // recent entry keeps that type.
        assertEquals(4, sound.type);
        assertEquals(4, db.getRecentSounds().get(0).soundType);
        assertBackInEditor(1, true);
    }

    @Test
    public void aRecordingPreviewsItsFileAndIsAdded() throws Exception {
        String path = record("2024-05-01-1010");
        open(addSound(1));
        tab(2);
        ListView list = list();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.editButton).getVisibility());
        assertEquals("Recorded : 2024-05-01-1010", text(row(list, 0), R.id.sound_title));

        row(list, 0).findViewById(R.id.play_preview).performClick();
        // A recording is previewed from its file path, not a resource id.
        assertEquals(DataSource.toDataSource(path), shadowOf(picker.previewPlayer).getDataSource());
        assertTrue(picker.previewPlayer.isPlaying());

        tapRow(list, 0);
        AudioItem sound = soundAt(1);
        assertEquals("Recorded : 2024-05-01-1010", sound.label);
        assertEquals(path, sound.source);
        assertEquals(2, sound.type);
        RecentSound recent = db.getRecentSounds().get(0);
        assertEquals(2, recent.soundType);
        assertEquals(path, recent.soundDir);
        assertBackInEditor(1, true);
    }

    /** SoundEncoderTask given one sound file, here a bundled sound's copy, wraps it alone into sound_temp.mp4. */
    @Test
    public void aSingleSoundFileBecomesTheSoundTrackAlone() throws Exception {
        File aac = new File(dir, "boing1.aac");
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.boing1)) {
            Files.copy(in, aac.toPath());
        }
        open(addSound(0));
        // The array lets the lambda write the result; null means the task has not reported yet.
        Boolean[] success = {null};
        new SoundEncoderTask(picker, (ok, message, code) -> success[0] = ok, aac.getPath()).execute();
        // The task reports through the callback outside this thread, so the test waits until
        // success is set.
        TestDevice.await(() -> success[0] != null);
        assertTrue(success[0]);
        // Equal sample counts show that sound_temp.mp4 holds the one input track and nothing added
        // to it.
        assertEquals(new AACTrackImpl(new FileDataSourceImpl(aac)).getSamples().size(),
                MovieCreator.build(new File(dir, "sound_temp.mp4").getPath()).getTracks().get(0).getSamples().size());
    }

    private void deleteRow(int position, String name) {
        row(list(), position).findViewById(R.id.delete_button).performClick();
        // A confirmation asking "Delete <name>?" comes first; its positive button does the delete.
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Delete " + name + "?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A second dialog then confirms the deletion by name.
        assertEquals(name + " has been deleted.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void editDeletesARecordingItsRecentEntriesAndItsFile() throws Exception {
        String kept = record("2024-05-01-1010");
        String gone = record("2024-05-01-1111");
        open(addSound(1));
        tab(2);
        TextView edit = picker.findViewById(R.id.editButton);
        edit.performClick();
        idle();
        // In edit mode the button reads "Cancel" and each row shows a delete button.
        assertEquals("Cancel", edit.getText().toString());
        assertEquals(View.VISIBLE, row(list(), 1).findViewById(R.id.delete_button).getVisibility());
        // Before any sound was added: the recent table does not exist yet.
        deleteRow(1, "Recorded : 2024-05-01-1111");
        assertEquals(1, list().getCount());
        assertEquals(1, db.getRecordedSounds().size());
        // Deleting removes the list row, the recording row and the file on disk.
        assertFalse(new File(gone).exists());
        edit.performClick();
        idle();
        assertEquals("Edit", edit.getText().toString());
        assertEquals(View.INVISIBLE, row(list(), 0).findViewById(R.id.delete_button).getVisibility());

        tapRow(list(), 0);
        // Adding the kept recording gives it one recent entry, which the second delete must also
        // remove.
        assertEquals(1, db.getRecentSounds().size());
        open(addSound(0));
        tab(2);
        picker.findViewById(R.id.editButton).performClick();
        idle();
        deleteRow(0, "Recorded : 2024-05-01-1010");
        assertEquals(0, list().getCount());
        assertEquals(0, db.getRecordedSounds().size());
        // Deleting a recording also removes its recent entries.
        assertEquals(0, db.getRecentSounds().size());
        assertFalse(new File(kept).exists());
    }

    @Test
    public void recentSoundsComeNewestFirstAndAreAddedAgain() throws Exception {
        String path = record("2024-05-01-1010");
        open(addSound(0));
        ExpandableListView groups = picker.findViewById(R.id.lvExp);
        tapRow(groups, 1);
        tapRow(groups, 2);
        later();
        open(addSound(1));
        tab(2);
        tapRow(list(), 0);
        later();

        open(addSound(2));
        tab(3);
        ListView list = list();
        // The recording was added last, so it heads the list and the effect comes second.
        assertEquals(2, list.getCount());
        assertEquals("Recorded : 2024-05-01-1010", text(row(list, 0), R.id.sound_title));
        assertEquals("bear 1", text(row(list, 1), R.id.sound_title));
        row(list, 1).findViewById(R.id.play_preview).performClick();
        // A recent effect previews from its resource id and a recent recording from its path.
        assertEquals(R.raw.bear1, shadowOf(picker.previewPlayer).getSourceResId());
        row(list, 0).findViewById(R.id.play_preview).performClick();
        assertEquals(DataSource.toDataSource(path), shadowOf(picker.previewPlayer).getDataSource());
        tapRow(list, 1);
        assertEquals("bear 1", soundAt(2).label);
        assertEquals("" + R.raw.bear1, soundAt(2).source);
        assertEquals(1, soundAt(2).type);
        assertBackInEditor(2, false);

        open(addSound(3));
        tab(3);
        // Adding the effect again moves it to the top, so the recording is now row 1.
        assertEquals("bear 1", text(row(list(), 0), R.id.sound_title));
        tapRow(list(), 1);
        assertEquals("Recorded : 2024-05-01-1010", soundAt(3).label);
        assertEquals(path, soundAt(3).source);
        assertEquals(2, soundAt(3).type);
        assertBackInEditor(3, false);
    }

    @Test
    public void closeOnEveryTabAndBackReturnToTheEditorOnTheClip() {
        for (int i = 0; i < 4; i++) {
            open(addSound(2));
            tab(i);
            // Each tab's close button, and then back, ends the same way: editor reopened on the
            // clip, no sound written.
            picker.findViewById(R.id.closeButton).performClick();
            idle();
            assertBackInEditor(2, false);
        }
        open(addSound(2));
        picker.onBackPressed();
        assertBackInEditor(2, false);
        assertEquals("empty", soundAt(2).label);
    }

    @Test
    public void aClipWithoutASoundRowGetsOneAndARecentTitleMovesUp() throws Exception {
        open(addSound(0));
        ExpandableListView groups = picker.findViewById(R.id.lvExp);
        tapRow(groups, 1);
        tapRow(groups, 2);
        later();
        open(addSound(1));
        tab(1);
        tapRow(list(), 0);
        // Index 1 is the older entry, the effect added first.
        int before = db.getRecentSounds().get(1).dateInt;
        later();

        // Clip 2 loses its sound row, so the picker must insert one rather than update.
        db.deleteSound(db.findSoundIdByStartTick(movie, 2));
        open(addSound(2));
        groups = picker.findViewById(R.id.lvExp);
        tapRow(groups, 1);
        tapRow(groups, 2);
        assertEquals("bear 1", soundAt(2).label);
        // The new row brings the movie back to four sound rows, one per clip.
        assertEquals(4, db.getSoundsForMovie(movie, 99).size());
        ArrayList<RecentSound> recent = db.getRecentSounds();
        // Adding a recent sound again updates its entry instead of adding one: still two, with the
        // effect first and a later date.
        assertEquals(2, recent.size());
        assertEquals("bear 1", recent.get(0).title);
        assertTrue(recent.get(0).dateInt > before);
    }
}
