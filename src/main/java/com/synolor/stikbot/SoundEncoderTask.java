/*
 * Produces an MP4 file holding one AAC audio track at sound_temp.mp4 in the stikbot folder on
 * external storage. The work runs on a background thread while a non-cancelable progress dialog is
 * shown. The first constructor repackages one existing AAC file given by path. The second
 * constructor copies each non-empty sound not already on disk into numbered
 * output_<videoId>_audio_<index>.aac files, and later joins them along a timeline of frame ticks,
 * padded with blank audio. runEncoding picks the path by whether inputPath is empty and then
 * writeMovie saves the result; failures only fill errorMessage, which notifyListener turns into
 * the success flag sent back with resultCode.
 */
package com.synolor.stikbot;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.TextView;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.synolor.stikbot.model.AudioItem;
import com.synolor.stikbot.model.ClipItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * String progress values carry status text for the dialog; the Long result does not carry success
 * or failure.
 */
public class SoundEncoderTask extends AsyncTask<String, String, Long> {

    ProgressDialog  progressDialog;
    /**
     * Set in onPreExecute from the dialog layout and null until then, which updateProgressText
     * checks before writing.
     */
    TextView        progressText;

    private Activity activity;
    private DialogListener listener;
    private String inputPath;
    private String tempVideoPath;
    /**
     * Empty means success; only the two catch blocks in runEncoding fill it.
     */
    private String errorMessage = "";
    /**
     * Passed to the listener so it can tell which constructor built the task.
     */
    private int resultCode = soundFileCode;
    private String progressMessage = "";

    /**
     * sampleRate sets the crop end of blank padding pieces, and tickLength is the longest blank
     * piece in seconds, so a gap is filled with one-second pieces plus a shorter last one.
     */
    private static double sampleRate = 44100;
    private static double tickLength = 1;

    private ArrayList<ClipItem>   frames;
    private ArrayList<AudioItem>  soundTicks = new ArrayList<>();
    /**
     * Indices into soundTicks of the non-empty sounds, in ascending order; the same index also
     * names each sound's AAC file on disk.
     */
    private List<Integer> soundTickIndices = new ArrayList<>();
    private int videoId;
    private int ticksPerSecond = Config.defaultFps;
    /**
     * Kept only on the first constructor's path; the second constructor sets it to 1/fps.
     */
    private double secondsPerTick = 0.1;

    /**
     * Result codes passed to DialogListener.onResult: the first constructor reports soundFileCode
     * and the second reports movieSoundCode.
     */
    public static int soundFileCode = 10;
    public static int movieSoundCode = 100;

    /**
     * soundTicks stays empty here, so collectSoundTicks finds nothing and runEncoding converts the
     * AAC file at inputPath as long as that path is not empty.
     */
    public SoundEncoderTask(Activity activity, DialogListener listener, String inputPath) {
        this.listener = listener;
        this.activity = activity;
        this.inputPath = inputPath;

        resultCode = soundFileCode;
        tempVideoPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/" + "sound_temp.mp4";
        // Clears output left by an earlier run; a missing file is fine because deleteFile only
        // logs when something was deleted.
        deleteFile(tempVideoPath);

        // Created on the constructing thread with the Activity as context, so onPreExecute can
        // show it.
        progressDialog = new ProgressDialog(activity);
    }

