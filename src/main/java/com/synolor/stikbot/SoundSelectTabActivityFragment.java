package com.synolor.stikbot;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;

import com.synolor.stikbot.model.AudioItem;
import com.synolor.stikbot.model.RecordedSound;

import java.io.IOException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The sound picker the movie editor starts with movie_id and selected_index. Its tabs are sound
 * effects, themes, recordings and recent sounds. A chosen sound is written to the clip's row of
 * the sounds table and to the recent list, then the editor is opened again at the same clip.
 */
public class SoundSelectTabActivityFragment extends FragmentActivity {

    private static final int TAB_CONTENT_ID = 0x00fa0001;

    MovieDatabase database;
    MediaPlayer previewPlayer;
    int movieId;
    int selectedIndex;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = new MovieDatabase(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            movieId = extras.getInt("movie_id");
            selectedIndex = extras.getInt("selected_index");
        }

        // With no layout of its own, the tab host builds its tab row and the fragment container.
        FragmentTabHost tabHost = new FragmentTabHost(this);
        tabHost.setup(this, getSupportFragmentManager(), TAB_CONTENT_ID);
        tabHost.addTab(tabHost.newTabSpec("sfx").setIndicator(getString(R.string.movieeditor_soundtitle_sfx)), SoundListFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("themes").setIndicator(getString(R.string.movieeditor_soundtitle_themes)), SoundThemesFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("recording").setIndicator(getString(R.string.movieeditor_soundtitle_recording)), SoundRecordingFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("recent").setIndicator(getString(R.string.recent)), RecentSoundsFragment.class, null);
        setContentView(tabHost);
    }

    @Override
    public void onBackPressed() {
        // The editor finished when it started this picker, so Back goes to it again.
        openMovieEditor();
    }

    @Override
    protected void onDestroy() {
        stopPreview();
        super.onDestroy();
    }

    public void openMovieEditor() {
        stopPreview();
        Intent intent = new Intent(this, MovieEditorActivity.class);
        intent.putExtra("movie_id", movieId);
        intent.putExtra("selected_index", selectedIndex);
        startActivity(intent);
        finish();
    }

    /**
     * A bundled sound (type 1 sound effect, 4 theme): its source is the raw resource id. The
     * recent list keeps the resource's name in sound_name.
     */
    public void addSoundToMovie(int rawResId, String name, int sourceType) {
        AudioItem item = new AudioItem();
        item.label = name;
        item.filePath = "" + rawResId;
        item.source = "" + rawResId;
        item.type = sourceType;
        saveSound(item);
        saveRecentSound(name, 0, "", getResources().getResourceEntryName(rawResId), 0f, sourceType);
        openMovieEditor();
    }

    /**
     * A recording (type 2): its source is the file path, which the recent list keeps in sound_dir.
     */
    public void addSoundFromEntry(RecordedSound entry) {
        AudioItem item = new AudioItem();
        item.label = entry.name;
        item.filePath = entry.filePath;
        item.source = entry.filePath;
        item.type = 2;
        saveSound(item);
        saveRecentSound(entry.name, entry.id, entry.filePath, entry.filePath, entry.duration, 2);
        openMovieEditor();
    }

    /**
     * Every clip has a sounds row ("empty" when silent) that updateSound rewrites; a clip without
     * one gets a new row.
     */
    private void saveSound(AudioItem item) {
        item.movieId = movieId;
        item.startTick = selectedIndex;
        item.volume = 50;
        if (database.findSoundIdByStartTick(movieId, selectedIndex) == 0) {
            database.insertSound(item);
        } else {
            database.updateSound(item);
        }
    }

    private void saveRecentSound(String title, int recordId, String soundDir, String soundName, float duration, int soundType) {
        long now = System.currentTimeMillis() / 1000;
        if (database.hasRecentSound(title)) {
            database.updateSoundMostRecentDate(title, now);
        } else {
            database.insertSoundMostRecent(title, recordId, soundDir, soundName, duration, now, soundType);
        }
    }

    /** Previews a bundled sound. */
    public void previewSound(int rawResId, String title) {
        stopPreview();
        previewPlayer = MediaPlayer.create(this, rawResId);
        if (previewPlayer != null) {
            previewPlayer.start();
        }
    }

    /** Previews a recording from its file. */
    public void previewRecording(String path) {
        stopPreview();
        if (path == null || path.isEmpty()) return;
        previewPlayer = new MediaPlayer();
        try {
            previewPlayer.setDataSource(path);
            previewPlayer.prepare();
            previewPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            stopPreview();
        }
    }

    private void stopPreview() {
        if (previewPlayer != null) {
            previewPlayer.release();
            previewPlayer = null;
        }
    }
}
