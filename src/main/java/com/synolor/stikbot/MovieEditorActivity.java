package com.synolor.stikbot;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.synolor.stikbot.model.AudioItem;
import com.synolor.stikbot.model.ClipItem;
import com.synolor.stikbot.navigation.AppState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rm.com.audiowave.AudioWaveView;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * onResult and onEncodeFinished are the listener callbacks this class provides; SoundEncoderTask
 * is created with this activity, and its results arrive through onResult.
 */
public class MovieEditorActivity extends FragmentActivity
        implements EncodeListener, DialogListener {
    // Marks that no clip index is held for pasting
    private static int NO_INDEX = 9999999;
    /**
     * mode selects what onEncodeFinished does: MODE_FINISH plays the saved sound and shows the
     * encoder's message, and MODE_SHARE shares the movie on success or shows the message on
     * failure; the other two values get no branch there.
     */
    private static final int MODE_SHARE = 1;
    private static final int MODE_EXPORT = 2;
    private static final int MODE_FINISH = 3;
    private static final int MODE_PREVIEW = 4;

    /**
     * Request code passed to requestPermissions by the record toggle and matched in
     * onRequestPermissionsResult, where a grant starts the recording that was asked for.
     */
    private static final int RECORD_AUDIO_PERMISSION_REQ_CODE = 102;
    /**
     * Views of the record panel (record/stop toggle, cancel, play, accept, status line) and the
     * hidden volume and pitch texts; the last two carry the edit values, as whole numbers in text
     * form, between the Move overlay, the edit dialog, paste and the ffmpeg commands.
     */
    TextView recordToggleText, volumeText, pitchText, recordCancelText, playRecordText, acceptText, recordStatusText, playText;
    RelativeLayout helpLayout;
    ImageView guideImage, selectedImage, selectedImageCopy, previewImage;
    Gallery gallery;
    AudioWaveView waveView;
    TextView frameRateText;
    SoundPool soundPool;
    /**
     * selectedIndex is the gallery position the editor acts on; copySourceIndex is the position
     * copied or cut, and while it is below NO_INDEX the manage dialog offers Paste. The two sound
     * ids index into soundPool.
     */
    int playStopSoundId, mediaSavedSoundId, selectedIndex, copySourceIndex = NO_INDEX;
    /**
     * recordCountdown is true during the countdown before recording; playing is true while the
     * play button's frame loop runs; selecting is true while scrolling marks clips; copying and
     * cutting are true while a copy or cut waits to be pasted.
     */
    boolean unusedFlagO, recordCountdown, playing, selecting, copying, cutting;
    /**
     * Seconds left in the record countdown; startRecording sets it to 3 and each timer tick lowers
     * it until it reaches 0.
     */
    int countdownTicks = 0;
    /**
     * selectedHasSound tells whether the clip at selectedIndex has a non-empty track, and it dims
     * record and add. volumeChanged and pitchChanged mark slider edits not yet rendered by ffmpeg.
     * recorderRunning is set when recordTimerTask starts the recorder and cleared when the
     * recording is stopped or reset or the screen stops.
     */
    boolean selectedHasSound, playLooping = true, volumeChanged, pitchChanged, recorderRunning;
    /**
     * lastSelected is the last gallery position shown, and record previews start there.
     * moveSourceIndex is the position a Move began from. frameRate is frames per second and is
     * replaced by the movie's stored rate in onCreate.
     */
    int lastSelected = 0, moveTargetIndex, moveSourceIndex, savedIndex = 0, frameRate = 5;
    /**
     * Request code that onActivityResult compares against.
     */
    private int playbackSlot = 1;
    /**
     * Delay between frames of the play loop, kept equal to 1000 / frameRate with integer division:
     * 5 fps gives 200 ms and 12 fps gives 83 ms.
     */
    int frameDelayMs = 100;
    LinearLayout topButtonLayout;
    RelativeLayout soundRecordLayout;
    ImageButton settingsButton, playButton, addButton, recordButton, captureButton, leftButton, rightButton, helpButton;
    LinearLayout galleryLayout;
    RelativeLayout moveLayout;

    private Context context;
    /**
     * helpVisible toggles the help overlay. playLastTen makes playback loop only over the last ten
     * clips. audioPlaying tracks the edit dialog's play button. savedChanged and recordedChanged
     * mark unsaved sound changes that make the back button ask before leaving. restoreAvailable
     * shows the edit dialog's restore button after a trim.
     */
    boolean helpVisible, playLastTen, unusedFlagL, audioPlaying, savedChanged, recordedChanged, addSoundPending, unusedFlagW, restoreAvailable;
    /**
     * movieId keys every database query, preference name and sound file name; playIndex is the
     * next frame that moviePlayTask will show.
     */
    int movieId, playIndex;
    /**
     * Next frame for picturePlayTask; gallery selection, the record preview and stopRecording set
     * it back to lastSelected.
     */
    int playPicIndex = 0;
    /**
     * Single progress dialog shown while ffmpeg runs; runFfmpeg's finish callback and
     * ThumbnailAdapter.clearSelection both dismiss it.
     */
    ProgressDialog progressDialog = null;
    MovieDatabase database = new MovieDatabase(this);
    /**
     * The movie's clips in gallery order; after reloadClips each clip's stored number equals its
     * index here. The adapter reads this list directly, so any change needs an adapter refresh
     * before it shows.
     */
    ArrayList<ClipItem> clips;
    /**
     * One sound row per clip position, with startTick as the position and the label "empty" for a
     * silent clip; most code indexes it by position, so it must be reread from the database after
     * ticks change.
     */
    ArrayList<AudioItem> audioTracks = new ArrayList<>();
    /**
     * Indexes into audioTracks of the tracks that have sound. rebuildAudioIndexes fills it, and a
     * non-empty list makes playback build and play the mixed sound.
     */
    List<Integer> audioIndexes = new ArrayList<>();
    private FirebaseAnalytics analytics;
    private MediaRecorder recorder = null;
    MovieEditorActivity.ThumbnailAdapter adapter;
    /**
     * Created in onCreate on the UI thread, so the three Runnables posted to it run there and can
     * update views directly.
     */
    private Handler handler;
    /**
     * editTrackIndex is the audioTracks index of the track open in the edit dialog; the dialog's
     * delete handler uses it to remove that entry.
     */
    private int playbackPosition = 0, editTrackIndex = 0;

    /**
     * saving is kept across recreation in the instance state; needsSave tells the edit dialog's
     * dismiss listener to store the slider values.
     */
    boolean saving = false, needsSave = false;
    /**
     * Click sound for play and record, created in onStart and released in onStop.
     */
    MediaPlayer playStopPlayer = null;
    /**
     * playbackPlayer plays the mixed sound_temp.mp4 during playback, editPlayer plays the fresh
     * recording in the record panel, and audioPlayer plays the sound in the edit dialog.
     */
    private MediaPlayer playbackPlayer = null, recordingPlayer = null, editPlayer = null, audioPlayer = null;
    /**
     * captureMode is the action mode handed to the camera; recordPath and recordName are set by
     * createRecordFile and name the file of the latest recording.
     */
    String captureMode = ActionModes.DEFAULT_MODE, recordPath = "", recordName = "";
    /**
     * True while the record panel's preview of the recording plays.
     */
    boolean previewPlaying = false;
    private int mode = MODE_FINISH;
    /**
     * Encode in progress; onStop cancels and drops it, and onEncodeFinished clears it.
     */
    VideoEncoderTask encodeTask = null;
    /**
     * Snapshots of the tracks and clips read from the database when a cut or paste starts. They
     * are indexed by the positions the clips had then, which is how cancel and paste find cut
     * clips after those clips have left the clips list.
     */
    ArrayList<AudioItem> clipboardTracks = new ArrayList<>();
    ArrayList<ClipItem> clipboardClips = new ArrayList<>();

    /**
     * Frame loop behind the play button: each run shows clip playIndex in the preview and posts
     * itself again after frameDelayMs. It also has a countdown branch that starts a microphone
     * recording when recordCountdown is set.
     */
    private Runnable moviePlayTask = new Runnable() {
        @Override
        public void run() {
            // Countdown branch: at 0 the flag is cleared and a recorder starts, so the next run
            // falls into the frame branch; before 0 it shows the seconds left and runs again one
            // second later.
            if (recordCountdown) {
                if (countdownTicks == 0) {
                    recordCountdown = false;
                    // Any recorder left from before is stopped and released first, so only one
                    // recorder holds the microphone.
                    if (recorder != null) {
                        recorder.stop();
                        recorder.release();
                        recorder = null;
                    }

                    // The audio source has to be set before the output format, and the format
                    // before the encoder and before prepare. This records mono microphone sound at
                    // 44.1 kHz and 96 kbit/s as AAC in an ADTS stream, into the file that
                    // createRecordFile names.
                    recorder = new MediaRecorder();
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setAudioSamplingRate(44100);
                    recorder.setAudioEncodingBitRate(96000);
                    recorder.setAudioChannels(1);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    recorder.setOutputFile(createRecordFile());
                    try {
                        recorder.prepare();
                        recorder.start();
                        recordStatusText.setText(getResources()
                                .getString(R.string.recording));
                        // Returning here skips the countdown display below; from now on the loop
                        // runs at frame speed.
                        handler.postDelayed(this, frameDelayMs);
                        return;
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The seconds left replace %s in the recording_in text; the toggle shows the stop
                // label throughout the countdown.
                String counterText = getResources().getString(R.string.recording_in).replace("%s", "" + countdownTicks);
                recordToggleText.setText(R.string.button_stop);
                recordStatusText.setText(counterText);
                countdownTicks--;
                handler.postDelayed(this, 1000);
            } else {
                // Frame branch: the full-size image of clip playIndex is decoded and shown.
                String imagePath = clips.get(playIndex).path;
                Bitmap smallerBitmap = BitmapFactory.decodeFile(imagePath);
                previewImage.setImageBitmap(smallerBitmap);
                Log.e("TIME IT - runnable", imagePath + " speed at " + frameDelayMs);
                // At the first frame, when any track has sound, the mixed sound_temp.mp4 is
                // started again so the sound lines up with the start of the loop; playRecording
                // replaces any player that is still running.
                rebuildAudioIndexes();
                if (playIndex == 0 && audioIndexes.size() > 0) {
                    String pathPreview = Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/sound_temp.mp4";
                    playRecording(pathPreview);
                    Log.e("TIMER TICK - r pconvr", "play at" + playIndex);
                }
                // Past the last clip the loop wraps, and the playback position resets.
                playIndex++;
                if (playIndex >= clipCount()) {
                    playbackPosition = 0;
                    // With playLastTen and more than ten clips, the loop restarts ten from the
                    // end, so 25 clips loop over positions 15 to 24 and the sound players keep
                    // running. Otherwise it restarts at 0 and both players stop.
                    if (clipCount() > 10 && playLastTen == true) {
                        playIndex = clipCount() - 10;
                    } else {
                        playIndex = 0;
                        stopEditPlayer();
                        stopAudioPlayer();
                    }
                    // Playback ends here when looping is off or a recording is running
                    // (recorderRunning stays true from recorder start until stopRecording). The
                    // gallery and controls come back, and clips that already have sound keep
                    // record and add dimmed.
                    if (!playLooping || recorderRunning == true) {
                        playing = false;
                        handler.removeCallbacks(moviePlayTask);
                        playButton.setSelected(false);
                        galleryLayout.setVisibility(View.VISIBLE);
                        guideImage.setVisibility(View.VISIBLE);
                        setControlsEnabled(true);
                        captureButton.setAlpha(1.0f);
                        captureButton.setClickable(true);
                        if (selectedHasSound) {
                            recordButton.setAlpha(0.4f);
                            addButton.setAlpha(0.4f);
                        }
                        stopEditPlayer();
                        stopAudioPlayer();
                        return;
                    }
                }

                Log.e("TIMER TICK - runnable", playIndex + " at " + frameDelayMs);

                // Next frame after frameDelayMs; at 5 fps that is 200 ms, so ten clips take two
                // seconds.
                handler.postDelayed(this, frameDelayMs);
            }
        }
    };
    /**
     * Elapsed recording time shown in the status line; startRecording zeroes these and
     * recordTimerTask adds one second per tick.
     */
    int recordSeconds = 0, recordMinutes = 0, recordHours = 0;
    /**
     * Frame stepper used while recording and during the record panel's preview: it shows clip
     * playPicIndex and posts itself again after a fixed 1000 ms, so one clip is shown per second
     * whatever the frame rate.
     */
    private Runnable picturePlayTask = new Runnable() {
        @Override
        public void run() {
            Log.e("selectedIndex", "" + playPicIndex);
            String imagePath = clips.get(playPicIndex).path;
            Bitmap smallerBitmap = BitmapFactory.decodeFile(imagePath);
            previewImage.setImageBitmap(smallerBitmap);
            Log.e("TIME IT", imagePath + " speed at " + frameDelayMs);
            playPicIndex++;

            // At the end it wraps the same way as moviePlayTask, stopping the playback player when
            // it goes back to 0. It stops for good when looping is off or a recording is running,
            // so a recording walks through the clips once.
            if (playPicIndex >= clipCount()) {
                if (clipCount() > 10 && playLastTen == true) {
                    playPicIndex = clipCount() - 10;
                } else {
                    playPicIndex = 0;
                    stopPlaybackPlayer();
                }
                if (!playLooping || recorderRunning == true) {
                    handler.removeCallbacks(picturePlayTask);
                    return;
                }
            }
            Log.e("TIMER TICK - r playpic", playIndex + " at " + frameDelayMs);
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * Drives recording from the record panel: first a countdown of countdownTicks seconds, then
     * the elapsed-time clock. startRecording runs it at once with 3, so the display shows 3, 2 and
     * 1 a second apart, and the recorder starts on the fourth run, three seconds after the tap.
     */
    private Runnable recordTimerTask = new Runnable() {
        @Override
        public void run() {
            if (recordCountdown) {
                if (countdownTicks == 0) {
                    recordCountdown = false;
                    // MediaRecorder.stop throws a RuntimeException when nothing usable was
                    // recorded; in that case the file at recordPath is deleted. The recorder is
                    // released either way.
                    if (recorder != null) {
                        try {
                            recorder.stop();
                        } catch (RuntimeException stopException) {
                            File file = new File(recordPath);
                            if (file.exists())
                                file.delete();
                        } finally {
                            recorder.release();
                            recorder = null;
                        }
                    }

                    // Same recorder setup as in moviePlayTask: mono 44.1 kHz AAC in an ADTS stream
                    // at 96 kbit/s, written to a newly named file.
                    recorder = new MediaRecorder();
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setAudioSamplingRate(44100);
                    recorder.setAudioEncodingBitRate(96000);
                    recorder.setAudioChannels(1);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    recorder.setOutputFile(createRecordFile());
                    try {
                        recorder.prepare();
                        // Once recording, the status shows (00:00), picturePlayTask starts
                        // stepping through the clips alongside the sound, and this task is posted
                        // as the clock. recorderRunning is set last so the stop and reset paths
                        // know a recorder is live.
                        recorder.start();
                        String counterText = getResources()
                                .getString(R.string.recording);
                        counterText = counterText + " " + "(00:00)";
                        recordStatusText.setText(counterText);
                        recordToggleText.setText(R.string.button_stop);
                        picturePlayTask.run();
                        handler.postDelayed(this, 1000);
                        recorderRunning = true;
                        return;
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A recorder that can't start ends the countdown.
                    recorder.release();
                    recorder = null;
                    // recorderRunning is still false here, so resetRecording only removes the
                    // tasks and restores the ready text and the toggle.
                    resetRecording();
                    return;
                }
                // Countdown display: the seconds left replace %s in recording_in, then the count
                // drops by one; the post at the end brings the next tick one second later.
                String counterText = getResources().getString(R.string.recording_in);
                recordToggleText.setText(R.string.button_stop);
                counterText = counterText.replace("%s", "" + countdownTicks);
                recordStatusText.setText(counterText);
                countdownTicks--;

            } else {
                // Clock branch: one second per run, carried into minutes at 60 and into hours at
                // 60 minutes, so 59 seconds plus one tick becomes 1 minute 0 seconds.
                recordSeconds += 1;

                if (recordSeconds == 60) {
                    recordMinutes += 1;
                    recordSeconds = 0;
                }

                if (recordMinutes == 60) {
                    recordHours += 1;
                    recordMinutes = 0;
                }

                String recordingText = getResources()
                        .getString(R.string.recording);
                // Hours appear only when above 0 and are not padded; minutes and seconds are
                // padded to two digits. So 1 hour 2 minutes 5 seconds shows (1:02:05), and 75
                // seconds shows (01:15).
                recordingText = recordingText + " "
                        + "(" + (recordHours > 0 ? (recordHours + ":") : "")
                        + ((recordMinutes > 9 ? "" : "0") + String.valueOf(recordMinutes)) + ":"
                        + ((recordSeconds > 9 ? "" : "0") + String.valueOf(recordSeconds)) + ")";
                recordingText = recordingText + " ";
                recordStatusText.setText(recordingText);
            }
            // Both the countdown branch and the clock branch continue here, one tick per second,
            // until a stop path removes the task.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Wraps the base context with CalligraphyContextWrapper so the Calligraphy library can apply
     * its fonts to the views this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
    }

    /**
     * Ignored during playback. A clip that already has a sound gets a confirmation instead of the
     * sound picker. Otherwise the picker opens with the movie id and selected position, and this
     * activity finishes, so the editor is rebuilt from intent extras if it is opened again.
     */
    public void buttonAddSoundsDidClick(View v) {
        if (playing) return;
        if (selectedHasSound) {
            // savedChanged makes the back button ask before leaving.
            savedChanged = true;
            addSoundPending = true;
            showAudioConfirm(getResources().getString(R.string.notify_add_audio));
            return;
        }
        savedChanged = true;
        Intent intent = new Intent(MovieEditorActivity.this, SoundSelectTabActivityFragment.class);
        intent.putExtra("movie_id", movieId);
        intent.putExtra("selected_index", selectedIndex);
        startActivity(intent);
        finish();
    }

    /**
     * Stops the frame loop and the recording player, drops a pending copy's clipboard, and clears
     * the marks, the selection and the copy state. It leaves directly only when no sound was added
     * or recorded; otherwise the saving dialog's OK finishes the activity.
     */
    public void buttonBackDidClick(View v) {
        handler.removeCallbacks(moviePlayTask);
        stopEditPlayer();
        recorderRunning = false;
        if (copying == true) {
            clipboardClips.clear();
        }
        adapter.clearMarks();
        adapter.clearSelection();
        selecting = false;
        copying = false;
        copySourceIndex = NO_INDEX;
        if (savedChanged == false && recordedChanged == false) {
            finish();
        } else {
            showSavingDialog(getResources().getString(R.string.noti_saved_movie));
        }
    }

    /**
     * Each tap flips helpVisible, and the help layout and the help button are shown opposite each
     * other.
     */
    public void buttonHelpDidClicked(View v) {
        helpVisible = !helpVisible;

        if (helpVisible) {
            helpLayout.setVisibility(View.VISIBLE);
            helpButton.setVisibility(View.INVISIBLE);

        } else {
            helpLayout.setVisibility(View.INVISIBLE);
            helpButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A single clip can't be played. Stopping resets to the first clip and restores the controls.
     * When playback starts outside a recording and a track has sound, SoundEncoderTask first
     * builds the mixed sound and onResult starts the frame loop. Otherwise the loop starts
     * here, and run() shows the first frame synchronously.
     */
    public void buttonPlayDidClick(View v) {
        if (clipCount() == 1) return;
        // The click sound plays for both starting and stopping.
        playStopPlayer.start();
        if (playing) {
            playing = false;
            // Stopping rewinds to the first clip and stops the mixed sound and the recording
            // player.
            playIndex = 0;

            handler.removeCallbacks(moviePlayTask);
            playButton.setSelected(false);
            galleryLayout.setVisibility(View.VISIBLE);
            guideImage.setVisibility(View.VISIBLE);
            captureButton.setClickable(true);
            captureButton.setAlpha(1.0f);
            stopPlaybackPlayer();
            stopEditPlayer();
            setControlsEnabled(true);
            // setControlsEnabled brings every button back to full opacity, so record and add are
            // dimmed again when the selected clip already has a sound.
            if (selectedHasSound) {
                recordButton.setAlpha(0.4f);
                addButton.setAlpha(0.4f);
            }
        } else {
            // Start point: with playLastTen and more than ten clips it starts ten from the end, so
            // 14 clips start at position 4; otherwise it starts at position 0.
            playbackPosition = 0;
            playing = true;

            if (clipCount() > 10 && playLastTen == true) {
                playIndex = clipCount() - 10;
            } else {
                playIndex = 0;
            }
            if (recorderRunning == false) {
                rebuildAudioIndexes();
                if (audioIndexes.size() > 0) {
                    Log.d("audio", "two sounds go here");
                    new SoundEncoderTask(this, this, clips, audioTracks, frameRate, movieId).execute(new String[0]);
                } else {
                    Log.d("audio", "one sound goes here");
                    moviePlayTask.run();
                }
            } else {
                moviePlayTask.run();
            }
            // During playback the camera button is locked and faded, the gallery and guide are
            // hidden, and setButtonsDimmed leaves play as the only active top button besides
            // camera.
            captureButton.setClickable(false);
            captureButton.setAlpha(0.4f);
            playButton.setSelected(true);
            galleryLayout.setVisibility(View.GONE);
            guideImage.setVisibility(View.GONE);
            setButtonsDimmed(playButton);
        }
    }

    public void buttonRecordDidClick(View v) {
        // A clip with sound gets the confirmation instead; recordedChanged marks the attempt, so
        // the confirmation's OK can clear selectedHasSound when a sound was also being added.
        if (selectedHasSound) {
            recordedChanged = true;
            showAudioConfirm(getResources().getString(R.string.notify_add_audio));
            return;
        }
        // Otherwise the gallery gives way to the record panel, and setButtonsDimmed(recordButton)
        // also disables the panel's play and accept until a recording stops.
        galleryLayout.setVisibility(View.INVISIBLE);
        soundRecordLayout.setVisibility(View.VISIBLE);
        guideImage.setVisibility(View.INVISIBLE);
        setButtonsDimmed(recordButton);
        recordStatusText.setText(R.string.ready_to_record);
    }

    public void buttonSettingsDidClick(View v) {
        if (playing) return;
        showSettingsDialog();
    }

    /**
     * Ignored during playback; otherwise it only reports through AppState that sharing is
     * unavailable.
     */
    public void buttonShareDidClick(View v) {
        if (playing) return;
        AppState.getInstance().showUnavailable(context, "Button");
    }

    /**
     * Resets and drops recordingPlayer; the record panel's preview player, editPlayer, is handled
     * by stopRecordingPlayer instead.
     */
    void stopEditPlayer() {
        if (recordingPlayer != null) {
            recordingPlayer.reset();
            recordingPlayer = null;
        }
    }

    /**
     * Stops and frees the edit dialog's player; with no player it does nothing, so callers call it
     * unconditionally.
     */
    void stopAudioPlayer() {
        if (audioPlayer != null) {
            audioPlayer.reset();
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == playbackSlot) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    data.getData();
                }
            }
        }
    }

    /**
     * System back goes through the back button's path, so unsaved sound changes still prompt
     * before the screen is left.
     */
    @Override
    public void onBackPressed() {
        buttonBackDidClick(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Up to ten effect streams on the music stream. The saved sound is played by
        // onEncodeFinished, while the play and record clicks go through playStopPlayer instead.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        playStopSoundId = soundPool.load(getBaseContext(), R.raw.play_stop, 1);
        mediaSavedSoundId = soundPool.load(getBaseContext(), R.raw.media_saved, 1);

        // Set layout and private variables
        setContentView(R.layout.activity_movieeditor);
        context = this;
        analytics = FirebaseAnalytics.getInstance(context);

        // Not cancelable, so the user has to wait for the ffmpeg command; runFfmpeg's onFinish
        // dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Applying in progress...");
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);


        SharedPreferences prefs = getApplicationContext().getSharedPreferences("movie_edit", Context.MODE_PRIVATE);
        SharedPreferences prefsSaved = getApplicationContext().getSharedPreferences("audio_" + movieId, Context.MODE_PRIVATE);
        if (prefsSaved != null) {
            savedIndex = prefsSaved.getInt("index", 0);
        }

        // Loop setting saved by the settings dialog's dismiss listener; looping is off when no
        // setting has been saved.
        if (prefs != null) {
            playLooping = prefs.getBoolean("isPlayLooping", false);
        }

        Bundle extras = getIntent().getExtras();

        // Without extras clips stays null, and the adapter built below walks it, so this screen
        // expects to be opened with movie_id, selected_index and isThumbIconAvailable.
        if (extras != null) {
            movieId = extras.getInt("movie_id");
            selectedIndex = extras.getInt("selected_index");
            selectedHasSound = extras.getBoolean("isThumbIconAvailable");
            clips = database.getImages(movieId);
            audioTracks = database.getSoundsForMovie(movieId, 99);
            frameRate = database.getFrameRate(movieId);
            // Frames are spaced 1000 / frameRate ms with integer division, so 8 fps gives 125 ms;
            // a stored rate of 0 would throw ArithmeticException here.
            frameDelayMs = 1000 / frameRate;
        }

        handler = new Handler();

        // Initialize variables
        galleryLayout = (LinearLayout) findViewById(R.id.gallery_layout);
        guideImage = (ImageView) findViewById(R.id.image_guide_selected);
        playButton = (ImageButton) findViewById(R.id.button_play);
        settingsButton = (ImageButton) findViewById(R.id.button_settings);
        addButton = (ImageButton) findViewById(R.id.button_add);
        backButton = (ImageButton) findViewById(R.id.button_back);
        recordButton = (ImageButton) findViewById(R.id.button_voice_record);
        volumeText = (TextView) findViewById(R.id.volume);
        pitchText = (TextView) findViewById(R.id.pitch);
        previewImage = (ImageView) findViewById(R.id.preview_image);
        helpLayout = (RelativeLayout) findViewById(R.id.help_layout);
        helpButton = (ImageButton) findViewById(R.id.button_help);

        gallery = (Gallery) findViewById(R.id.gallery1);
        // ThumbnailAdapter's constructor walks clips and audioTracks to set the sound flags, so
        // both lists must be loaded before it is created.
        gallery.setSpacing(1);
        adapter = new ThumbnailAdapter(this);
        gallery.setAdapter(adapter);
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // A tap looks for the track whose start tick is the tapped position. If one is found,
            // the tap selects that position and sets selectedHasSound when the track has sound; it
            // never clears the flag, which onItemSelected recomputes.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                if (clipCount() >= position) {
                    for (int i = 0; i < audioTracks.size(); i++) {
                        AudioItem item = audioTracks.get(i);
                        if (item.startTick == position) {
                            selectedIndex = position;
                            if (!item.label.equals("empty")) {
                                selectedHasSound = true;
                            }
                            break;
                        }
                    }
                    Log.e("MOVIE EDITOR", " >>>>> selected index = " + position);
                }
            }
        });
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Runs whenever the centred thumbnail changes: it shows that clip in the preview,
            // marks it in select mode, recomputes selectedHasSound and sets the record and add
            // buttons to match.
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                try {
                    if (clipCount() >= position) {
                        String path = clips.get(position).path;
                        // In select mode every clip scrolled past gets marked, and an empty
                        // selection ends select mode.
                        if (selecting == true) {
                            adapter.markSelected(position);
                        }
                        if (adapter.getSelectionCount() == 0) {
                            selecting = false;
                        }

                        Bitmap smallerBitmap = BitmapFactory.decodeFile(path);
                        previewImage.setImageBitmap(smallerBitmap);
                    }
                } catch (OutOfMemoryError e) {
                    return;
                }

                if (clipCount() >= position) {

                    // The flag is set false for each track before the match, then set from the
                    // matching track's label, and the loop stops there; with no match it ends
                    // false. With ticks 0, 1 and 2 and position 1, tick 0 sets false and the label
                    // at tick 1 decides.
                    for (int i = 0; i < audioTracks.size(); i++) {
                        AudioItem item = audioTracks.get(i);
                        if (item.startTick == position) {
                            selectedIndex = position;
                            if (item.label.equals("empty")) {
                                selectedHasSound = false;
                            } else {
                                selectedHasSound = true;
                            }
                            break;
                        } else {
                            selectedHasSound = false;
                        }
                    }
                }

                if (selectedHasSound) {
                    recordButton.setAlpha(0.4f);
                    addButton.setAlpha(0.4f);
                    recordButton.setClickable(false);
                    addButton.setClickable(false);

                } else {
                    recordButton.setAlpha(1f);
                    addButton.setAlpha(1f);
                    recordButton.setClickable(true);
                    addButton.setClickable(true);
                }
                // The record preview and picturePlayTask start from the clip last shown here.
                selectedIndex = position;
                lastSelected = position;
                playPicIndex = lastSelected;

            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Restores the position passed in the intent.
        gallery.setSelection(selectedIndex, true);


        captureButton = (ImageButton) findViewById(R.id.btn_capture);

        // openCamera starts the camera screen and finishes this activity.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera(captureMode);
            }
        });
        moveLayout = (RelativeLayout) findViewById(R.id.move_layout);
        // The Move overlay is inflated once, added to moveLayout and kept hidden until the manage
        // dialog's Move option shows it. Its arrows move the clip one step at a time, and tapping
        // its background ends the move.
        View moveView = getLayoutInflater().inflate(R.layout.movieeditor_moveimage_view, null);

        RelativeLayout relativeBackground = (RelativeLayout) moveView.findViewById(R.id.move_layout_background);
        relativeBackground.setClickable(true);
        relativeBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveLayout.setVisibility(View.INVISIBLE);
                // Per-clip audio working files are named by clip position, so the moved clip's files
                // go to its new position and those of the clips it passed shift one toward its old
                // one. Example: moving clip 3 to 5 puts input_<m>_audio_3.aac at 5, and 4 and 5 at
                // 3 and 4.
                moveSoundFiles(moveSourceIndex, -1);
                // The moved clip's files were parked at -1 first, so the shifting cannot overwrite
                // them, and only one loop runs, chosen by direction. From 5 to 2, the second loop
                // moves 4 to 5, 3 to 4 and 2 to 3, and then the parked files land at 2.
                for (int i = moveSourceIndex; i < selectedIndex; i++) moveSoundFiles(i + 1, i);
                for (int i = moveSourceIndex; i > selectedIndex; i--) moveSoundFiles(i - 1, i);
                moveSoundFiles(-1, selectedIndex);
                // The arrow handlers swapped start ticks in the database, so the tracks are reread
                // before the adapter recomputes its sound icons.
                moveSourceIndex = 0;
                audioTracks = database.getSoundsForMovie(movieId, 99);
                adapter.refresh();

            }
        });
        selectedImage = (ImageView) moveView.findViewById(R.id.image_selected);
        selectedImageCopy = (ImageView) moveView.findViewById(R.id.image_selected_copy);
        leftButton = (ImageButton) moveView.findViewById(R.id.button_left);
        // The left arrow starts hidden only when the position is below 0.
        if (selectedIndex < 0) {
            leftButton.setVisibility(View.INVISIBLE);
        }
        // Left arrow: the selected clip swaps places with its left neighbour, in the list and in
        // the stored numbers. When a sound row exists at the new position, the two start ticks are
        // swapped as well, along with the per-position volume and pitch settings.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At position 0 the decrement is undone and nothing moves.
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex++;
                } else {
                    Log.e("MOVIE EDITOR", " >>>>> move left index " + selectedIndex);
                    // Trace from 3: selectedIndex becomes 2, the clip at 3 takes number 2 and
                    // moves to index 2, and the neighbour now at 3 takes the moved clip's old
                    // number 3.
                    ClipItem leftItem = clips.get(selectedIndex + 1);
                    int beforeNumber = leftItem.number;
                    leftItem.number = selectedIndex;
                    database.updateImageNumber(leftItem.id, selectedIndex);
                    clips.remove(selectedIndex + 1);
                    clips.add(selectedIndex, leftItem);
                    adapter.refresh();
                    gallery.setSelection(selectedIndex, true);

                    ClipItem rightItem = clips.get(selectedIndex + 1);
                    rightItem.number = beforeNumber;
                    database.updateImageNumber(rightItem.id, beforeNumber);

                    // Both row ids are looked up before either tick is written, so the second
                    // lookup is not affected by the first update. The neighbour's track at the new
                    // position goes to selectedIndex + 1, and the moved clip's track comes to
                    // selectedIndex.
                    int audioID = database.findSoundId(movieId, selectedIndex);
                    if (audioID >= 0) {
                        Log.e("MOVIE EDITOR", " >>>>> move left decrease 1");
                        int oldIndex = selectedIndex;
                        int newIndex = selectedIndex + 1;
                        int id1 = database.findSoundIdByStartTick(movieId, selectedIndex);
                        int id2 = database.findSoundIdByStartTick(movieId, selectedIndex + 1);
                        database.updateSoundStartTick(movieId, id1, newIndex);
                        database.updateSoundStartTick(movieId, id2, oldIndex);
                        audioTracks = database.getSoundsForMovie(movieId, 99);
                        adapter.refresh();

                        // The moved clip's volume and pitch, loaded into the hidden texts when
                        // Move opened, go to its new position, and the neighbour's position is
                        // reset to 50 and 50; an empty text counts as 50.
                        SharedPreferences.Editor index_old = getApplicationContext().getSharedPreferences("audio_" + movieId + "_" + (selectedIndex), Context.MODE_PRIVATE).edit();
                        index_old.putInt("edit_volume", volumeText.getText().toString().equals("") ? 50 : Integer.valueOf(volumeText.getText().toString()));
                        index_old.putInt("edit_pitch", pitchText.getText().toString().equals("") ? 50 : Integer.valueOf(pitchText.getText().toString()));
                        index_old.putInt("index", selectedIndex);
                        index_old.apply();
                        SharedPreferences.Editor index_new = getApplicationContext().getSharedPreferences("audio_" + movieId + "_" + (selectedIndex + 1), Context.MODE_PRIVATE).edit();
                        index_new.putInt("edit_volume", 50);
                        index_new.putInt("edit_pitch", 50);
                        index_new.putInt("index", selectedIndex + 1);
                        index_new.apply();
                        Log.e("edit", volumeText.getText().toString() + " " + pitchText.getText().toString());
                        return;
                    }
                }
                if (selectedIndex < 0) {
                    leftButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Right arrow, the mirror of the left one. From 2, selectedIndex becomes 3, the clip at 2
        // takes number 3 and moves to index 3, and the neighbour now at 2 takes number 2; at the
        // last clip the increment is undone.
        rightButton = (ImageButton) moveView.findViewById(R.id.button_right);
        // The right arrow starts hidden only when the position equals the clip count.
        if (selectedIndex == clipCount()) {
            rightButton.setVisibility(View.INVISIBLE);
        }
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedIndex++;
                if (selectedIndex == clips.size()) {
                    selectedIndex--;
                } else {
                    Log.e("MOVIE EDITOR", " >>>>> move right index " + selectedIndex);
                    ClipItem rightItem = clips.get(selectedIndex - 1);
                    int beforeNumber = rightItem.number;
                    rightItem.number = selectedIndex;
                    database.updateImageNumber(rightItem.id, selectedIndex);
                    clips.remove(selectedIndex - 1);
                    clips.add(selectedIndex, rightItem);
                    adapter.refresh();
                    gallery.setSelection(selectedIndex, true);

                    ClipItem leftItem = clips.get(selectedIndex - 1);
                    leftItem.number = beforeNumber;
                    database.updateImageNumber(leftItem.id, beforeNumber);

                    // Same tick swap as the left arrow: the neighbour's track at selectedIndex
                    // goes to selectedIndex - 1 and the moved clip's track comes to selectedIndex,
                    // with both ids read before either write.
                    int audioID = database.findSoundId(movieId, selectedIndex);
                    if (audioID >= 0) {
                        Log.e("MOVIE EDITOR", " >>>>> move right increase 1");
                        int oldIndex = selectedIndex;
                        int newIndex = selectedIndex - 1;
                        int id1 = database.findSoundIdByStartTick(movieId, selectedIndex);
                        int id2 = database.findSoundIdByStartTick(movieId, selectedIndex - 1);
                        database.updateSoundStartTick(movieId, id1, newIndex);
                        database.updateSoundStartTick(movieId, id2, oldIndex);

                        audioTracks = database.getSoundsForMovie(movieId, 99);
                        adapter.refresh();

                        // Settings follow the clip: the old position gets 50 and 50, and the new
                        // position gets the values from the hidden texts.
                        SharedPreferences.Editor index_old = getApplicationContext().getSharedPreferences("audio_" + movieId + "_" + (selectedIndex - 1), Context.MODE_PRIVATE).edit();
                        index_old.putInt("edit_volume", 50);
                        index_old.putInt("edit_pitch", 50);
                        index_old.putInt("index", selectedIndex - 1);
                        index_old.apply();
                        SharedPreferences.Editor index_new = getApplicationContext().getSharedPreferences("audio_" + movieId + "_" + selectedIndex, Context.MODE_PRIVATE).edit();
                        index_new.putInt("edit_volume", volumeText.getText().toString().equals("") ? 50 : Integer.valueOf(volumeText.getText().toString()));
                        index_new.putInt("edit_pitch", pitchText.getText().toString().equals("") ? 50 : Integer.valueOf(pitchText.getText().toString()));
                        index_new.putInt("index", selectedIndex);
                        index_new.apply();
                        Log.e("edit", volumeText.getText().toString() + " " + pitchText.getText().toString());
                        return;
                    }
                }
                if (selectedIndex == clipCount()) {
                    rightButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        moveLayout.addView(moveView);
        moveLayout.setVisibility(View.INVISIBLE);

        soundRecordLayout = (RelativeLayout) findViewById(R.id.sound_record_layout);

        // Record panel, inflated once into soundRecordLayout and shown by the record button.
        View captureView = getLayoutInflater().inflate(R.layout.movieeditor_captureaudio_view, null);

        recordCancelText = (TextView) captureView.findViewById(R.id.record_cancel);
        // Cancel restores the top buttons and the gallery; resetRecording then ends any countdown
        // or running recording and deletes a recording in progress.
        recordCancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setControlsEnabled(true);
                showGalleryControls();
                resetRecording();
            }
        });
        recordToggleText = (TextView) captureView.findViewById(R.id.record);
        // The toggle's label decides the action. While it shows the record label, a tap starts a
        // recording, first asking for the microphone permission when it is not granted;
        // onRequestPermissionsResult starts the recording on a grant. While it shows stop, a tap
        // cancels a running countdown or stops the recording.
        recordToggleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recordToggleText.getText().toString().equals(getString(R.string.button_record_s))) {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_PERMISSION_REQ_CODE);
                    } else {
                        startRecording();
                    }
                } else {
                    if (recordCountdown) {
                        resetRecording();
                        recordCountdown = false;
                        soundRecordLayout.setVisibility(View.VISIBLE);
                    } else {
                        recordToggleText.setText(R.string.button_record_s);
                        stopRecording();
                    }
                }
            }
        });
        playRecordText = (TextView) captureView.findViewById(R.id.play);
        // Play previews the last recording while the clips step once a second from lastSelected,
        // and a second tap stops both. Record and cancel are locked while it plays.
        playRecordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a recorder is running, the play text stops taking taps.
                if (recorderRunning) playRecordText.setClickable(false);
                playPicIndex = lastSelected;
                if (previewPlaying) {
                    stopRecordingPlayer();
                    handler.removeCallbacks(picturePlayTask);
                    handler.removeCallbacks(moviePlayTask);
                    handler.removeCallbacks(recordTimerTask);
                    playRecordText.setText(R.string.button_play_s);
                    previewPlaying = false;
                    recordStatusText.setText(R.string.noti_isstopped);
                    recordToggleText.setClickable(true);
                    recordCancelText.setClickable(true);
                    recordCancelText.setAlpha(1f);
                    recordToggleText.setAlpha(1f);
                } else {
                    previewPlaying = true;
                    // Looping is switched off so picturePlayTask stops after the last clip; this
                    // changes the shared setting, which the settings dialog saves the next time it
                    // closes.
                    playLooping = false;
                    recordStatusText.setText(R.string.noti_isplaying);
                    recordToggleText.setClickable(false);
                    recordCancelText.setClickable(false);
                    recordCancelText.setAlpha(0.4f);
                    recordToggleText.setAlpha(0.4f);
                    playEditedAudio();
                    picturePlayTask.run();
                    playRecordText.setText(R.string.button_stop);
                }
            }
        });
        acceptText = (TextView) captureView.findViewById(R.id.accept);
        // Accept stores the recording as the selected clip's sound, returns to the gallery, and
        // marks the clip and the movie as changed.
        acceptText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (recorderRunning) acceptText.setClickable(false);
                saveRecording();
                setControlsEnabled(true);
                showGalleryControls();
                selectedHasSound = true;
                recordedChanged = true;
                savedChanged = true;
            }
        });
        // Play and accept stay unclickable until stopRecording enables them after a recording.
        acceptText.setClickable(false);
        playRecordText.setClickable(false);
        recordStatusText = (TextView) captureView.findViewById(R.id.title);
        recordStatusText.setText(R.string.ready_to_record);

        topButtonLayout = (LinearLayout) findViewById(R.id.top_button_control);

        soundRecordLayout.addView(captureView);
        soundRecordLayout.setVisibility(View.INVISIBLE);

        guideImage.setClickable(true);
        // Returning true consumes the long press, so it does not also count as a click and open
        // the manage dialog.
        guideImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // A tap on the guide opens the manage dialog for the selected clip.
        guideImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showManageDialog();
            }
        });


    }

    /**
     * All three tasks are removed, the players are stopped and the recorder is released, so none
     * of them outlives the screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(moviePlayTask);
        handler.removeCallbacks(recordTimerTask);
        handler.removeCallbacks(picturePlayTask);
        stopPlaybackPlayer();
        stopEditPlayer();
        stopAudioPlayer();
        stopRecordingPlayer();
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Only the microphone request is handled: a grant starts the recording, and a denial or an
     * empty result shows an error.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RECORD_AUDIO_PERMISSION_REQ_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRecording();
                } else {
                    showNotification(getResources().getString(R.string.error_record_nopermission));
                }
                break;
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        saving = savedInstanceState.getBoolean("isSaving");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The saving flag survives recreation under the key isSaving.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isSaving", saving);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop releases this player, so each start creates a new one.
        playStopPlayer = MediaPlayer.create(getBaseContext(), R.raw.play_stop);
        // When there are fewer tracks than clips, placeholders are added and the tracks re-read;
        // otherwise ticks and clip numbers are renumbered.
        if (audioTracks.isEmpty() || audioTracks.size() < clips.size()) {
            addEmptyClips();
            audioTracks = database.getSoundsForMovie(movieId, 99);
        } else {
            reloadClips();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStart creates the next one.
        if (playStopPlayer != null) {
            playStopPlayer.release();
        }
        // Leaving the screen stops playback, shows the gallery again, stops the sound players and
        // cancels any encode in progress.
        playing = false;
        handler.removeCallbacks(moviePlayTask);
        playButton.setSelected(false);
        galleryLayout.setVisibility(View.VISIBLE);
        guideImage.setVisibility(View.VISIBLE);
        stopPlaybackPlayer();
        stopEditPlayer();
        stopAudioPlayer();
        recorderRunning = false;
        if (encodeTask != null) {
            encodeTask.cancel(true);
            encodeTask = null;
        }
    }

    /**
     * Gallery adapter over the outer clips list: each cell shows the clip's thumbnail, a
     * second:frame counter, a sound icon and a selection highlight. It also keeps the list of
     * selected positions that delete, cut, paste and cancel walk through.
     */
    public class ThumbnailAdapter extends BaseAdapter {
        private Context context;
        private int selectionCount = 0;
        int refreshCount = 0;

        public ThumbnailAdapter(Context context) {
            this.context = context;
            resetSoundFlags();
        }

        private List<Integer> selection = new ArrayList<Integer>();

        /**
         * Marks one clip, adds its position to the ordered selection and redraws the gallery.
         */
        private void markSelected(int index) {
            clips.get(index).mark = ClipItem.SELECTED;
            addToSelection(index);
            notifyDataSetChanged();
        }

        /**
         * Clears every clip's sound flag, then sets it for each track with sound whose start tick
         * is a valid position; ticks outside 0 to size - 1 are ignored. With an empty track at 0
         * and a sound at 2 for three clips, only clip 2 shows the icon.
         */
        private void resetSoundFlags() {
            for (int i = 0; i < clips.size(); i++) {
                clips.get(i).soundFlag = ClipItem.NO_SOUND;
            }
            for (int i = 0; i < audioTracks.size(); i++) {
                AudioItem item = audioTracks.get(i);
                if (item.startTick >= 0 && item.startTick < clips.size()) {
                    if (!item.label.equals("empty")) {
                        clips.get(item.startTick).soundFlag = ClipItem.HAS_SOUND;
                    }
                }
            }
        }

        /**
         * Duplicates are ignored. A new index larger than the head goes to the front and any other
         * goes in before the first smaller one, so the selection runs from the largest index
         * marked down: marking 3, 5, 4 gives [5, 4, 3].
         */
        private void addToSelection(int index) {
            if (getSelectionCount() == 0) {
                selection.add(index);
                Log.e("list", ">>> from empty add new data = " + index + " size = " + getSelectionCount());
                return;
            }
            if (selection.contains(index)) {
                return;
            } else {
                if (selection.get(0) < index) {
                    int position = 0;
                    selection.add(position, index);
                    Log.e("list", ">>> add new data = " + index + " size = " + getSelectionCount());
                    return;
                } else {
                    // The scan from the end stops at the head at the latest, because the head is
                    // larger than index here (smaller and equal values were handled above). With
                    // [5, 3] and 4: position starts at 2, the 3 is smaller so position becomes 1,
                    // the 5 is not, so 4 goes in at 1.
                    int position = selection.size();
                    while (selection.get(position - 1) < index) position--;
                    selection.add(position, index);
                    Log.e("list", ">>> add new data = " + index + " size = " + getSelectionCount());
                }
            }
        }

        /**
         * Only the marks are cleared and the selection list stays, which is how a copy keeps its
         * selection after the marks are gone.
         */
        private void clearMarks() {

            for (int i = 0; i < clips.size(); i++) {
                ClipItem clip = clips.get(i);
                clip.mark = ClipItem.NORMAL;
            }
            notifyDataSetChanged();
        }

        private int getSelectionCount() {
            return selection.size();
        }

        /**
         * Empties the selection and also dismisses the shared progress dialog.
         */
        private void clearSelection() {
            selection.clear();
            notifyDataSetChanged();
            Log.e("list", ">>> empty list ");
            progressDialog.dismiss();
        }

        /**
         * Recomputes the sound icons from the current audioTracks and redraws; callers reassign
         * audioTracks first when ticks have changed.
         */
        public void refresh() {
            selectionCount = 0;
            resetSoundFlags();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return clips.size();
        }

        /**
         * Items are identified by position only.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Cells are recycled, and the holder keeps the child views found when the cell was
            // first inflated.
            ThumbnailHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(R.layout.gallery_thumbitem_cell, parent, false);

                holder = new ThumbnailHolder();
                holder.background = (ImageView) convertView.findViewById(R.id.image_bg);
                holder.thumbImage = (ImageView) convertView.findViewById(R.id.image_thumb);
                holder.counterText = (TextView) convertView.findViewById(R.id.counter);
                holder.soundIcon = (ImageView) convertView.findViewById(R.id.sound_indicator);
                convertView.setTag(holder);
            } else {
                holder = (ThumbnailHolder) convertView.getTag();

            }
            ClipItem item = clips.get(position);
            // Thumbnails sit next to the image with _thumb before the extension, so a/b/c.jpg is
            // shown from a/b/c_thumb.jpg.
            if (item.path.length() > 0) {
                Bitmap smallerBitmap = BitmapFactory.decodeFile(item.path.replace(".jpg", "_thumb.jpg"));
                holder.thumbImage.setImageBitmap(smallerBitmap);
            }

            // The counter reads second:frame, both counted from 1, with the frame padded to two
            // digits; at 5 fps position 7 gives 2:03 and position 0 gives 1:01.
            if (position < clips.size()) {
                int seconds = position / frameRate;
                int frame = position - (seconds * frameRate);
                String text = (seconds + 1) + ":" + ((frame + 1) < 10 ? "0" : "") + (frame + 1);
                holder.counterText.setText(text);
            } else {
                holder.counterText.setText("");
            }
            // The icon needs both a sound flag from resetSoundFlags and an image path.
            if (item.soundFlag == ClipItem.HAS_SOUND && !item.path.equals("")) {
                holder.soundIcon.setVisibility(View.VISIBLE);
            } else {
                holder.soundIcon.setVisibility(View.INVISIBLE);
            }
            if (item.mark == ClipItem.SELECTED && !item.path.equals("")) {
                holder.background.setVisibility(View.VISIBLE);
            } else {
                holder.background.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        public class ThumbnailHolder {
            ImageView background;
            ImageView thumbImage;
            ImageView soundIcon;
            TextView counterText;
        }
    }

    /**
     * Settings dialog with a loop switch and a frame rate slider. The loop setting is saved when
     * the dialog closes, and the frame rate is written to the database when the slider is
     * released.
     */
    private void showSettingsDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_movieeditor_settings);

        Switch loop = (Switch) dialog.findViewById(R.id.btn_switch_playasloop);
        loop.setChecked(playLooping);
        AppState.getInstance().tintSwitch(getApplicationContext(), loop, playLooping);
        // Only the in-memory flag and the switch tint change here.
        loop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                playLooping = isChecked;
                AppState.getInstance().tintSwitch(getApplicationContext(), loop, isChecked);

            }
        });

        frameRateText = (TextView) dialog.findViewById(R.id.frame_rate);
        frameRateText.setText(frameRate + "fps");


        SeekBar seek = (SeekBar) dialog.findViewById(R.id.seek1);
        // Slider progress is frameRate minus 1, so progress 0 means 1 fps and progress 11 gives 12
        // fps.
        seek.setProgress(frameRate - 1);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progressValue = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                progressValue = progress;
                frameRateText.setText((progressValue + 1) + "fps");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // On release the stored rate is replaced, the frame delay is recomputed (1000 / 12
            // gives 83 ms), and the gallery counters are redrawn for the new rate.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                frameRate = progressValue + 1;
                database.deleteFrameRates(movieId);
                database.insertFrameRate(movieId, frameRate);
                frameDelayMs = 1000 / frameRate;

                adapter.refresh();
            }
        });

        // commit writes the loop setting synchronously, and onCreate reads it back the next time
        // the editor opens.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("movie_edit", Context.MODE_PRIVATE).edit();
                editor.putBoolean("isPlayLooping", playLooping);
                editor.commit();
            }
        });

        dialog.show();
    }

    /**
     * Manage dialog for the selected clip. Which options appear, and which respond, depends on
     * whether there is a selection, whether a copy or cut is pending, whether the clip has sound,
     * and the clip count. Every option dismisses the dialog first.
     */
    private void showManageDialog() {
        // With the position one past the last clip and nothing to paste, there is nothing to
        // manage, so no dialog opens.
        if (selectedIndex == clips.size() && copySourceIndex == NO_INDEX) return;
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_movieeditor_manage_movie);

        LinearLayout deleteButton = (LinearLayout) dialog.findViewById(R.id.delete);
        LinearLayout cutButton = (LinearLayout) dialog.findViewById(R.id.cut);
        LinearLayout moveOptionButton = (LinearLayout) dialog.findViewById(R.id.move);
        LinearLayout copyButton = (LinearLayout) dialog.findViewById(R.id.copy);
        LinearLayout editSoundButton = (LinearLayout) dialog.findViewById(R.id.edit_sound);
        LinearLayout selectButton = (LinearLayout) dialog.findViewById(R.id.select);
        LinearLayout deselectButton = (LinearLayout) dialog.findViewById(R.id.deselect);
        LinearLayout pasteButton = (LinearLayout) dialog.findViewById(R.id.paste);
        LinearLayout cancelButton = (LinearLayout) dialog.findViewById(R.id.cancel);
        TextView pasteText = (TextView) pasteButton.findViewById(R.id.paste_text);
        TextView copyText = (TextView) copyButton.findViewById(R.id.copy_text);
        TextView cutText = (TextView) cutButton.findViewById(R.id.cut_text);


        // Edit sound is offered only for a clip with sound, and Move only when there is more than
        // one clip.
        if (!selectedHasSound) {
            editSoundButton.setVisibility(View.GONE);
        }
        if (clipCount() == 1) {
            moveOptionButton.setVisibility(View.GONE);
        } else {
            moveOptionButton.setClickable(true);
            moveOptionButton.setOnClickListener(new View.OnClickListener() {

                // Move shows the clip's thumbnail in the overlay, records where it starts, and
                // loads its volume and pitch into the hidden texts so the arrow handlers can carry
                // them to its new position.
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    ClipItem currentItem = clips.get(selectedIndex);
                    String image = currentItem.path.replace(".jpg", "_thumb.jpg");
                    Bitmap smallerBitmap = BitmapFactory.decodeFile(image);
                    selectedImage.setImageBitmap(smallerBitmap);
                    selectedImageCopy.setImageBitmap(smallerBitmap);
                    moveLayout.setVisibility(View.VISIBLE);
                    Log.e("MOVIE EDITOR", ">>>>> current image id = " + currentItem.id);
                    moveSourceIndex = selectedIndex;
                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("audio_" + movieId + "_" + selectedIndex, Context.MODE_PRIVATE);
                    if (prefs != null) {
                        volumeText.setText(String.valueOf(prefs.getInt("edit_volume", 50)));
                        pitchText.setText(String.valueOf(prefs.getInt("edit_pitch", 50)));

                    }
                    Log.e("MOVIE EDITOR", ">>>>> current selected index to move = " + moveTargetIndex);
                }
            });
        }
        editSoundButton.setClickable(true);
        editSoundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showEditAudioDialog();
            }
        });
        deleteButton.setClickable(true);
        // Delete is refused with an error when it would leave no clip: when all clips are selected
        // or only one clip is left.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if ((selecting == true && adapter.getSelectionCount() == clipCount()) ||
                        clipCount() == 1) {
                    showEditorError();
                    return;
                }
                deleteSelectedClips();
                adapter.clearMarks();
                adapter.clearSelection();
                selecting = false;
            }
        });
        selectButton.setClickable(true);
        // Select turns on select mode and marks the current clip; scrolling then marks more clips
        // through onItemSelected.
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                selecting = true;
                adapter.markSelected(selectedIndex);
            }
        });
        copyButton.setClickable(true);
        // Copy remembers the source position and removes the marks, but clearMarks keeps the
        // selection list, so a copy made after selecting pastes all the selected clips.
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                copySourceIndex = selectedIndex;
                copying = true;
                selecting = false;
                adapter.clearMarks();
                Log.d("onClick", "" + copySourceIndex);

            }
        });

        // With clips selected, Select and Move disappear and Cut and Deselect appear; Cancel stays
        // hidden unless a copy or cut is pending.
        if (adapter.getSelectionCount() > 0) {

            selectButton.setVisibility(View.GONE);
            moveOptionButton.setVisibility(View.GONE);
            cutButton.setVisibility(View.VISIBLE);
            deselectButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);

            deselectButton.setClickable(true);
            cutButton.setClickable(true);
            cancelButton.setClickable(true);

            cutText.setTextColor(getResources().getColor(R.color.gray));
            copyText.setTextColor(getResources().getColor(R.color.gray));
            // While a copy or cut is pending, delete, cut and copy stop responding and are shown
            // in silver, and Cancel replaces Deselect.
            if (copying == true) {
                deleteButton.setClickable(false);
                cutButton.setClickable(false);
                copyButton.setClickable(false);
                cutText.setTextColor(getResources().getColor(R.color.silver));
                copyText.setTextColor(getResources().getColor(R.color.silver));
                deselectButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
            }

            // Deselect drops the selection and any pending copy.
            deselectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    adapter.clearMarks();
                    adapter.clearSelection();
                    selecting = false;
                    copying = false;
                    copySourceIndex = NO_INDEX;
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    // The text colour of cut doubles as state. Silver means a copy or cut was
                    // pending when the dialog opened; after a cut, cancel must put the removed
                    // clips back into the list and database.
                    if (adapter.getSelectionCount() > 0 && cutting && cutText.getCurrentTextColor() == getResources().getColor(R.color.silver)) {
                        // Tracks are reread because the cut already lowered their ticks in the
                        // database.
                        audioTracks = database.getSoundsForMovie(movieId, 99);

                        if (adapter.getSelectionCount() > 1) {

                            Log.e("cancel", "select enabled cancel more than 1");
                            // The selection is in descending order; the clips go back from the
                            // lowest position up.
                            for (int i = 0; i < adapter.getSelectionCount(); i++) {
                                // Reading the descending selection from its end restores the
                                // lowest position first, so each later position is counted after
                                // the earlier clips are back. The clip object comes from the cut's
                                // snapshot, which is indexed by the old positions.
                                int index = adapter.selection.get(adapter.getSelectionCount() - 1 - i);
                                ClipItem item = clipboardClips.get(index);
                                // A position past the end of the list falls back to the loop count
                                // i.
                                clips.add(index <= clips.size() ? index : i, item);
                                for (int j = i + 1; j < clips.size(); j++) {
                                    ClipItem clip = clips.get(j);
                                    database.updateImageNumber(clip.id, j);
                                }

                                // For each restored clip, every track's start tick is raised by
                                // one in the database, and a track with sound at the restored
                                // position sets that clip's sound icon.
                                for (int j = 0; j < audioTracks.size(); j++) {
                                    AudioItem sound = audioTracks.get(j);
                                    if (sound.startTick == index) {
                                        if (!sound.label.equals("empty")) {
                                            clips.get(index).soundFlag = ClipItem.HAS_SOUND;
                                            adapter.refresh();
                                        }
                                    }
                                    database.updateSoundStartTick(movieId, sound.id, sound.startTick + 1);
                                }
                                audioTracks = database.getSoundsForMovie(movieId, 99);
                                adapter.refresh();
                                Log.e("cancel", ">>> index = " + index);
                            }
                        } else {
                            Log.e("cancel", "cancel 1");

                            // Single clip: the same restore for selection entry 0, with the sound
                            // icon set on the clip at selectedIndex.
                            int index = adapter.selection.get(0);
                            ClipItem item = clipboardClips.get(index);
                            clips.add(index, item);
                            for (int j = index + 1; j < clips.size(); j++) {
                                ClipItem clip = clips.get(j);
                                database.updateImageNumber(clip.id, j);
                            }

                            for (int j = 0; j < audioTracks.size(); j++) {
                                AudioItem sound = audioTracks.get(j);
                                if (sound.startTick == index) {
                                    if (!sound.label.equals("empty")) {
                                        clips.get(selectedIndex).soundFlag = ClipItem.HAS_SOUND;
                                        adapter.refresh();
                                    }
                                }
                                database.updateSoundStartTick(movieId, sound.id, sound.startTick + 1);
                            }
                            audioTracks = database.getSoundsForMovie(movieId, 99);
                            adapter.refresh();
                        }
                    }
                    // A copy only drops its snapshot. After a cut, the in-memory edits above are
                    // replaced by rereading clips from the database, where the cut image rows
                    // still exist because only a paste deletes them.
                    if (copying == true && clipboardClips.size() > 0) {
                        clipboardClips.clear();
                    }
                    adapter.clearMarks();
                    adapter.clearSelection();
                    pasteText.setTextColor(getResources().getColor(R.color.silver));
                    copyText.setTextColor(getResources().getColor(R.color.gray));
                    copyButton.setClickable(true);
                    pasteButton.setClickable(false);

                    clips = database.getImages(movieId);

                    selecting = false;
                    copying = false;
                    cutting = false;
                    copySourceIndex = NO_INDEX;
                }
            });
            // Cut refuses when no clip would remain. It snapshots the clips and tracks before
            // anything is removed, so paste and cancel can look up the cut clips by their old
            // positions, and setting copySourceIndex makes Paste available.
            cutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (adapter.getSelectionCount() == clipCount() || clipCount() == 1) {
                        showEditorError();
                        selecting = false;
                        return;
                    }
                    clipboardClips = database.getImages(movieId);
                    clipboardTracks = database.getSoundsForMovie(movieId, 99);

                    copySourceIndex = selectedIndex;
                    if (adapter.getSelectionCount() > 1) {
                        Log.e("cut", "select enabled cut more than 1");
                        // The selection runs from the largest position down, so removing one clip
                        // never shifts a position still to be removed: with [5, 2], clip 5 goes
                        // first and position 2 is still correct.
                        for (int i = 0; i < adapter.getSelectionCount(); i++) {
                            int index = adapter.selection.get(i);
                            Log.e("cut", ">>> index = " + index);
                            // Each cut lowers every track's start tick by one in the database, and
                            // a track with sound at the cut position clears that clip's icon and
                            // frees record and add. Clips leave only the in-memory list; their
                            // image rows are deleted by the paste.
                            for (int j = 0; j < audioTracks.size(); j++) {
                                AudioItem sound = audioTracks.get(j);

                                if (sound.startTick == index) {
                                    if (!sound.label.equals("empty")) {
                                        Log.e("cut", ">>> index with audio = " + index);
                                        selectedHasSound = false;
                                        recordButton.setAlpha(1f);
                                        addButton.setAlpha(1f);
                                        recordButton.setClickable(true);
                                        addButton.setClickable(true);
                                        clips.get(index).soundFlag = ClipItem.NO_SOUND;

                                    }

                                }
                                database.updateSoundStartTick(movieId, sound.id, sound.startTick - 1);
                            }
                            audioTracks = database.getSoundsForMovie(movieId, 99);
                            clips.remove(index);
                            adapter.refresh();
                        }
                    } else {
                        Log.e("cut", "cut 1");
                        // Single clip: every track with sound re-enables record and add and clears
                        // the flag on the clip at selectedIndex, and every tick is lowered by one
                        // before the clip leaves the list.
                        for (int i = 0; i < audioTracks.size(); i++) {
                            AudioItem sound = audioTracks.get(i);
                            if (!sound.label.equals("empty")) {
                                Log.e("cut", ">>> index with audio = " + selectedIndex);
                                selectedHasSound = false;
                                recordButton.setAlpha(1f);
                                addButton.setAlpha(1f);
                                recordButton.setClickable(true);
                                addButton.setClickable(true);
                                clips.get(selectedIndex).soundFlag = ClipItem.NO_SOUND;
                                adapter.refresh();
                            }
                            database.updateSoundStartTick(movieId, sound.id, sound.startTick - 1);
                        }
                        audioTracks = database.getSoundsForMovie(movieId, 99);
                        clips.remove(selectedIndex);
                        adapter.refresh();
                    }

                    // copying and cutting stay set, so the next Paste moves the cut clips instead
                    // of copying them.
                    selecting = false;
                    adapter.clearMarks();
                    copying = true;
                    cutting = true;
                }
            });

        }
        Log.d("onDisplay", "" + copySourceIndex);
        // A pending copy or cut turns Copy silver and shows Paste.
        if (copySourceIndex < NO_INDEX) {
            copyText.setTextColor(getResources().getColor(R.color.silver));
            copyButton.setClickable(false);
            pasteButton.setVisibility(View.VISIBLE);
            pasteButton.setClickable(true);
            pasteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    pasteText.setTextColor(getResources().getColor(R.color.gray));
                    // Fresh snapshots: the database still counts the cut clips in its image rows,
                    // because the cut changed only the in-memory list and the ticks.
                    clipboardClips = database.getImages(movieId);
                    clipboardTracks = database.getSoundsForMovie(movieId, 99);
                    audioTracks = database.getSoundsForMovie(movieId, 99);
                    // Working sound files are named by position: cut clips park theirs at -1, -2,
                    // ... and the clips after them move down, then the clips from selectedIndex on
                    // move up to make room for the pasted ones. The selection is in descending
                    // order, so each cut index is still valid when it is reached.
                    int pasteCount = Math.max(adapter.getSelectionCount(), 1);
                    for (int i = 0; cutting && i < pasteCount; i++) {
                        int index = adapter.selection.get(i);
                        audioTracks.remove(index);
                        moveSoundFiles(index, -1 - i);
                        for (int t = index; t < clipboardClips.size(); t++) moveSoundFiles(t + 1, t);
                    }
                    // Room for the pasted clips: files from the last clip down to selectedIndex
                    // move up by pasteCount, highest first, so nothing is overwritten before it
                    // has moved. With 6 clips, selectedIndex 4 and pasteCount 2, position 5 goes
                    // to 7 and then 4 goes to 6.
                    for (int t = clips.size() - 1; t >= selectedIndex; t--) moveSoundFiles(t, t + pasteCount);

                    if (adapter.getSelectionCount() > 0) {
                        Log.e("paste", "select enabled and paste");
                        for (int i = 0; i < adapter.getSelectionCount(); i++) {
                            int index = adapter.selection.get(i);
                            Log.e("paste", " >>> index " + index + " current index " + selectedIndex);
                            // Clips and tracks come from the snapshot by their original position,
                            // which is what the selection holds.
                            ClipItem item = clipboardClips.get(index);
                            ClipItem newItem = new ClipItem();
                            newItem.group = item.group;
                            newItem.path = item.path;
                            newItem.movieId = item.movieId;

                            // Each selected clip is inserted at selectedIndex, so the descending
                            // selection lands in the movie's order. With selection [5, 2] and
                            // selectedIndex 8, copies of clips 2 and 5 end at 8 and 9. The new
                            // image row reuses the source image path.
                            int at = selectedIndex + pasteCount - 1 - i;
                            newItem.number = at;
                            newItem.id = (int) database.insertImage(item.path, at, item.movieId);

                            AudioItem audio = clipboardTracks.get(index);
                            AudioItem newAudio = new AudioItem();
                            // Where the source clip's files are after the moves above: parked at
                            // -1 - i for a cut, unmoved for a copy from before selectedIndex, and
                            // otherwise moved up by pasteCount. Copying [6, 1] to 3 with
                            // pasteCount 2 reads clip 6's files at 8 and clip 1's at 1.
                            int filesAt = cutting ? -1 - i : (index < selectedIndex ? index : index + pasteCount);
                            String inputName = "input_" + movieId + "_audio_" + filesAt + ".aac";
                            String outputName = "output_" + movieId + "_audio_" + filesAt + ".aac";
                            String input_new = "input_" + movieId + "_audio_" + at + ".aac";
                            String output_new = "output_" + movieId + "_audio_" + at + ".aac";
                            String source = Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/" + inputName;
                            String destination = Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/" + outputName;
                            String source_new = Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/" + input_new;
                            String destination_new = Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/" + output_new;
                            File fi = new File(source);
                            File fo = new File(destination);
                            // Sound is duplicated only for clips that have one; its files,
                            // per-clip settings and track row are copied to the new position. A
                            // silent clip gets a placeholder.
                            if (!audio.label.equals("empty")) {

                                try {

                                    if (fi.exists()) {
                                        // copyFile takes the destination first: the input and
                                        // output files are copied to the new position, and an
                                        // output with no input also becomes the new input.
                                        copyFile(source_new, source);

                                    }
                                    if (fo.exists()) {
                                        copyFile(destination_new, destination);

                                    }
                                    if (!fi.exists() && fo.exists()) {
                                        copyFile(source_new, destination);
                                    }
                                    Log.e("paste", "successfully duplicate audio file " + fi.getName() + " and " + fo.getName());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                // The source position's volume and pitch are copied to the new
                                // position's settings.
                                SharedPreferences oldAudio = getApplicationContext().getSharedPreferences("audio_" + movieId + "_" + audio.startTick, Context.MODE_PRIVATE);
                                if (oldAudio != null) {
                                    SharedPreferences.Editor newAudioPref = getApplicationContext().getSharedPreferences("audio_" + movieId + "_" + at, Context.MODE_PRIVATE).edit();
                                    newAudioPref.putInt("edit_volume", oldAudio.getInt("edit_volume", 50));
                                    newAudioPref.putInt("edit_pitch", oldAudio.getInt("edit_pitch", 50));
                                    newAudioPref.putInt("index", at);
                                    newAudioPref.apply();
                                }
                                newAudio.filePath = audio.filePath;
                                newAudio.label = audio.label;
                                newAudio.source = audio.source;
                                newAudio.movieId = audio.movieId;
                                newAudio.startTick = at;
                                newAudio.type = audio.type;
                                newAudio.volume = audio.volume;
                                newAudio.id = (int) database.insertSound(newAudio);
                            } else {
                                AudioItem emptyAudio = new AudioItem();
                                emptyAudio.label = "empty";
                                emptyAudio.filePath = "2131492877";
                                emptyAudio.source = "2131492877";
                                emptyAudio.movieId = movieId;
                                emptyAudio.startTick = at;
                                emptyAudio.type = 1;
                                emptyAudio.volume = 50;
                                emptyAudio.id = (int) database.insertSound(emptyAudio);
                            }

                            // For a cut, the source position's settings are reset, its parked
                            // files and the mixed sound_temp.mp4 are deleted, and the original
                            // image and sound rows are removed from the database.
                            if (cutting == true) {
                                selectedHasSound = false;

                                SharedPreferences clipPrefs = getApplicationContext().getSharedPreferences("audio_" + movieId + "_" + audio.startTick, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = clipPrefs.edit();
                                editor.putInt("edit_volume", 50);
                                editor.putInt("edit_pitch", 50);
                                editor.putInt("index", audio.startTick);
                                editor.apply();
                                if (fi.exists()) {
                                    removeFile(source);
                                }
                                if (fo.exists()) {
                                    removeFile(destination);
                                }
                                String pathTemp = Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/" + "sound_temp.mp4";
                                removeFile(pathTemp);
                                recordButton.setAlpha(1f);
                                addButton.setAlpha(1f);
                                recordButton.setClickable(true);
                                addButton.setClickable(true);
                                database.deleteImage(item.id);
                                database.deleteSound(audio.id);

                            }
                            // The new clip goes in at selectedIndex, and every clip is renumbered
                            // to its list position.
                            clips.add(selectedIndex, newItem);
                            for (int j = 0; j < clips.size(); j++) {
                                ClipItem clip = clips.get(j);
                                database.updateImageNumber(clip.id, j);
                            }

                            // The new track goes in at the same position (the cut ones left the
                            // list above) and every tick is renumbered to its list position.
                            audioTracks.add(selectedIndex, newAudio);
                            for (int j = 0; j < audioTracks.size(); j++) {
                                AudioItem sound = audioTracks.get(j);
                                database.updateSoundStartTick(movieId, sound.id, j);
                            }

                            Log.e("paste", " >>> paste success " + index);
                        }
                    } else {
                        Log.e("paste", "select disabled and paste  once");
                        // Single paste: the clip copied or cut at copySourceIndex, read from the
                        // snapshot, gets a new image row at selectedIndex that reuses its image
                        // path.
                        ClipItem item = clipboardClips.get(copySourceIndex);
                        ClipItem newItem = new ClipItem();
                        Log.e("paste", " index to copy " + copySourceIndex);
                        newItem.group = item.group;
                        newItem.path = item.path;
                        newItem.movieId = item.movieId;
                        newItem.number = selectedIndex;
                        newItem.id = (int) database.insertImage(item.path, selectedIndex, item.movieId);

                        AudioItem audio = audioTracks.get(copySourceIndex);

                        AudioItem newAudio = new AudioItem();
                        // The source files were moved up by one if they were at or after
                        // selectedIndex: copying 5 to 2 reads them at 6, and copying 1 to 4 reads
                        // them at 1.
                        int filesAt = copySourceIndex < selectedIndex ? copySourceIndex : copySourceIndex + 1;
                        String inputName = "input_" + movieId + "_audio_" + filesAt + ".aac";
                        String outputName = "output_" + movieId + "_audio_" + filesAt + ".aac";
                        String input_new = "input_" + movieId + "_audio_" + selectedIndex + ".aac";
                        String output_new = "output_" + movieId + "_audio_" + selectedIndex + ".aac";
                        String source = Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/" + inputName;
                        String destination = Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/" + outputName;
                        String source_new = Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/" + input_new;
                        String destination_new = Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/" + output_new;
                        File fi = new File(source);
                        File fo = new File(destination);

                        if (!audio.label.equals("empty")) {
                            Log.e("paste", "start duplicating audio files");

                            try {
                                if (fi.exists()) {
                                    copyFile(source_new, source);

                                }
                                if (fo.exists()) {
                                    copyFile(destination_new, destination);

                                }
                                if (!fi.exists() && fo.exists()) {
                                    copyFile(source_new, destination);
                                }
                                Log.e("paste", "successfully duplicate audio file " + fi.getName() + " and " + fo.getName());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // The new position takes its volume and pitch from the hidden texts,
                            // with 50 for an empty text.
                            SharedPreferences clipPrefs = getApplicationContext().getSharedPreferences("audio_" + movieId + "_" + selectedIndex, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = clipPrefs.edit();
                            editor.putInt("edit_volume", volumeText.getText().toString().equals("") ? 50 : Integer.valueOf(volumeText.getText().toString()));
                            editor.putInt("edit_pitch", pitchText.getText().toString().equals("") ? 50 : Integer.valueOf(pitchText.getText().toString()));
                            editor.putInt("index", selectedIndex);
                            editor.apply();
                            Log.e("paste", "copy selected audio started");
                            newAudio.filePath = audio.filePath;
                            newAudio.label = audio.label;
                            newAudio.source = audio.source;
                            newAudio.movieId = audio.movieId;
                            newAudio.startTick = selectedIndex;
                            newAudio.type = audio.type;
                            newAudio.volume = audio.volume;
                            newAudio.id = (int) database.insertSound(newAudio);
                            Log.e("paste", "copy selected audio successfully");

                        } else if (!cutting) {
                            AudioItem emptyAudio = new AudioItem();
                            emptyAudio.label = "empty";
                            emptyAudio.filePath = "2131492877";
                            emptyAudio.source = "2131492877";
                            emptyAudio.movieId = movieId;
                            emptyAudio.startTick = selectedIndex;
                            emptyAudio.type = 1;
                            emptyAudio.volume = 50;
                            emptyAudio.id = (int) database.insertSound(emptyAudio);
                        }

                        // For a cut, the source position's settings are reset, its files and
                        // sound_temp.mp4 are deleted, and the original image and sound rows are
                        // removed.
                        if (cutting == true) {
                            Log.e("paste", "cut selected");
                            selectedHasSound = false;
                            SharedPreferences clipPrefs = getApplicationContext().getSharedPreferences("audio_" + movieId + "_" + audio.startTick, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = clipPrefs.edit();
                            editor.putInt("edit_volume", 50);
                            editor.putInt("edit_pitch", 50);
                            editor.putInt("index", audio.startTick);
                            editor.apply();
                            if (fi.exists()) {
                                removeFile(source);
                            }
                            if (fo.exists()) {
                                removeFile(destination);
                            }
                            String pathTemp = Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/" + "sound_temp.mp4";
                            removeFile(pathTemp);
                            recordButton.setAlpha(1f);
                            addButton.setAlpha(1f);
                            recordButton.setClickable(true);
                            addButton.setClickable(true);
                            database.deleteImage(item.id);
                            database.deleteSound(audio.id);

                        }
                        clips.add(selectedIndex, newItem);
                        // Only positions from selectedIndex on change, so only they are
                        // renumbered; tracks are inserted and renumbered the same way, but only
                        // for a copy.
                        for (int j = selectedIndex; j < clips.size(); j++) {
                            ClipItem clip = clips.get(j);
                            database.updateImageNumber(clip.id, j);
                        }

                        if (cutting == false) {

                            audioTracks.add(selectedIndex, newAudio);
                            for (int j = selectedIndex; j < audioTracks.size(); j++) {
                                AudioItem sound = audioTracks.get(j);
                                database.updateSoundStartTick(movieId, sound.id, j);
                            }
                        }

                        Log.e("paste", " >>> paste success " + selectedIndex);
                    }
                    // Both lists are reread and renumbered and all paste state is cleared, so the
                    // next dialog starts from the database's order.
                    clipboardClips.clear();
                    clipboardTracks.clear();
                    audioTracks = database.getSoundsForMovie(movieId, 99);
                    clips = database.getImages(movieId);
                    reloadClips();
                    adapter.refresh();
                    adapter.clearMarks();
                    adapter.clearSelection();
                    selecting = false;
                    copying = false;
                    cutting = false;

                    deleteButton.setClickable(true);
                    cutButton.setClickable(true);
                    copyButton.setClickable(true);
                    cutText.setTextColor(getResources().getColor(R.color.gray));
                    copyText.setTextColor(getResources().getColor(R.color.gray));

                    deselectButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.GONE);


                    copySourceIndex = NO_INDEX;

                }


            });
        } else {
            pasteText.setTextColor(getResources().getColor(R.color.silver));
        }
        // With no selection but a pending copy, Select is hidden and delete and move stop
        // responding, so positions cannot change before the paste.
        if (adapter.getSelectionCount() == 0 && copyText.getCurrentTextColor() == getResources().getColor(R.color.silver)) {
            selectButton.setVisibility(View.GONE);
            deleteButton.setClickable(false);
            moveOptionButton.setClickable(false);
        }

        dialog.show();
    }

    /**
     * Edit dialog for the selected clip's sound. It first makes sure every track with sound has
     * working files to edit, then opens the dialog for the first track whose start tick is
     * selectedIndex; if there is none, nothing opens.
     */
    private void showEditAudioDialog() {
        Log.e("current sound", String.valueOf(selectedIndex));
        for (int i = 0; i < audioTracks.size(); i++) {
            AudioItem item = audioTracks.get(i);
            String output = "output_" + movieId + "_audio_" + i + ".aac";
            String input = "input_" + movieId + "_audio_" + i + ".aac";
            String outputName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/" + output;
            String inputName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/" + input;
            File fi = new File(inputName);
            File fo = new File(outputName);
            // Missing working files are made from the track's source: a recording (type 2) is
            // copied to both input and output, and any other sound is written to the input from
            // the raw resource whose id is stored as its source text.
            if (!item.label.equals("empty")) {
                if (!fi.exists() && !fo.exists()) {
                    try {
                        if (item.type == 2) {
                            copyFile(outputName, item.source);
                            copyFile(inputName, item.source);
                        } else {
                            copyRawResource(Integer.parseInt(item.source), inputName);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (item.startTick == selectedIndex) {
                Log.e("current inside", String.valueOf(selectedIndex));
                // Remembered so the delete handler removes the right list entry.
                editTrackIndex = i;
                Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


                dialog.setContentView(R.layout.dialog_edit_audio);
                TextView title = (TextView) dialog.findViewById(R.id.title);
                title.setText(item.type == 2 ? R.string.recording : R.string.movieeditor_soundtitle_sfx);
                waveView = (AudioWaveView) dialog.findViewById(R.id.wave);
                waveView.setVisibility(View.INVISIBLE);
                final CrystalRangeSeekbar rangeSeekbar = (CrystalRangeSeekbar) dialog.findViewById(R.id.rangebar);
                // The trim range runs from 0 to 50, and trim points are the sound's length times
                // the thumb value over 50.
                rangeSeekbar.setMinValue(0f);
                rangeSeekbar.setMaxValue(50f);
                final SharedPreferences prefs = getApplicationContext().getSharedPreferences("audio_" + movieId + "_" + selectedIndex, Context.MODE_PRIVATE);
                ImageButton delete = (ImageButton) dialog.findViewById(R.id.button_delete);
                delete.setClickable(true);
                // Delete asks for confirmation. OK resets the position's settings to 50 and 50,
                // deletes its working files and sound_temp.mp4, passes a placeholder for this
                // position to updateSound, clears the sound icon and closes both dialogs.
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stopAudioPlayer();
                        final Dialog confirm = new Dialog(context);
                        confirm.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        confirm.setContentView(R.layout.dialog_confirmation_delete);
                        TextView text = (TextView) confirm.findViewById(R.id.text);
                        text.setText(R.string.edit_sound_delete);
                        (confirm.findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (prefs != null) {
                                    SharedPreferences.Editor editPref = prefs.edit();
                                    editPref.putInt("edit_volume", 50);
                                    editPref.putInt("edit_pitch", 50);
                                    editPref.putInt("index", selectedIndex);
                                    editPref.apply();
                                    Log.e("editor", "back to default");
                                }
                                selectedHasSound = false;
                                if (fi.exists()) {
                                    removeFile(inputName);
                                }
                                if (fo.exists()) {
                                    removeFile(outputName);
                                }
                                String pathTemp = Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/" + "sound_temp.mp4";
                                removeFile(pathTemp);
                                recordButton.setAlpha(1f);
                                addButton.setAlpha(1f);
                                recordButton.setClickable(true);
                                addButton.setClickable(true);
                                audioTracks.remove(editTrackIndex);
                                AudioItem emptyAudio = new AudioItem();
                                emptyAudio.label = "empty";
                                emptyAudio.filePath = "2131492877";
                                emptyAudio.source = "2131492877";
                                emptyAudio.movieId = movieId;
                                emptyAudio.startTick = selectedIndex;
                                emptyAudio.type = 1;
                                emptyAudio.volume = 50;
                                database.updateSound(emptyAudio);
                                clips.get(selectedIndex).soundFlag = ClipItem.NO_SOUND;
                                audioTracks = database.getSoundsForMovie(movieId, 99);
                                adapter.refresh();
                                confirm.dismiss();
                                dialog.dismiss();
                            }
                        });
                        (confirm.findViewById(R.id.btn_no)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirm.dismiss();

                            }
                        });
                        confirm.show();
                    }
                });
                SeekBar seekVolume = (SeekBar) dialog.findViewById(R.id.seek_bar_edit_audio);
                SeekBar seekPitch = (SeekBar) dialog.findViewById(R.id.seek_bar_edit_mod);
                ImageButton playAudio = (ImageButton) dialog.findViewById(R.id.button_play);
                ImageButton restore = (ImageButton) dialog.findViewById(R.id.button_restore);
                restore.setClickable(true);
                // Restore appears only after a trim has changed the range, through
                // restoreAvailable or the final trim callback.
                restore.setVisibility(restoreAvailable ? View.VISIBLE : View.INVISIBLE);
                // Restore throws away the edits: it stops playback and, after confirmation,
                // deletes the working files, rebuilds them from the track's source as above,
                // resets the settings and sliders to 50, and resets the range to 0 to 50.
                restore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("edit sound", "Restore default is clicked");

                        stopAudioPlayer();
                        audioPlaying = false;
                        playAudio.setSelected(audioPlaying);
                        final Dialog confirm = new Dialog(context);
                        confirm.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        confirm.setContentView(R.layout.dialog_confirmation_restore);
                        TextView text = (TextView) confirm.findViewById(R.id.text);
                        text.setText(R.string.restore_edit);
                        (confirm.findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (fi.exists()) {
                                    removeFile(inputName);
                                }
                                if (fo.exists()) {
                                    removeFile(outputName);
                                }
                                try {
                                    if (item.type == 2) {
                                        copyFile(inputName, item.source);
                                        copyFile(outputName, item.source);
                                    } else {
                                        copyRawResource(Integer.parseInt(item.source), inputName);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                if (prefs != null) {
                                    SharedPreferences.Editor editPref = prefs.edit();
                                    editPref.putInt("edit_volume", 50);
                                    editPref.putInt("edit_pitch", 50);
                                    editPref.putInt("index", selectedIndex);
                                    editPref.apply();
                                    Log.e("editor", "back to default");
                                }

                                seekVolume.setProgress(50);
                                seekPitch.setProgress(50);
                                rangeSeekbar.setMinStartValue(0f).apply();
                                rangeSeekbar.setMaxStartValue(50f).apply();
                                restoreAvailable = false;
                                confirm.dismiss();
                            }
                        });
                        (confirm.findViewById(R.id.btn_no)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirm.dismiss();

                            }
                        });
                        confirm.show();
                    }
                });

                // The sliders start from the position's stored values, or 50 when nothing is
                // stored.
                if (prefs != null) {
                    seekVolume.setProgress(prefs.getInt("edit_volume", 50));
                } else {
                    seekVolume.setProgress(item.volume);
                }
                seekVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Any change marks the sound for re-rendering before it is played again.
                        volumeChanged = true;
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Touching a slider stops playback, so the old render is not heard.
                        stopAudioPlayer();
                        audioPlaying = false;
                        playAudio.setSelected(audioPlaying);

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The released value goes to volumeText, which applyAudioEdits turns into
                        // the ffmpeg gain, and needsSave stores it when the dialog closes.
                        volumeText.setText(String.valueOf(seekBar.getProgress()));
                        volumeChanged = true;
                        needsSave = true;
                    }
                });
                LinearLayout pitch = (LinearLayout) dialog.findViewById(R.id.layout_mod);
                pitch.setVisibility(View.VISIBLE);
                seekPitch.setProgress(prefs != null ? prefs.getInt("edit_pitch", 50) : item.pitch);
                seekPitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        pitchChanged = true;
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        stopAudioPlayer();
                        audioPlaying = false;
                        playAudio.setSelected(audioPlaying);
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Same for pitch: pitchText becomes the ffmpeg rate factor.
                        pitchText.setText(String.valueOf(seekBar.getProgress()));
                        pitchChanged = true;
                        needsSave = true;

                    }
                });
                Log.e("values", prefs != null ? ("volume " + prefs.getInt("edit_volume", 20) + " pitch " + prefs.getInt("edit_pitch", 20)) : ("volume 23 pitch 23"));
                playAudio.setClickable(true);

                playAudio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // volumeChanged and pitchChanged are cleared only inside the
                        // onFinish() override in runFfmpeg. While either flag is set, a tap only starts
                        // the render, and playing needs a later tap.
                        if (audioPlaying == true) {
                            audioPlaying = false;
                            stopAudioPlayer();
                            Log.e("audio", "The player has just stopped.");
                        } else {
                            // With an edit pending, this starts the render and returns without
                            // playing.
                            applyAudioEdits(inputName, outputName);
                            if (volumeChanged == true || pitchChanged == true) {
                                return;
                            }
                            audioPlaying = true;
                            Log.e("audio", "The player has just played.");
                            // Plays the input file, which applyAudioEdits overwrote with the
                            // rendered output when an output exists.
                            playAudioFile(inputName, playAudio);

                        }

                        playAudio.setSelected(audioPlaying);
                    }
                });
                // Moving a thumb stops playback and makes restore available.
                OnRangeSeekbarChangeListener seekListener = new OnRangeSeekbarChangeListener() {
                    @Override
                    public void valueChanged(Number minValue, Number maxValue) {
                        stopAudioPlayer();
                        audioPlaying = false;
                        playAudio.setSelected(audioPlaying);
                        restoreAvailable = true;
                    }
                };
                rangeSeekbar.setOnRangeSeekbarChangeListener(seekListener);
                // Trim: on release, the sound's length is read from the AAC input, the thumb
                // values are turned into start and end times, and ffmpeg cuts the input into the
                // output.
                rangeSeekbar.setOnRangeSeekbarFinalValueListener(new OnRangeSeekbarFinalValueListener() {
                    @Override
                    public void finalValue(Number minValue, Number maxValue) {

                        Log.d("cropping", minValue + " " + maxValue);
                        restore.setVisibility(View.VISIBLE);
                        // When the input file is missing, the output is copied over it first, so
                        // there is a file to measure.
                        File testFile = new File(inputName);
                        if (!testFile.exists()) {
                            try {
                                copyFile(inputName, outputName);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // Length in whole seconds: duration over timescale, both cast to int, so
                        // 220500 at a timescale of 44100 gives 5. A read failure leaves 0.
                        int soundLength = 0;
                        try {
                            Track track = new AACTrackImpl(new FileDataSourceImpl(inputName));
                            soundLength = (int) (double) track.getDuration() / (int) (double) track.getTrackMetaData().getTimescale();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Times scale with the thumbs over 50: a 20 s sound with thumbs at 10 and
                        // 40 gives 4 s to 16 s, written as 00:04 and 00:16; 125 s would be written
                        // 02:05.
                        int outputEnd = soundLength * maxValue.intValue() / 50;
                        int outputStart = soundLength * minValue.intValue() / 50;
                        String startTime = String.format("%s:%s", formatTwoDigits(outputStart / 60), formatTwoDigits(outputStart % 60));
                        String endTime = String.format("%s:%s", formatTwoDigits(outputEnd / 60), formatTwoDigits(outputEnd % 60));
                        Log.e("time output", "length: " + soundLength + " min: " + minValue.intValue() + " max: " + maxValue.intValue() + " from: " + startTime + " to: " + endTime);
                        // A sound of exactly one second is not trimmed; the tip's OK puts the
                        // thumbs back at 0 and 50.
                        if (soundLength == 1) {
                            final Dialog tip = new Dialog(context);
                            tip.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            tip.setContentView(R.layout.dialog_confirmation_tip);
                            TextView text = (TextView) tip.findViewById(R.id.text);
                            text.setText(R.string.restore_tip);
                            (tip.findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    rangeSeekbar.setMinStartValue(0f).apply();
                                    rangeSeekbar.setMaxStartValue(50f).apply();
                                    tip.dismiss();

                                }
                            });

                            tip.show();
                            return;
                        }

                        progressDialog.show();
                        // -y overwrites the output, -ss and -to bound the part that is kept, and
                        // -c copy keeps the encoded stream without re-encoding.
                        String[] command = new String[]{"-y", "-i", inputName, "-ss", startTime, "-to", endTime, "-c", "copy", outputName};
                        runFfmpeg(context, command);

                        try {
                            // copyFile takes the destination first, so this copies the output over
                            // the input.
                            copyFile(inputName, outputName);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }


                    }


                });

                // On close, the slider values for this position are stored if a slider was
                // released, and playback always stops.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (needsSave) {
                            Log.e("current index", String.valueOf(selectedIndex));
                            SharedPreferences clipPrefs = getApplicationContext().getSharedPreferences("audio_" + movieId + "_" + selectedIndex, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = clipPrefs.edit();
                            editor.putInt("edit_volume", seekVolume.getProgress());
                            editor.putInt("edit_pitch", seekPitch.getProgress());
                            editor.putInt("index", selectedIndex);
                            editor.apply();
                            needsSave = false;
                        }
                        audioPlaying = false;
                        stopAudioPlayer();
                    }
                });
                dialog.show();
                break;
            }

        }

    }

    /**
     * Plays one file from the start, replacing any earlier player; on completion the player is
     * freed and the button unselected. A file that cannot be read only prints the trace.
     */
    void playAudioFile(String input, ImageButton playAudio) {
        stopAudioPlayer();

        audioPlayer = new MediaPlayer();

        try {
            audioPlayer.setDataSource(input);
            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopAudioPlayer();
                    audioPlaying = false;
                    playAudio.setSelected(audioPlaying);

                }
            });
            audioPlayer.prepare();
            audioPlayer.start();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the exported file name from MyApplicationPreferences and then clears that whole
     * preference file, so the name can be read only once; when none is stored it returns an empty
     * string.
     */
    private String getOutputFileName() {
        String name = "";
        SharedPreferences app = getApplicationContext().getSharedPreferences("MyApplicationPreferences", MODE_PRIVATE);
        String outputFile = app.getString("output_file", null);
        if (outputFile != null) {
            name = outputFile;
        }

        SharedPreferences.Editor editor = app.edit();
        editor.clear();
        editor.apply();
        return name;
    }

    /**
     * Shares the exported movie, found under the external storage root by the stored name, through
     * a chooser with a video/mp4 send intent and a file Uri; a missing file brings up a notice
     * instead.
     */
    private void shareMovie() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getOutputFileName();
        File file = new File(path);

        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("video/mp4");
            intent.putExtra(Intent.EXTRA_SUBJECT, "#stikbot");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            startActivity(Intent.createChooser(intent, "Send email..."));
        } else {
            showNotification(getResources()
                    .getString(R.string.notify_error_movienotfound));
        }
    }

    /**
     * Copies a raw resource into a file in 1 KB chunks until read returns no more bytes; both
     * streams are closed even when a read or write throws.
     */
    private void copyRawResource(int rawResourceId, String targetPath) throws IOException {
        InputStream in = context.getResources().openRawResource(rawResourceId);
        FileOutputStream out = new FileOutputStream(targetPath);
        byte[] buff = new byte[1024];
        int read = 0;
        try {

            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * For record, every top button and the panel's play and accept are disabled and faded. For
     * play, back, record, settings and add are disabled, which leaves play itself free to stop
     * playback. Back, settings and add are faded in both cases.
     */
    private void setButtonsDimmed(ImageButton button) {
        if (button.equals(recordButton)) {
            backButton.setEnabled(false);
            playButton.setEnabled(false);
            settingsButton.setEnabled(false);
            addButton.setEnabled(false);
            recordButton.setEnabled(false);
            captureButton.setEnabled(false);
            playRecordText.setEnabled(false);
            acceptText.setEnabled(false);

            acceptText.setAlpha(0.4f);
            playRecordText.setAlpha(0.4f);
            recordButton.setAlpha(0.4f);
            playButton.setAlpha(0.4f);
            captureButton.setAlpha(0.4f);

        } else if (button.equals(playButton)) {
            backButton.setEnabled(false);
            recordButton.setEnabled(false);
            settingsButton.setEnabled(false);
            addButton.setEnabled(false);
            recordButton.setAlpha(0.4f);
        }
        backButton.setAlpha(0.4f);
        settingsButton.setAlpha(0.4f);
        addButton.setAlpha(0.4f);
    }

    /**
     * Confirmation shown when leaving with sound changes; OK finishes the activity, and closing
     * the dialog any other way keeps the editor open.
     */
    private void showSavingDialog(String text) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirmation_saving);
        TextView message = (TextView) dialog.findViewById(R.id.text);
        message.setText(text);
        (dialog.findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Renders the pending edits from input to output with ffmpeg. Volume is a gain of slider over
     * 50, so 75 gives 1.5 and 25 gives 0.5. Pitch reinterprets the sample rate as 44100 times
     * slider over 50 and resamples back to 44100, so 60 gives asetrate=44100*1.2, which raises
     * pitch and speed together.
     */
    private void applyAudioEdits(String input, String output) {
        if (volumeChanged == true) {
            progressDialog.show();
            String[] cmd = new String[]{"-y", "-i", input, "-af", "volume=" + Integer.valueOf(volumeText.getText().toString()) / 50.0f, output};
            runFfmpeg(context, cmd);
            Log.e("edit_volume", String.valueOf(volumeText.getText()));
        }
        if (pitchChanged == true) {
            progressDialog.show();
            String[] cmd = new String[]{"-y", "-i", input, "-af", "asetrate=44100*" + Integer.valueOf(pitchText.getText().toString()) / 50.0f + ",aresample=44100", output};
            runFfmpeg(context, cmd);
            Log.e("edit_pitch", String.valueOf(pitchText.getText()));
        }
        // An existing output is copied over the input (copyFile takes the destination first), so
        // later playback and trims read the edited sound.
        File fo = new File(output);
        if (fo.exists()) {
            try {
                copyFile(input, output);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Enables or disables the six main buttons; opacity is set back to full whatever the status.
     */
    private void setControlsEnabled(boolean status) {
        backButton.setEnabled(status);
        playButton.setEnabled(status);
        settingsButton.setEnabled(status);
        addButton.setEnabled(status);
        recordButton.setEnabled(status);
        captureButton.setEnabled(status);

        captureButton.setAlpha(1f);
        backButton.setAlpha(1f);
        settingsButton.setAlpha(1f);
        addButton.setAlpha(1f);
        playButton.setAlpha(1f);
        recordButton.setAlpha(1f);
    }

    /**
     * Plays the given file from the start, replacing any earlier playback player; on completion it
     * resets the play text if there is one, clears previewPlaying and frees the player.
     */
    private void playRecording(String path) {


        Log.e("TIMER TICK - play rec", "play media at " + path);
        if (playbackPlayer != null) {
            playbackPlayer.reset();
            playbackPlayer.release();
            playbackPlayer = null;
        }

        playbackPlayer = new MediaPlayer();

        try {
            playbackPlayer.setDataSource(path);
            // Listener to stop media player on completion
            playbackPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer player) {
                    if (playText != null) {
                        playText.setText(R.string.button_play_s);
                    }
                    previewPlaying = false;
                    stopPlaybackPlayer();
                }

            });

            playbackPlayer.prepare();
            playbackPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Byte copy in 1 KB chunks, destination first and source second; the destination is created or
     * overwritten, and both streams are closed at the end.
     */
    private void copyFile(String outputPath, String inputPath) throws IOException {
        FileInputStream in = new FileInputStream(inputPath);
        FileOutputStream out = new FileOutputStream(outputPath);
        // copy file.
        byte[] buffer = new byte[1024];
        int length;
        try {
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } finally {
            in.close();
            out.close();
        }

    }

    /**
     * Pads one-digit values with a leading zero: 7 gives 07 and 12 gives 12.
     */
    private String formatTwoDigits(int value) {
        if (value >= 10) {
            return Integer.toString(value);
        }

        return String.format("0%s", Integer.toString(value));
    }

    /**
     * Titled message dialog with a single OK button that closes it.
     */
    private void showNotification(String text) {
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(R.string.noti_notification);
        dialog.setContentView(R.layout.dialog_notification);

        TextView textView = (TextView) dialog.findViewById(R.id.message);
        textView.setText(text);

        Button ok = (Button) dialog.findViewById(R.id.noti_button_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Confirmation for a clip that already has sound; OK clears selectedHasSound only when both a
     * recording and an added sound were attempted.
     */
    private void showAudioConfirm(String text) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirmation_audio);
        TextView message = (TextView) dialog.findViewById(R.id.text);
        message.setText(text);
        (dialog.findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recordedChanged == true && savedChanged == true) {
                    selectedHasSound = false;
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Opens the camera screen chosen by platform level (CameraActivity3 from Lollipop on) with the
     * mode, the source tag, the movie id and the current clip count, then finishes this activity.
     */
    private void openCamera(String mode) {
        Intent intent = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent = new Intent(this, CameraActivity3.class);
        } else {
            intent = new Intent(this, CameraActivity.class);
        }
        intent.putExtra("action_mode", mode);
        intent.putExtra("activity_source", "movieeditor_activity");
        intent.putExtra("movie_id", movieId);
        intent.putExtra("image_count", clips.size());


        startActivity(intent);
        finish();
    }

    /**
     * Moves the working sound files (input and output) of position from to position to, replacing
     * those at to; a clip without them leaves none there. -1, -2, ... are parking places.
     */
    private void moveSoundFiles(int from, int to) {
        for (String kind : new String[]{"input_", "output_"}) {
            String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/" + kind + movieId + "_audio_";
            File target = new File(folder + to + ".aac");
            // The target is deleted first because File.renameTo can fail when the target already
            // exists.
            target.delete();
            new File(folder + from + ".aac").renameTo(target);
        }
    }

    /**
     * Deletes a file and logs only on success; a missing file is not treated as an error.
     */
    private void removeFile(String path) {
        File file = new File(path);

        if (file.delete()) {
            Log.e("File", file.getName() + " is successfully deleted");
        }
    }

    private int clipCount() {
        return clips.size();
    }

    /**
     * Inserts a placeholder track for each clip beyond the track count, at the ticks after the
     * existing ones: 8 clips and 5 tracks give placeholders at 5, 6 and 7. More tracks than clips
     * inserts nothing. audioTracks itself is not updated, so callers reread it.
     */
    private void addEmptyClips() {
        Log.e("empty clips", "start adding empty clip");
        for (int i = 0; i < (clips.size() - audioTracks.size()); i++) {
            MovieDatabase data = new MovieDatabase(this);
            AudioItem emptyAudio = new AudioItem();
            emptyAudio.label = "empty";
            emptyAudio.filePath = "2131492877";
            emptyAudio.source = "2131492877";
            emptyAudio.movieId = movieId;
            emptyAudio.startTick = audioTracks.size() + i;
            emptyAudio.type = 1;
            emptyAudio.volume = 50;
            data.insertSound(emptyAudio);

        }
        Log.e("empty clips", "done adding empty clip");
    }

    /**
     * Brings the database in line with list positions: it adds placeholders for missing tracks,
     * renumbers the tracks 0, 1, 2 in the order getSoundTicks returns them, renumbers the clips by
     * their index in clips, and then rereads the tracks.
     */
    private void reloadClips() {

        ArrayList<ClipItem> data = new ArrayList<ClipItem>();
        database.getImages(movieId);
        // data is always empty here, so addEmptyClips runs whenever there is a clip, and it
        // compares the counts itself.
        if (clips.size() > data.size()) {
            addEmptyClips();

        }
        ArrayList<AudioItem> tickList = database.getSoundTicks(movieId);
        for (int i = 0; i < tickList.size(); i++) {
            AudioItem item = tickList.get(i);
            database.updateSoundStartTick(movieId, item.id, i);
        }
        for (int i = 0; i < clips.size(); i++) {
            ClipItem item = clips.get(i);
            database.updateImageNumber(item.id, i);
        }
        audioTracks = database.getSoundsForMovie(movieId, 99);

    }

    /**
     * All three tasks stop and a pending countdown ends. A running recorder (recorderRunning set)
     * is stopped and released, and its file is deleted.
     */
    private void resetRecording() {
        handler.removeCallbacks(recordTimerTask);
        handler.removeCallbacks(picturePlayTask);
        handler.removeCallbacks(moviePlayTask);
        recordStatusText.setText(R.string.ready_to_record);
        recordToggleText.setText(R.string.button_record_s);
        recordCountdown = false;
        if (recorderRunning == true) {
            // stop throws when nothing was captured; the recorder is released anyway and its file
            // is deleted.
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
            recorderRunning = false;
            File file = new File(recordPath);
            Log.e("Recorder", recordPath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Stores the recording only when the clock reached at least one second: it is stored with
     * insertRecordedSound and passed to updateSound as the selected position's track, as type 2
     * with the file as path and source. A stop after 0.8 s saves nothing.
     */
    private void saveRecording() {
        stopRecordingPlayer();

        if (recordSeconds > 0 || recordMinutes > 0 || recordHours > 0) {

            database.insertRecordedSound("Recorded : " + recordName, 0.0f, recordPath, recordPath);
            AudioItem item = new AudioItem();

            item.label = "Recorded : " + recordName;
            item.filePath = "" + recordPath;
            item.source = "" + recordPath;
            item.movieId = movieId;
            item.startTick = selectedIndex;
            item.type = 2;
            item.volume = 50;
            database.updateSound(item);

            audioTracks = database.getSoundsForMovie(movieId, 99);
            adapter.refresh();
        }
    }

    /**
     * A tap during the countdown cancels it, and a tap with a recorder already present stops the
     * recording. Otherwise the clock is zeroed, play and accept are greyed and locked, and
     * recordTimerTask runs at once with 3 ticks.
     */
    private void startRecording() {
        playStopPlayer.start();
        if (recordCountdown) {
            handler.removeCallbacks(recordTimerTask);
            recordStatusText.setText(R.string.ready_to_record);
            recorderRunning = false;
            countdownTicks = 3;
            recordCountdown = false;
            recordToggleText.setSelected(false);
            return;
        } else if (recorder != null) {
            handler.removeCallbacks(recordTimerTask);
            stopRecording();
            return;
        }
        recordSeconds = 0;
        recordMinutes = 0;
        recordHours = 0;

        playRecordText.setTextColor(Color.parseColor("#CEC9C9"));
        acceptText.setTextColor(Color.parseColor("#CEC9C9"));

        playRecordText.setClickable(false);
        acceptText.setClickable(false);

        countdownTicks = 3;
        recordCountdown = true;
        recordToggleText.setSelected(true);
        recordTimerTask.run();
    }

    /**
     * Labels [empty, A, empty, B] give [1, 3].
     */
    private void rebuildAudioIndexes() {
        audioIndexes.clear();
        for (int i = 0; i < audioTracks.size(); i++) {
            AudioItem item = audioTracks.get(i);
            if (!item.label.equals("empty")) {
                audioIndexes.add(i);
            }
        }
    }

    /**
     * Stops and frees the recorder, deleting the file after a failed stop or when the clock shows
     * less than one second. After a running recording the panel readies play and accept. Otherwise
     * the countdown had not finished, the gallery comes back, and the panel is shown again when
     * the toggle reads Stop.
     */
    private void stopRecording() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                File file = new File(recordPath);
                Log.e("Recorder", recordPath);
                if (file.exists())
                    file.delete();
            } finally {
                recorder.release();
                recorder = null;
                if (recordSeconds <= 0 && recordMinutes <= 0 && recordHours <= 0) {
                    File file = new File(recordPath);
                    Log.e("Recorder", recordPath);
                    if (file.exists())
                        file.delete();
                }
            }
        }

        if (recorderRunning == true) {
            recordStatusText.setText(R.string.ready_to_record);
            handler.removeCallbacks(recordTimerTask);
            handler.removeCallbacks(picturePlayTask);
            playPicIndex = lastSelected;
            acceptText.setClickable(true);
            playRecordText.setClickable(true);
            playRecordText.setEnabled(true);
            acceptText.setEnabled(true);

            playRecordText.setAlpha(1f);
            acceptText.setAlpha(1f);
            playRecordText.setTextColor(Color.parseColor("#FFFFFF"));
            acceptText.setTextColor(Color.parseColor("#FFFFFF"));

            recorderRunning = false;
            recordToggleText.setSelected(false);
        } else {
            showGalleryControls();
            if (recordToggleText.getText().toString().equals("Stop")) {
                soundRecordLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the gallery and guide and hides the record panel.
     */
    private void showGalleryControls() {
        galleryLayout.setVisibility(View.VISIBLE);
        guideImage.setVisibility(View.VISIBLE);


        soundRecordLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Makes sure the stikbot folder exists, returning null if it cannot be made, and names the
     * recording after the current date followed by minute and second digits with the .aac
     * extension; recordName and recordPath keep the result.
     */
    private String createRecordFile() {
        File sdDir = new File(Environment.getExternalStorageDirectory(), "stikbot");
        if (!sdDir.exists() && !sdDir.mkdirs()) {
            return null;
        }

        final String date = new SimpleDateFormat("yyyy-MM-dd-mmss")
                .format(new Date());
        recordName = date;
        recordPath = sdDir.getPath() + File.separator + date + ".aac";
        return recordPath;
    }

    /**
     * Plays the latest recording from the start; on completion the playback and recording players
     * are stopped, picturePlayTask is removed, and the panel's record and cancel are unlocked.
     */
    private void playEditedAudio() {
        if (editPlayer != null) {
            editPlayer.reset();
            editPlayer.release();
            editPlayer = null;
        }
        Log.e("edit_sound", recordPath);
        editPlayer = new MediaPlayer();

        try {
            editPlayer.setDataSource(recordPath);
            // Listener to stop media player on completion
            editPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer player) {
                    stopPlaybackPlayer();
                    stopEditPlayer();
                    handler.removeCallbacks(picturePlayTask);
                    playRecordText.setText(R.string.button_play_s);
                    previewPlaying = false;
                    recordStatusText.setText(R.string.noti_isstopped);
                    recordToggleText.setClickable(true);
                    recordCancelText.setClickable(true);
                    recordCancelText.setAlpha(1f);
                    recordToggleText.setAlpha(1f);
                }
            });

            editPlayer.prepare();
            editPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees the mixed-sound player used during playback.
     */
    private void stopPlaybackPlayer() {
        if (playbackPlayer != null) {
            playbackPlayer.reset();
            playbackPlayer.release();
            playbackPlayer = null;
        }
    }

    /**
     * Frees editPlayer, the player of the record panel's preview.
     */
    private void stopRecordingPlayer() {
        if (editPlayer != null) {
            editPlayer.reset();
            editPlayer.release();
            editPlayer = null;
        }
    }

    /**
     * pendingScreen is set before FragmentManagerActivity starts, and this activity then finishes.
     */
    private void openMovieManager() {
        AppState.getInstance().pendingScreen = "MovieManagerFragment";
        Intent intent = new Intent(this, FragmentManagerActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Tip dialog with the editor error text, shown when a delete or cut would leave no clip.
     */
    private void showEditorError() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirmation_tip);
        TextView message = (TextView) dialog.findViewById(R.id.text);
        message.setText(R.string.editor_error);
        TextView tipTitle = (TextView) dialog.findViewById(R.id.title);
        tipTitle.setText(R.string.editor_title);
        (dialog.findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Deletes the selected clip, or every selected clip, together with its sound row and working
     * files, and moves the files of later positions down one. An image file is deleted only when
     * no remaining clip uses the same path, because pasted copies share their source's image. With
     * a single clip left, everything stored for the movie is removed and the movie manager opens.
     */
    private void deleteSelectedClips() {
        clipCount();
        if (clipCount() > 1) {
            audioTracks = database.getSoundsForMovie(movieId, 99);
            if (adapter.getSelectionCount() < 1) {
                Log.e("delete", "select disabled delete 1");
                int imageId = clips.get(selectedIndex).id;
                boolean used = false;
                String pathToRemove = clips.get(selectedIndex).path;
                database.deleteImage(imageId);
                clips.remove(selectedIndex);
                // The tracks were just reread and are indexed by position, so the same index finds
                // the clip's sound.
                int soundId = audioTracks.get(selectedIndex).id;
                database.deleteSound(soundId);
                Log.e("delete", " >>> file " + audioTracks.get(selectedIndex).label);
                audioTracks.remove(selectedIndex);

                selectedHasSound = false;

                String inputName = "input_" + movieId + "_audio_" + selectedIndex + ".aac";
                String outputName = "output_" + movieId + "_audio_" + selectedIndex + ".aac";
                String source = Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/" + inputName;
                String destination = Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/" + outputName;
                File fi = new File(source);
                File fo = new File(destination);
                if (fi.exists()) {
                    removeFile(source);
                }
                if (fo.exists()) {
                    removeFile(destination);
                }
                // Later positions' files move down one so they stay matched to their clips.
                for (int i = selectedIndex; i < clips.size(); i++) {
                    moveSoundFiles(i + 1, i);
                }
                recordButton.setAlpha(1f);
                addButton.setAlpha(1f);
                recordButton.setClickable(true);
                addButton.setClickable(true);
                // Pasted copies reuse the source's image path, so the files are deleted only if no
                // clip still points at them.
                for (int i = 0; i < clips.size(); i++) {
                    if (clips.get(i).path.equals(pathToRemove)) {
                        used = true;
                        break;
                    }
                }
                if (used == false) {
                    File file = new File(pathToRemove);
                    file.delete();
                    file = new File(pathToRemove.replace(".jpg", "_thumb.jpg"));
                    file.delete();
                }
            } else {
                Log.e("delete", "select enabled delete 1 or more");
                // The descending selection keeps each remaining position valid while clips are
                // removed.
                for (int i = 0; i < adapter.getSelectionCount(); i++) {
                    int index = adapter.selection.get(i);
                    boolean used = false;
                    int imageId = clips.get(index).id;
                    String pathToRemove = clips.get(index).path;
                    database.deleteImage(imageId);
                    clips.remove(index);
                    Log.e("delete", ">>> index = " + index);
                    for (int j = 0; j < audioTracks.size(); j++) {
                        AudioItem sound = audioTracks.get(j);
                        if (sound.startTick == index) {
                            if (!sound.label.equals("empty")) {
                                String inputName = "input_" + movieId + "_audio_" + index + ".aac";
                                String outputName = "output_" + movieId + "_audio_" + index + ".aac";
                                String source = Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/" + inputName;
                                String destination = Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/" + outputName;
                                File fi = new File(source);
                                File fo = new File(destination);

                                if (fi.exists()) {
                                    removeFile(source);
                                }
                                if (fo.exists()) {
                                    removeFile(destination);
                                }
                            }
                            Log.e("delete", " >>> file " + sound.label);
                            selectedHasSound = false;
                            recordButton.setAlpha(1f);
                            addButton.setAlpha(1f);
                            recordButton.setClickable(true);
                            addButton.setClickable(true);

                            database.updateSoundStartTick(movieId, sound.id, sound.startTick - 1);
                            database.deleteSound(sound.id);

                        }
                    }
                    // The later files then move down one, and the tracks are reread so the next
                    // pass sees the current positions.
                    for (int j = index; j < clips.size(); j++) {
                        moveSoundFiles(j + 1, j);
                    }
                    audioTracks = database.getSoundsForMovie(movieId, 99);
                    adapter.refresh();
                    for (int j = 0; j < clips.size(); j++) {
                        if (clips.get(j).path.equals(pathToRemove)) {
                            used = true;
                            break;
                        }
                    }
                    if (used == false) {
                        File file = new File(pathToRemove);
                        file.delete();
                        file = new File(pathToRemove.replace(".jpg", "_thumb.jpg"));
                        file.delete();
                    }
                }
            }

        } else {
            // Last clip: every image and thumbnail file and every row stored for the movie are
            // deleted, and the movie manager opens.
            Log.e("delete", "delete all");
            ArrayList<ClipItem> movieClips = database.getImages(movieId);
            for (int i = 0; i < movieClips.size(); i++) {
                ClipItem clip = movieClips.get(i);
                File file = new File(clip.path);
                if (file.exists())
                    file.delete();

                file = new File(clip.path.replace(".jpg", "_thumb.jpg"));
                if (file.exists())
                    file.delete();

            }

            database.deleteImagesByMovie(movieId);
            database.deletePhotoObjects(movieId);
            database.deletePhotoInfo(movieId);
            database.deleteSoundsByMovie(movieId);
            database.deleteMovieFile(movieId);
            database.deleteFrameRates(movieId);

            openMovieManager();
        }
        // Runs in every branch, including after the movie manager has been opened.
        reloadClips();
        adapter.refresh();
    }

    /**
     * Runs one ffmpeg command behind the shared progress dialog. The onFinish() override
     * dismisses the dialog and clears both edit flags.
     */
    public void runFfmpeg(Context context, String[] commands) {
        FFmpeg ffmpeg = FFmpeg.getInstance(context);
        try {
            ffmpeg.execute(commands, new ExecuteBinaryResponseHandler() {

                @Override
                public void onStart() {
                    // Callers also show the dialog before calling, so showing it again here just
                    // keeps it up.
                    progressDialog.show();
                }

                @Override
                public void onSuccess(String message) {
                    Log.e("ffmpeg", message);
                }

                @Override
                public void onFinish() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Clearing the flags lets the next tap on the edit dialog's play button play
                    // the result.
                    if (pitchChanged) pitchChanged = false;
                    if (volumeChanged) volumeChanged = false;
                }

                @Override
                public void onProgress(String message) {
                    Log.e("ffmpeg", message);
                }

                @Override
                public void onFailure(String message) {
                    Log.e("ffmpeg", message);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }

    /**
     * Assigned in onCreate along with the other top buttons.
     */
    ImageButton backButton;

    /**
     * Reacts according to mode, then clears saving and the finished task.
     */
    @Override
    public void onEncodeFinished(boolean successful, String message) {
        Log.e("MovieEditorActivity", " Encoder is ended with status : " + message);
        if (mode == MODE_FINISH) {
            soundPool.play(mediaSavedSoundId, 100, 100, 1, 0, 1);
            showNotification(message);
        } else if (mode == MODE_SHARE) {
            if (successful) {
                shareMovie();
            } else {
                showNotification(message);
            }
        }
        saving = false;
        encodeTask = null;
    }

    @Override
    public void onResult(boolean status, String message, int step) {
        if (status) {
            // A successful step equal to SoundEncoderTask.movieSoundCode starts the frame loop;
            // any other successful step plays the mixed sound_temp.mp4. Failed steps do nothing.
            if (step == SoundEncoderTask.movieSoundCode) {
                moviePlayTask.run();

            } else
                playRecording(Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/sound_temp.mp4");
        }

    }
}