    /**
     * frames supplies the total tick count, soundTicks holds sounds with start ticks, fps sets the
     * tick length and vid names the files; every copy runs here on the calling thread, before
     * execute.
     */
    public SoundEncoderTask(Activity activity, DialogListener listener, ArrayList<ClipItem> frames, ArrayList<AudioItem> soundTicks, int fps, int vid)
    {
        this.frames = frames;
        this.listener = listener;
        this.soundTicks = soundTicks;
        this.activity = activity;
        this.videoId = vid;
        this.inputPath = "";
        resultCode = movieSoundCode;

        ticksPerSecond = fps;
        // The cast makes 1/fps a fraction: fps 10 gives 0.1 s per tick, and fps 0 gives Infinity
        // rather than an exception.
        secondsPerTick = (double)1/fps;

        for (int i = 0; i < soundTicks.size(); i++){
            AudioItem item = soundTicks.get(i);
            // The index i in this name must match the index buildMuxedMovie later rebuilds from
            // soundTickIndices.
            String soundFileName = "output_" + videoId + "_audio_" + i + ".aac";
            String soundPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/" + soundFileName;
            File soundFile = new File(soundPath);

            // Empty slots are skipped and an existing file is reused, so a file from an earlier
            // run with the same videoId and index is not refreshed.
            if(item.label.equals("empty") || soundFile.exists())    continue;

            try {
                // Type 2 treats source as a file path; any other type parses source as a raw
                // resource id, so a non-numeric source throws NumberFormatException, which the
                // IOException catch does not catch.
                if (item.type == 2) {
                    copyFile(soundPath, item.source);
                    Log.e("encoder aac", "Copied successfully file " + soundFile.getName());
                } else {
                    copyRawResource(Integer.parseInt(item.source), soundPath);
                }
            } catch (IOException e) {
                // A failed copy is only logged and the loop goes on to the next sound.
                e.printStackTrace();
            }
        }

        tempVideoPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/" + "sound_temp.mp4";
        deleteFile(tempVideoPath);

        progressDialog = new ProgressDialog(activity);
    }

    /**
     * The result is in the track's timescale units; dividing it by getTimescale gives seconds.
     */
    private long getDuration(Track track) {
        return  track.getDuration();
    }

    /**
     * Reads inputPath as raw AAC and returns a Movie holding that one track inside an AppendTrack,
     * so that writeMovie can wrap it in MP4.
     */
    private Movie buildConvertedMovie() throws IOException {
        progressMessage = "Finalizing video";
        // Posted to the UI thread, where onProgressUpdate writes the text into progressText.
        publishProgress(progressMessage);

        Movie result = new Movie();
        List<Track> tracks = new LinkedList<Track>();

        tracks.add(new AACTrackImpl(new FileDataSourceImpl(inputPath)));

        if (tracks.size() > 0) {
            result.addTrack(
                    new AppendTrack(
                            tracks.toArray(new Track[tracks.size()])
                    )
            );
        }

        return result;
    }

    /**
     * Streams the raw resource into targetFileName in 1 KB chunks and overwrites any existing
     * file.
     */
    private void copyRawResource(int resourceId, String targetFileName) throws IOException {
        InputStream in = activity.getResources().openRawResource(resourceId);
        FileOutputStream out = null;

        byte[] buff = new byte[1024];
        int read = 0;

        try {
            out = new FileOutputStream(targetFileName);
            // Loops until read reports end of stream with -1.
            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
        } finally {
            in.close();
            if (out != null) out.close();
        }
    }

    /**
     * A missing file makes delete return false, so nothing is logged and no error is raised.
     */
    private void deleteFile(String filePath) {
        File file = new File(filePath);
        if(file.delete()) {
            Log.e("File", file.getName() + " is successfully deleted");
        }
    }

    /**
     * DefaultMp4Builder lays the Movie out as an MP4 box tree, which is then written through the
     * file's channel, overwriting any file at movieName.
     */
    private void writeMovie(String movieName, Movie movie) throws IOException  {
        Container out = new DefaultMp4Builder().build(movie);

        FileOutputStream fos = new FileOutputStream(new File(movieName));
        FileChannel fc = fos.getChannel();
        try {
            out.writeContainer(fc);
        } finally {
            fc.close();
        }
    }

    /**
     * Note the argument order: destination first, source second; bytes are copied in 1 KB chunks.
     */
    static void copyFile(String outputPath, String inputPath) throws IOException {
        InputStream in = new FileInputStream(inputPath);
        FileOutputStream out = null;
        byte[] buff = new byte[1024];
        int read = 0;

        try {
            out = new FileOutputStream(outputPath);
            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
        } finally {
            in.close();
            if (out != null) out.close();
        }
    }

