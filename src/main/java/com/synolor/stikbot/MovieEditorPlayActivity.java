/*
 * Plays a saved movie as a slideshow. onCreate loads the movie's frames, sound tracks and frame
 * rate from MovieDatabase using the movie_id extra, shows the first frame and schedules
 * togglePlayback. Playback is driven by frameTicker, a Runnable that reposts itself on the main
 * Handler every frameDelayMs and draws one frame per tick. When any track is not labelled empty,
 * togglePlayback first runs a SoundEncoderTask, and ticking starts only when onResult reports
 * success with the movie sound code. The back button, onDestroy and, unless keepRunning is set,
 * the end of the frame list all stop the ticker and release both MediaPlayers.
 */
package com.synolor.stikbot;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.synolor.stikbot.model.AudioItem;
import com.synolor.stikbot.model.ClipItem;

import java.io.IOException;
import java.util.ArrayList;

public class MovieEditorPlayActivity extends FragmentActivity implements DialogListener {
    private Handler handler;
    ImageView previewImage;
    ArrayList<ClipItem> frames;
    ArrayList<AudioItem> tracks;
    int audioIndex;
    /**
     * frameIndex is the next frame that frameTicker will draw.
     */
    int movieId = 0, frameIndex = 0, selectedIndex = 0, tickCount = 0;
    MovieDatabase loader = new MovieDatabase(this);
    private MediaPlayer soundPlayer = null;
    private MediaPlayer clipPlayer = null;
    ArrayList<AudioItem> nonEmptyTracks = new ArrayList<AudioItem>();
    int frameRate=10;
    /**
     * onCreate sets this to 1000 / frameRate using integer division. For example, 10 fps gives 100
     * ms and 15 fps gives 66 ms.
     */
    int frameDelayMs =100;
    /**
     * When true and there are more than 10 frames, playback restarts within the last ten frames
     * instead of at frame 0.
     */
    boolean loopTail = false;
    boolean playing = false;
    /**
     * keepRunning starts false, and while it is false, reaching the last frame stops playback and
     * finishes the activity.
     */
    boolean keepRunning = false;
    private Runnable frameTicker = new Runnable() {
        @Override
        public void run() {

            // frames.get throws if frameIndex is outside the list, so every path that changes
            // frameIndex keeps it below getFrameCount before the next post.
            ClipItem clip = frames.get(frameIndex);
            String imagePath = clip.path;
            // Each tick decodes the full image file on the main thread. A file that cannot be
            // decoded gives a null bitmap, which clears the preview.
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            previewImage.setImageBitmap(bitmap);
            Log.e("TIME IT", imagePath + " speed at " + frameDelayMs);
            // The track list is rebuilt each tick, so the frame-0 check sees which tracks
            // currently carry sound.
            collectNonEmptyTracks();
            // if there's audio, play it here
            if (frameIndex == 0 && nonEmptyTracks.size() > 0) {
                String current_audioPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/sound_temp.mp4";
                playSound(current_audioPath);
                Log.e("TIMER TICK", "play at" + frameIndex);

            }

            frameIndex++;

            // Example with 25 frames and loopTail on: after frame 24 is drawn the index becomes 25
            // and jumps back to 15, so frame 0 and its sound do not repeat. With loopTail off the
            // index returns to 0 and both players are released, so the sound starts again at frame
            // 0.
            if (frameIndex >= getFrameCount()) {
                tickCount = 0;
                if (getFrameCount() > 10 && loopTail) {
                    frameIndex = getFrameCount() - 10;
                } else {
                    frameIndex = 0;
                    releaseSoundPlayer();
                    releaseClipPlayer();
                }
                if (!keepRunning) {
                    playing = false;
                    // Stop the timer
                    handler.removeCallbacks(frameTicker);
                    releaseSoundPlayer();
                    releaseClipPlayer();
                    finish();
                    return;

                }
            }
            Log.e("TIMER TICK", frameIndex + " at " + frameDelayMs);
            // Reposting this same Runnable keeps playback going, and removeCallbacks elsewhere
            // stops it by dropping the queued post.
            handler.postDelayed(this, frameDelayMs);
        }

    };
    /**
     * Releases any current player first so only one sound plays at a time, then prepares
     * synchronously and starts. If setting the data source or preparing throws IOException, the
     * error is printed and nothing plays.
     */
    private void playSound(String path){
        Log.e("TIMER TICK", "play media at " + path);

        if (soundPlayer != null)
        {
            soundPlayer.reset();
            soundPlayer.release();
            soundPlayer = null;
        }

            soundPlayer = new MediaPlayer();

            try {
                soundPlayer.setDataSource(path);
                // The player frees itself when the sound ends, leaving soundPlayer null for the
                // next call.
                soundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        releaseSoundPlayer();

                    }
                });
                soundPlayer.prepare();
                soundPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    /**
     * Refills nonEmptyTracks from tracks in their original order.
     */
    private void collectNonEmptyTracks(){
        nonEmptyTracks.clear();
        for (int i = 0; i < tracks.size(); i++){
            AudioItem item = tracks.get(i);
            // "empty" marks a track slot with no sound. A null label would throw
            // NullPointerException.
            if (!item.label.equals("empty"))
                nonEmptyTracks.add(item);
        }

    }
    private void releaseSoundPlayer()
    {
        if(soundPlayer != null)
        {
            soundPlayer.reset();
            soundPlayer.release();
            soundPlayer = null;
        }
    }
    private int getFrameCount(){
        return frames.size();
    }

    @Override
    public void onResult(boolean success, String message, int code) {
        if (success){
            // A true result with SoundEncoderTask.movieSoundCode starts the frame ticker. Any
            // other code plays the mixed file directly. A false result starts nothing.
            if (code == SoundEncoderTask.movieSoundCode) {
                frameTicker.run();
            } else
                playSound(Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/sound_temp.mp4");
        }

    }

    /**
     * Takes the clicked view, removes the queued tick and releases both players before closing, so
     * no frame is drawn after finish.
     */
    public void buttonBackDidClick(View view){
        handler.removeCallbacks(frameTicker);
        releaseSoundPlayer();
        releaseClipPlayer();
        finish();
    }

    void scheduleStart() {
        // A Handler created here on the main thread defers togglePlayback to a later turn of the
        // message loop, after onCreate has returned and the first frame is set.
        Handler timerHandler = new Handler();
        timerHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        togglePlayback();
                    }
                }
        );
    }

    void togglePlayback() {

        if (playing) {
            // just stop the timer, clip, sound etc
            playing = false;
            // return to zero
            frameIndex = 0;
            // Stop the timer
            handler.removeCallbacks(frameTicker);
            releaseSoundPlayer();
            releaseClipPlayer();
        } else {
            // start fresh and play to end
            // clear out the count of timer ticks ie frames to draw
            tickCount = 0;
            playing = true;
            // When looping the tail, start 10 frames before the end
            if (getFrameCount() > 10 && loopTail) {
                frameIndex = getFrameCount() - 10;
            } else {
                frameIndex = 0;
            }
            collectNonEmptyTracks();
            // With audio present, frames wait for the onResult callback. Otherwise ticking
            // starts at once.
            if (nonEmptyTracks.size()>0){
                // This activity is passed as a DialogListener, and onResult starts the ticker on a
                // successful result with the movie sound code.
                new SoundEncoderTask(this,this,frames,tracks,frameRate,movieId).execute();

            }else {
                // Calling run directly draws the starting frame at once, and later frames come
                // from its own postDelayed.
                frameTicker.run();
            }


        }

    }
    void releaseClipPlayer() {
        if (clipPlayer != null) {
            clipPlayer.reset();
            clipPlayer.release();
            clipPlayer = null;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_movieplay);
        handler = new Handler();

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("audio_"+movieId, MODE_PRIVATE);

        if (prefs!=null){
            audioIndex = prefs.getInt("index",0);
        }else {
            audioIndex = 0;
        }

        Bitmap bitmap=null;
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            movieId = bundle.getInt("movie_id");
            selectedIndex = bundle.getInt("selected_index");
            // frames must hold at least one entry, because get(0) throws on an empty list.
            frames = loader.getImages(movieId);
            ClipItem item = frames.get(0);
            bitmap = BitmapFactory.decodeFile(item.path);
            tracks =loader.getSoundsForMovie(movieId, 99);
            frameRate = loader.getFrameRate(movieId);
            // A frame rate of 0 from the database would throw ArithmeticException here.
            frameDelayMs = (1000 / frameRate);
        }

        previewImage = (ImageView) findViewById(R.id.preview_image);
        // Without intent extras the bitmap stays null, so the preview starts blank.
        previewImage.setImageBitmap(bitmap);
        scheduleStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the queued tick keeps frameTicker from running against a destroyed activity.
        handler.removeCallbacks(frameTicker);
        releaseSoundPlayer();
        releaseClipPlayer();
    }
}
