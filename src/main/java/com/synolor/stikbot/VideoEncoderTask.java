package com.synolor.stikbot;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.synolor.stikbot.model.AudioItem;
import com.synolor.stikbot.model.ClipItem;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Exports a movie to StikbotApp/<title>_<yyyyMMdd_HHmmss>.mp4 on external storage. In the
 * background the movie's sounds are joined into sound_temp.mp4 by SoundEncoderTask and the frames
 * are copied as a numbered sequence; ffmpeg then encodes them at the movie's frame rate, scaled to
 * the chosen height. The file's path relative to the storage root is kept in the
 * MyApplicationPreferences "output_file" key, and onEncodeFinished reports the end on the UI thread.
 */
public class VideoEncoderTask extends AsyncTask<String, String, Boolean> {

    private Activity activity;
    private EncodeListener listener;
    private ArrayList<ClipItem> frames;
    private int resolutionHeight;
    private int fps;
    private SoundEncoderTask soundTask = null;
    private boolean soundFailed = false;
    private String workPath;
    private String outputFile;
    ProgressDialog progressDialog;

    public VideoEncoderTask(Activity activity, EncodeListener listener, ArrayList<ClipItem> frames, int resolutionHeight,
                            ArrayList<AudioItem> tracks, String title, int fps, int movieId) {
        this.activity = activity;
        this.listener = listener;
        this.frames = frames;
        this.resolutionHeight = resolutionHeight;
        this.fps = fps;

        // The sound is joined only when some track holds a sound, as the player does.
        for (int i = 0; i < tracks.size(); i++) {
            if (!tracks.get(i).label.equals("empty")) {
                soundTask = new SoundEncoderTask(activity, null, frames, tracks, fps, movieId);
                break;
            }
        }

        workPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/";
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        outputFile = "StikbotApp/" + title.replace(" ", "_") + "_" + stamp + ".mp4";
        progressDialog = new ProgressDialog(activity);
    }

    private File framesDir() {
        return new File(workPath + "export_frames");
    }

    private void clearFrames() {
        File[] files = framesDir().listFiles();
        if (files != null) {
            for (File f : files) f.delete();
        }
    }

    /**
     * Returns false when the sound could not be joined or a frame could not be copied.
     */
    @Override
    protected Boolean doInBackground(String... strings) {
        if (soundTask != null) {
            soundTask.runEncoding();
            // SoundEncoderTask removed any older sound_temp.mp4 when it was made, so the file
            // exists only when this join succeeded.
            if (!new File(workPath + "sound_temp.mp4").exists()) {
                soundFailed = true;
                return false;
            }
        }

        framesDir().mkdirs();
        clearFrames();
        try {
            for (int i = 0; i < frames.size(); i++) {
                SoundEncoderTask.copyFile(new File(framesDir(), String.format(Locale.US, "frame_%05d.jpg", i)).getPath(), frames.get(i).path);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        new File(Environment.getExternalStorageDirectory(), "StikbotApp").mkdirs();
        return true;
    }

    @Override
    protected void onPreExecute() {
        progressDialog.show();
        progressDialog.setContentView(R.layout.dialog_progress);
        progressDialog.setCancelable(false);
    }

    @Override
    protected void onCancelled() {
        progressDialog.dismiss();
    }

    @Override
    protected void onPostExecute(Boolean prepared) {
        if (!prepared) {
            progressDialog.dismiss();
            if (soundFailed) {
                listener.onResult(false, activity.getString(R.string.noti_error_addingaudio), SoundEncoderTask.movieSoundCode);
            }
            listener.onEncodeFinished(false, activity.getString(R.string.noti_error_savingvideo));
            return;
        }

        final String outputPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + outputFile;
        ArrayList<String> cmd = new ArrayList<>();
        cmd.add("-y");
        cmd.add("-framerate");
        cmd.add(String.valueOf(fps));
        cmd.add("-i");
        cmd.add(framesDir().getAbsolutePath() + "/frame_%05d.jpg");
        if (soundTask != null) {
            cmd.add("-i");
            cmd.add(workPath + "sound_temp.mp4");
            cmd.add("-c:a");
            cmd.add("copy");
        }
        cmd.add("-vf");
        // -2 keeps the width even, as the encoder needs.
        cmd.add("scale=-2:" + resolutionHeight);
        cmd.add("-c:v");
        cmd.add("libx264");
        cmd.add("-pix_fmt");
        cmd.add("yuv420p");
        cmd.add(outputPath);

        FFmpeg ffmpeg = FFmpeg.getInstance(activity);
        try {
            ffmpeg.execute(cmd.toArray(new String[cmd.size()]), new ExecuteBinaryResponseHandler() {
                @Override
                public void onSuccess(String message) {
                    SharedPreferences.Editor editor = activity.getApplicationContext()
                            .getSharedPreferences("MyApplicationPreferences", Context.MODE_PRIVATE).edit();
                    editor.putString("output_file", outputFile);
                    editor.commit();
                    // Lets gallery apps find the new movie, as the photo export does.
                    activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(outputPath))));
                    listener.onEncodeFinished(true, activity.getString(R.string.noti_video_saved));
                }

                @Override
                public void onFailure(String message) {
                    Log.e("ffmpeg", message);
                    listener.onEncodeFinished(false, activity.getString(R.string.noti_error_savingvideo));
                }

                @Override
                public void onFinish() {
                    progressDialog.dismiss();
                    clearFrames();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            progressDialog.dismiss();
            listener.onEncodeFinished(false, activity.getString(R.string.noti_error_savingvideo));
        }
    }
}