    /**
     * prevSoundTickEnd is the tick where the output built so far ends. For each sound, silence
     * fills the gap up to its startTick, then the sound is appended, cut if it would run past the
     * next sound's start or the last frame, and all pieces are finally concatenated in order.
     */
    private Movie buildMuxedMovie() throws IOException
    {
        progressMessage = "Finalizing video";
        publishProgress(progressMessage);

        Movie finalAudioTrack = new Movie();
        List<Track> tracks = new LinkedList<Track>();

        // Creating blank aac sample
        String blankSoundFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/" + "blank.aac";
        // Rewritten from the bundled raw resource on every call, and each padding piece opens it
        // as a new track.
        copyRawResource(R.raw.blank96_o, blankSoundFileName);
        int prevSoundTickEnd = 0;

        for(int i = 0; i < soundTickIndices.size(); i++)
        {
            int tickIndex = soundTickIndices.get(i);
            AudioItem sound = soundTicks.get(tickIndex);

            // This value is negative when the previous sound ran past this start; then no padding
            // is added and this sound follows directly.
            int gapTicks = sound.startTick - prevSoundTickEnd;
            Log.e("SOUND_ENCODER", "start sound_tick at " + prevSoundTickEnd + " with size = " + soundTickIndices.size());

            if(gapTicks > 0 ) {
                Log.e("audio", "blank padding time");
                // The number of pieces is the gap in seconds divided by tickLength, rounded up: at
                // 10 fps a 25-tick gap is 2.5 s, which gives 2 and then 3 pieces.
                int blankCount = (int)(secondsPerTick*gapTicks/tickLength);
                if((secondsPerTick * gapTicks) - (blankCount * tickLength) > 0)
                    blankCount += 1;

                double blankLen = tickLength;
                for(int b = 0; b < blankCount; b++){
                    if (b == blankCount - 1) {
                        // Only the last piece takes the remainder, 2.5 - 2 = 0.5 s in that
                        // example; the others stay at tickLength.
                        blankLen = ((double) gapTicks)*secondsPerTick - b*tickLength;
                    }
                    Track aacTrack = new AACTrackImpl(new FileDataSourceImpl(blankSoundFileName));
                    // The crop end is sampleRate/1000*blankLen counted from sample 0 of the blank
                    // file, so 44 for a 1 s piece and 22 for 0.5 s.
                    tracks.add(new CroppedTrack(aacTrack, 0, (long)(sampleRate/1000*blankLen)));
                }

                // The timeline advances by the gap in ticks, not by the cropped sample counts.
                prevSoundTickEnd += gapTicks;
            }

            Log.e("SOUND_ENCODER", "betweenPrevios_soundtick" + prevSoundTickEnd);

            // Must match the name written by the second constructor for index tickIndex.
            String soundTickFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/" + "output_" + videoId + "_audio_" + tickIndex + ".aac";
            Log.e("SOUND_ENCODER", soundTickFileName);

            Track newSound = new AACTrackImpl(new FileDataSourceImpl(soundTickFileName));
            double duration =  this.getDuration(newSound); // duration of soundTick
            double timescale = newSound.getTrackMetaData().getTimescale();

            double lengthSeconds = duration/timescale;
            double availableTicks = 0;
            // The last sound may run until the end of frames, and the others only until the next
            // non-empty sound starts. When two sounds share a start tick, availableTicks is 0,
            // cropSeconds stays 0 and the whole sound is appended.
            if (i == soundTickIndices.size() - 1)
                availableTicks = this.frames.size() - sound.startTick;
            else
                availableTicks = this.soundTicks.get(soundTickIndices.get(i+1)).startTick - sound.startTick;
            double cropSeconds = 0;
            // cropSeconds stays 0 when the sound fits. Otherwise it is the allowed length and the
            // sound is cut. With availableTicks 15 at 0.1 s, a 2 s sound gets cropSeconds = 1.5.
            if(lengthSeconds < availableTicks*this.secondsPerTick) cropSeconds = 0;
            else cropSeconds = availableTicks*this.secondsPerTick;

            Log.e("SOUND_ENCODER", "d = " + duration + " / t = " + timescale + " / e = " + lengthSeconds + " / s = " + cropSeconds + " / ts = " + this.secondsPerTick + " / pt = " + availableTicks);

            if(cropSeconds > 0)
            {
                // The crop end is timescale/1000*cropSeconds. With timescale 44100 and cropSeconds 1.5
                // this is 66.
                double endSample = timescale / 1000 * cropSeconds;
                double startSample = 0;

                // Skips the crop when its end is not positive.
                if(endSample > 0.0)
                    tracks.add(new CroppedTrack(newSound, (long)startSample, (long)endSample));

                Log.e("SOUND_ENCODER", "end sample = " + endSample + " startsample = " + startSample);
                // Ticks used are rounded up, so a partial tick counts as a whole one.
                int usedTicks = (int)(cropSeconds/this.secondsPerTick);
                if (cropSeconds - usedTicks * this.secondsPerTick > 0)
                    usedTicks += 1;
                prevSoundTickEnd += usedTicks;
            }
            else
            {
                tracks.add(newSound);
                // The full sound uses the same rounding up: a 0.84 s sound at 0.1 s per tick gives
                // 8.4, cast to 8, and the remainder is positive, so 9 ticks.
                int usedTicks = (int)(lengthSeconds / this.secondsPerTick);
                if (lengthSeconds - usedTicks * this.secondsPerTick > 0)
                    usedTicks += 1;
                prevSoundTickEnd += usedTicks;
            }
            Log.e("SOUND_ENCODER", "end tick at " + prevSoundTickEnd);

        }

        // With no non-empty sounds the Movie gets no track at all.
        if (tracks.size() > 0) {
            finalAudioTrack.addTrack(
                    new AppendTrack(
                            tracks.toArray(new Track[tracks.size()])
                    )
            );
        }

        return finalAudioTrack;
    }

    /**
     * buildMuxedMovie walks these indices in the order collected here; the list is never cleared,
     * so a second call would add duplicates.
     */
    private void collectSoundTicks()
    {
        for (int i = 0; i < this.soundTicks.size(); i++) {
            if(soundTicks.get(i).label.equals("empty"))  continue;
            soundTickIndices.add(i);
        }

        Log.e("new sound", String.valueOf(soundTickIndices.size()));
    }

    /**
     * Runs on the background thread through doInBackground. The second constructor sets inputPath
     * empty, so that task muxes and the other converts; the method always returns 0L and the
     * outcome lives in errorMessage.
     */
    protected Long runEncoding(String... strings)
    {
        collectSoundTicks();
        Movie movie = null;
        try {
            if (inputPath.length() == 0){
                movie = buildMuxedMovie();
                Log.e("audio", "mux here");
            }else {
                movie = buildConvertedMovie();
                Log.e("audio", "convert here");
            }
        } catch (IOException e) {
            e.printStackTrace();
            // notifyListener treats any non-empty errorMessage as failure and shows it to the
            // user.
            errorMessage = activity.getResources().getString(R.string.noti_error_addingaudio);
            return 0L;
        }

        try {
            writeMovie(tempVideoPath, movie);
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = activity.getResources().getString(R.string.noti_error_savingvideo) + " (" + e.getMessage() + ")";
            return 0L;
        }

        return 0L;
    }

    /**
     * Runs on the UI thread from onPostExecute; with no listener it returns before the dismiss, so
     * the dialog stays open.
     */
    protected void notifyListener(Long result) {
        if (listener == null) return;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The result value is ignored. resultCode is soundFileCode or movieSoundCode,
        // depending on the constructor.
        boolean success = !errorMessage.isEmpty() ? false : true;
        // On success the fixed saved-video string is shown instead.
        String message = !errorMessage.isEmpty() ? errorMessage : activity.getResources().getString(R.string.noti_video_saved);

        listener.onResult(success, message, resultCode);
    }

    protected void updateProgressText(String... values) {
        // Only the first value is shown, and updates that arrive before onPreExecute sets
        // progressText are dropped.
        if (values.length > 0 && progressText != null) {
            progressText.setText(values[0]);
        }
    }

    @Override
    protected Long doInBackground(String... strings) {
        return runEncoding(strings);
    }

    @Override
    protected void onPostExecute(Long result) {
        notifyListener(result);
    }

    @Override
    protected void onPreExecute() {
        // show comes first, then setContentView replaces the dialog's default layout, which the
        // lookup below needs in place.
        progressDialog.show();
        progressDialog.setContentView(R.layout.dialog_progress);
        progressDialog.setCancelable(false);

        // publishProgress messages end up in this view.
        progressText = (TextView) progressDialog.findViewById(R.id.progress_bar_text);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        updateProgressText(values);
    }
}
