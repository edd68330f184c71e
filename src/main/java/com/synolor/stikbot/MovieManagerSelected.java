/*
 * Shows one saved item and lets the user play, edit, rename, delete or export it. The item is
 * either a single photo, when actionMode is PHOTO, or a frame-sequence movie. onCreate reads the
 * id and mode from the intent, loads that item's images, title and either chroma-key settings or
 * frame rate and sounds from MovieDatabase, and lays a read-only StickerCanvasView over the
 * preview. Photos are exported from the work layout's drawing cache as a JPEG. Movies pass through
 * a confirmation dialog and a resolution dialog to VideoEncoderTask, which calls back
 * onEncodeFinished. onResult either starts slideshowTask on the handler or plays muxed audio
 * through one MediaPlayer, which stopPlayback and onDestroy release.
 */
package com.synolor.stikbot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synolor.stikbot.model.AudioItem;
import com.synolor.stikbot.model.ChromaKeyConfig;
import com.synolor.stikbot.model.ClipItem;
import com.synolor.stikbot.model.MovieItem;
import com.synolor.stikbot.model.PhotoInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageChromaKeyBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class MovieManagerSelected extends FragmentActivity implements EncodeListener, DialogListener {

    private ImageView previewImage;
    private TextView titleText;
    private LinearLayout playButton, editButton, saveButton, deleteButton;
    private ImageView backButton;
    private String actionMode;
    private StickerCanvasView workView;

    /**
     * Only set in photo mode; onActivityResult re-renders the preview from this unfiltered bitmap,
     * so a new backdrop never stacks on an old one.
     */
    private Bitmap photoBitmap;
    private GPUImage gpuImage;
    private GPUImageChromaKeyBlendFilter chromaKeyFilter;
    private ChromaKeyConfig chromaConfig;

    private String photoPath;
    /**
     * Request code that onActivityResult matches before it treats the returned URI as a new
     * chroma-key backdrop.
     */
    private int requestPickImage = 2;
    /**
     * Compared against SAVE_ACTION in onEncodeFinished to decide whether the chime and result
     * dialog appear.
     */
    private int saveType = SAVE_ACTION;
    private static int SAVE_ACTION = 3;
    boolean isReady = false;
    private Handler handler;
    private MediaPlayer mediaPlayer = null;
    private Context context;
    boolean loopEnabled = false;
    ArrayList<ClipItem> photos;
    ArrayList<AudioItem> audioItems = new ArrayList<>();
    ArrayList<MovieItem> movieItems;
    RelativeLayout workLayout;
    SoundPool soundPool;
    int soundId;

    int movieId = 0;
    int photoIndex = 0;
    int selectedIndex = 0;
    /**
     * Replaced in movie mode by the stored frame rate; frameDelay is then derived from it.
     */
    int frameRate = 5;
    int frameDelay = 100;
    int tickCounter = 0;
    private String movieTitle;

    /**
     * Shared by every handler in the activity, apart from the rename dialog, which opens its own
     * MovieDatabase.
     */
    MovieDatabase database = new MovieDatabase(this);

    VideoEncoderTask encoderTask = null;

    /**
     * Queries the content resolver for the MediaStore DATA column of the URI and returns the first
     * row's value, or null when the cursor has no rows.
     */
    private String getPathFromUri(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        String path = null;
        if (cursor.moveToFirst()) {
            path = cursor.getString(columnIndex);
        }
        cursor.close();
        return path;
    }

    /**
     * The dialog text depends on the action mode. OK removes everything stored for movieId: image
     * files and thumbnails, preference keys, audio files, the shared temporary files and the
     * database rows, in that order. It then finishes the activity. Cancel only dismisses.
     */
    private void showDeleteDialog(String message) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirmation_delete);

        TextView text = (TextView) dialog.findViewById(R.id.text);
        if (actionMode != null && actionMode.equals(ActionModes.PHOTO))
            text.setText(getApplicationContext().getResources().getString(R.string.confirm_delete_photo));
        else
            text.setText(getApplicationContext().getResources().getString(R.string.confirm_delete_movie));

        TextView btnsave = (TextView) dialog.findViewById(R.id.btn_ok);
        btnsave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                MovieItem movieItem = database.getMovieFile(movieId);

                //DELETE ALL IMAGES
                ArrayList<ClipItem> imagesItems = database.getImages(movieItem.id);

                for(int i = 0; i< imagesItems.size(); i++){
                    ClipItem item = imagesItems.get(i);
                    File file = new File(item.path);
                    if(file.exists()){
                        file.delete();
                    }

                    // Thumbnails sit beside each image, with "_thumb" before the extension;
                    // /a/f3.jpg maps to /a/f3_thumb.jpg. replace changes every ".jpg" in the path,
                    // not only the last one.
                    String tempThumbPath = item.path.replace(".jpg", "_thumb.jpg");
                    File thumbfile = new File(tempThumbPath);

                    if(thumbfile.exists()){
                        thumbfile.delete();
                    }

                }


                //REMOVE stored track selections from preferences

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MovieManagerSelected.this.getApplicationContext());
                // Keys have the form audio_<movieId>_<index>, one per sound; movie 7 with two
                // sounds uses audio_7_0 and audio_7_1. In photo mode audioItems stays the empty
                // list from its initializer, so this loop and the next do nothing.
                for(int i = 0; i< audioItems.size(); i++) {

                    if(prefs.contains("audio_"+ movieId + "_" + i)){
                        SharedPreferences.Editor editor = prefs.edit ();
                        editor.remove("audio_"+ movieId + "_" + i);

                        editor.commit();
                    }
                }

                //DELETE ALL AUDIO FILES

                for(int i = 0; i< audioItems.size(); i++) {


                    // Each sound has an input and an output AAC file in the stikbot folder on
                    // external storage, named by movie id and sound index, such as
                    // input_7_audio_0.aac.
                    String tempOutputPath = "output_" + movieId + "_audio_" + i + ".aac";
                    String tempInputPath = "input_" + movieId + "_audio_" + i + ".aac";
                    String outputFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/" + tempOutputPath;
                    String inputFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/" + tempInputPath;

                    File inputFile = new File(inputFilePath);
                    File outputFile = new File(outputFilePath);

                    if(inputFile.exists()) {
                        removeFile(inputFilePath);
                    }

                    if(outputFile.exists()) {
                        removeFile(outputFilePath);
                    }


                }

                // These three file names carry no movie id, so they are deleted whichever item is
                // removed. removeFile ignores files that are already missing.
                String muteSound = Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/blank.aac";
                removeFile(muteSound);

                String previewfile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/previewfile.jpg";
                removeFile(previewfile);

                String muxedFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/sound_temp.mp4";
                removeFile(muxedFile);


                // Dependent rows are cleared first and the movie row last. The 2 matches the value
                // onCreate passes to getGreenscreenInfo.
                database.deleteImagesByMovie(movieItem.id);
                database.deleteFrameRates(movieItem.id);
                database.deletePhotoInfo(movieItem.id);
                database.deleteGreenscreenInfo(movieItem.id, 2);
                database.deleteSoundsByMovie(movieItem.id);
                database.deletePhotoObjects(movieItem.id);
                database.deleteMovieFile(movieItem.id);
                dialog.dismiss();
                closeActivity();


            }
        });

        TextView btncancel = (TextView) dialog.findViewById(R.id.btn_no);
        btncancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * A title of "-" is shown as an empty field. OK with non-empty text writes the title to the
     * database and updates movieTitle and the title view. Empty text leaves everything unchanged.
     */
    private void showEditTitleDialog(String title, String name) {
        final View textEntryView = getLayoutInflater().inflate(R.layout.dialog_input, null);
        if (name.equals("-"))
            name = "";

        EditText txt = (EditText)textEntryView.findViewById(R.id.txtInput);
        txt.setText(name);

        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setView(textEntryView)
                .setTitle(title)
                .setNegativeButton(getResources().getString(R.string.button_cancel), null)
                .setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText txt = (EditText)textEntryView.findViewById(R.id.txtInput);
                        if (txt.getText().toString().length() > 0)
                        {
                            MovieDatabase db = new MovieDatabase(context);
                            MovieItem movieFile = db.getMovieFile(movieId);
                            movieFile.title = txt.getText().toString();

                            db.updateMovieTitle(movieFile.id, txt.getText().toString());
                            movieTitle = movieFile.title;
                            titleText.setText(txt.getText().toString());
                        }
                    }
                });
        dialog.show();
    }

    /**
     * File.delete returns false for a missing file, so only a successful deletion is logged.
     */
    private void removeFile(String filePath) {
        File file = new File(filePath);
        boolean delete = file.delete();
        if(delete ){
            Log.e("File", file.getName() + " is successfully deleted");
        }
    }

    /**
     * saveType is stored before encoding so onEncodeFinished can tell whether to play the chime
     * and show the result.
     */
    private void showVideoFormatDialog(int actionType) {
        saveType = actionType;

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_choose_videoformat);

        LinearLayout format1080 = (LinearLayout) dialog.findViewById(R.id.videoformat_1080p);
        format1080.setClickable(true);
        format1080.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Each format option closes the chooser and passes its value, 1080, 720 or 540, to
                // startEncoding.
                startEncoding(1080);
            }
        });

        LinearLayout format720 = (LinearLayout) dialog.findViewById(R.id.videoformat_720p);
        format720.setClickable(true);
        format720.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                startEncoding(720);
            }
        });

        LinearLayout format540 = (LinearLayout) dialog.findViewById(R.id.videoformat_540p);
        format540.setClickable(true);
        format540.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                startEncoding(540);
            }
        });

        dialog.show();
    }

    /**
     * Result dialog whose OK button only dismisses it.
     */
    private void showSavingDialog(String message) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirmation_saving);

        TextView text = (TextView) dialog.findViewById(R.id.text);
        text.setText(message);

        TextView btnsave = (TextView) dialog.findViewById(R.id.btn_ok);
        btnsave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void startEncoding(int resolution)
    {
        // The title is read fresh from the database so that a rename done in this screen reaches
        // the encoder.
        MovieItem movieItem = database.getMovieFile(movieId);
        encoderTask = new VideoEncoderTask(this, this, photos, resolution, audioItems, movieItem.title, frameRate, movieId);
        // The task reports back through onEncodeFinished on this activity.
        encoderTask.execute(new String[0]);
        Log.e("MovieEditorActivity", "encoder is started");
        // Cleared again in onEncodeFinished and carried across recreation through the saved
        // instance state.
        isSaving = true;
    }

    boolean isSaving = false;

    /**
     * The message is shown whatever the success flag, which is not read. showDownloadDialog always
     * passes SAVE_ACTION, so in this class every finished encode plays the chime.
     */
    @Override
    public void onEncodeFinished(boolean success, String message) {
        Log.e("MovieEditorActivity", " Encoder is ended with status : " + message);

        if (saveType == SAVE_ACTION) {
            soundPool.play(soundId, 100, 100, 1, 0, 1);
            showSavingDialog(message);
        }
        isSaving = false;
        encoderTask = null;
    }

    @Override
    public void onResult(boolean success, String message, int code) {
        // Called with a result code; see the comment below for how the code is handled.
        if(success){
            // A code equal to SoundEncoderTask.movieSoundCode starts the slideshow. Any
            // other successful report plays the muxed sound_temp.mp4. Unsuccessful reports are
            // ignored.
            if(code == SoundEncoderTask.movieSoundCode){
                slideshowTask.run();


            }else{
                String fileSound = Environment.getExternalStorageDirectory().getAbsolutePath() + "/stikbot/sound_temp.mp4";
                playMedia(fileSound);

            }
        }
    }

    /**
     * Any previous player is reset and released first, so only one MediaPlayer exists at a time.
     * prepare runs synchronously on the calling thread. On completion the player is released
     * through stopPlayback. On IOException only the stack trace is printed and nothing plays.
     */
    private void playMedia(String filename)
    {
        Log.e("TIMER TICK", "play media at " + filename);

        if (mediaPlayer != null)
        {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(filename);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlayback();

                }
            });
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void closeActivity() {
        finish();
    }

    /**
     * Requires gpuImage and chromaConfig to be set. With a mode above MODE_OFF the chroma-key filter receives
     * the config's key colour fields and then a backdrop bitmap. Otherwise a plain GPUImageFilter
     * is used.
     */
    private void applyFilter() {

        GPUImageFilter filter = null;

        if (chromaConfig.mode > ChromaKeyConfig.MODE_OFF) {

            chromaKeyFilter = new GPUImageChromaKeyBlendFilter();
            chromaKeyFilter.setColorToReplace(chromaConfig.red, chromaConfig.green, chromaConfig.blue);

            Bitmap backdrop = null;
            // backdropPath must be non-null here; an empty string skips decoding and falls through
            // to the default backdrop.
            if (chromaConfig.backdropPath.length() != 0) {
                backdrop = BitmapFactory.decodeFile(chromaConfig.backdropPath);
                if (backdrop != null) {
                    // Backdrops are cut to 16:9 before reaching the filter, whether user-picked or
                    // the bundled default.
                    backdrop = cropTo16x9(backdrop);
                }
            }

            // An empty path or a file that fails to decode falls back to the bundled default
            // backdrop. backdropPath is then cleared so the config no longer names that file.
            if (backdrop != null && backdrop.getWidth() != 0){
                chromaKeyFilter.setBitmap(backdrop);
            }else {
                Bitmap defaultBackdrop = BitmapFactory.decodeResource(getResources(), R.drawable.default_backdrop);
                defaultBackdrop = cropTo16x9(defaultBackdrop);
                chromaKeyFilter.setBitmap(defaultBackdrop);

                chromaConfig.backdropPath = "";
            }

            filter = chromaKeyFilter;
        } else {
            // With keying off, the stored backdrop path is dropped as well.
            chromaConfig.backdropPath = "";
            filter = new GPUImageFilter();
        }


        gpuImage.setFilter(filter);
    }

    /**
     * Acts only on the backdrop-pick request code, RESULT_OK and a non-null data URI. The URI is
     * resolved to a file path, the filter is rebuilt and the preview is redrawn from photoBitmap.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == requestPickImage) {
            if (resultCode == RESULT_OK) {
                if (intent != null) {
                    Uri uri = intent.getData();
                    if (uri != null){
                        chromaConfig.backdropPath = getPathFromUri(uri);
                        applyFilter();
                        previewImage.setImageBitmap(gpuImage.getBitmapWithFilterApplied(photoBitmap));
                    }
                }

            }
        }
    }

    /**
     * Both modes read movie_id and action_mode from the extras and share the work view and button
     * setup after the branch. With no extras, movieId stays 0 and photos stays null.
     */
    @Override
    protected void onCreate(final Bundle savedIns) {
        super.onCreate(savedIns);

        setContentView(R.layout.activity_moviemanager_selected);

        previewImage = (ImageView) findViewById(R.id.image_preview_select);
        titleText = (TextView) findViewById(R.id.title);
        movieItems = new ArrayList<MovieItem>();

        context = this;
        // Set up the sound effects
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundId = soundPool.load(getBaseContext(), R.raw.media_saved, 1);
        handler = new Handler();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            movieId = extras.getInt("movie_id");
            actionMode = extras.getString("action_mode");

            if (actionMode != null && actionMode.equals(ActionModes.PHOTO)) {
                // Chroma-key settings are loaded for this id and tagged with it before applyFilter
                // reads them.
                chromaConfig = database.getGreenscreenInfo(movieId, 2);
                chromaConfig.itemId = movieId;

                //set up filters
                gpuImage = new GPUImage(this);
                // gpuImage has to be created first, since applyFilter ends by setting the filter
                // on it.
                applyFilter();

                //set up photo
                photos = database.getImages(movieId);
                movieTitle = database.getMovieFile(movieId).title;

                // Only the first image is used as the photo, so at least one image row must exist
                // for the id.
                ClipItem clip = photos.get(0);
                photoBitmap = BitmapFactory.decodeFile(clip.path);
                // When the file cannot be decoded, onCreate ends here, so the work view and every
                // button listener below stay unset.
                if (photoBitmap == null)
                    return;

                photoPath = clip.path;
                previewImage.setImageBitmap(gpuImage.getBitmapWithFilterApplied(photoBitmap));

                PhotoInfo info = database.getPhotoInfo(movieId);
                Log.e("rotate photo selected", String.valueOf(info.rotation));
                // Rotation is applied to the ImageView, not the bitmap; the drawing-cache export
                // therefore captures it as displayed.
                previewImage.setRotation(info.rotation);

                titleText.setText(movieTitle);
            } else {
                // selected_index is stored but the play and edit intents always send 0.
                selectedIndex = extras.getInt("selected_index");
                photos = database.getImages(movieId);
                frameRate = database.getFrameRate(movieId);
                movieTitle = database.getMovieFile(movieId).title;
                movieItems = database.getAllMovieFiles();

                Bitmap bm = BitmapFactory.decodeFile(photos.get(0).path);
                previewImage.setImageBitmap(bm);
                titleText.setText(movieTitle);

                audioItems = database.getSoundsForMovie(movieId, 99);
                // Integer division, so 5 fps gives 200 ms and 12 fps gives 83 ms. A stored frame
                // rate of 0 throws ArithmeticException here.
                frameDelay = 1000 / frameRate;
            }
        }

        workLayout = (RelativeLayout) findViewById(R.id.work_layout);
        // The canvas is sized from the work layout's declared layout-param width and height, not
        // from measured sizes.
        workView = new StickerCanvasView(context, movieId, workLayout.getLayoutParams().width, workLayout.getLayoutParams().height);
        // Stickers are drawn for display and export only; they cannot be moved here.
        workView.setIsEditable(false);
        workLayout.addView(workView);
        workView.loadStickers();

        playButton = (LinearLayout) findViewById(R.id.btn_gallery_play);
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MovieManagerSelected.this, MovieEditorPlayActivity.class);
                intent.putExtra("movie_id", movieId);
                intent.putExtra("selected_index", 0);
                startActivity(intent);

            }
        });

        saveButton = (LinearLayout) findViewById(R.id.btn_gallery_save);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (actionMode != null && actionMode.equals(ActionModes.PHOTO)) {
                    showSavePhotoDialog();
                } else {
                    showDownloadDialog();
                }
            }
        });

        editButton = (LinearLayout) findViewById(R.id.btn_gallery_edit);
        editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (actionMode != null && actionMode.equals(ActionModes.PHOTO)) {
                    Intent editPhotoIntent = new Intent(MovieManagerSelected.this, PhotoEditorActivity.class);
                    editPhotoIntent.putExtra("movie_id", movieId);
                    startActivity(editPhotoIntent);
                }
                else{

                    // The editor receives the isThumbIconAvailable flag from the "movie_edit"
                    // preferences, defaulting to false when it is absent.
                    SharedPreferences prefs = MovieManagerSelected.this.getApplicationContext().getSharedPreferences("movie_edit", Context.MODE_PRIVATE);

                    Intent intent = new Intent(MovieManagerSelected.this, MovieEditorActivity.class);
                    intent.putExtra("movie_id", movieId);
                    intent.putExtra("selected_index", 0);
                    if(prefs != null){
                        intent.putExtra("isThumbIconAvailable", prefs.getBoolean("isThumbIconAvailable", false));
                    }
                    startActivity(intent);
                }
                // In both modes this screen closes after the editor is started, so returning from
                // the editor does not come back here.
                finish();
            }
        });

        deleteButton = (LinearLayout) findViewById(R.id.btn_gallery_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                MovieItem movieItem = database.getMovieFile(movieId);
                // The dialog picks its own text from actionMode; the passed message is not shown.
                showDeleteDialog("Are you sure you want to delete this");
            }
        });

        backButton = (ImageView) findViewById(R.id.btn_gallery_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                closeActivity();
            }
        });

        // Tapping the title opens the rename dialog prefilled with the text currently shown.
        titleText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showEditTitleDialog(getResources().getString(R.string.moviemanager_edittitle), titleText.getText().toString());
            }
        });

        // Photo mode has no playback, so the play button is hidden and the save label is replaced.
        if (actionMode != null && actionMode.equals(ActionModes.PHOTO)) {
            playButton.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.txt_save)).setText(R.string.moviemanager_download);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedIns) {
        super.onRestoreInstanceState(savedIns);
        // Restores the flag written in onSaveInstanceState under the same "isSaving" key.
        isSaving = savedIns.getBoolean("isSaving");
    }

    @Override
    public void onSaveInstanceState(Bundle savedIns) {
        super.onSaveInstanceState(savedIns);
        savedIns.putBoolean("isSaving", isSaving);
    }

    /**
     * Confirmation before a movie export; OK opens the resolution chooser with SAVE_ACTION.
     */
    private void showDownloadDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirmation_download);

        TextView btnsave = (TextView) dialog
                .findViewById(R.id.btn_ok);
        btnsave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                dialog.dismiss();
                showVideoFormatDialog(SAVE_ACTION);
            }
        });

        TextView btncancel = (TextView) dialog.findViewById(R.id.btn_no);
        btncancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Stickers are reloaded first so the drawing cache taken by savePhotoToStorage includes the
     * latest ones. The chime plays only when the file was written.
     */
    private void showSavePhotoDialog() {
        workView.loadStickers();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirmation_download);

        TextView dialog_title = (TextView) dialog.findViewById(R.id.dialog_title);
        dialog_title.setText(R.string.moviemanager_download);

        TextView text = (TextView) dialog.findViewById(R.id.text);
        text.setText(R.string.confirm_savephototosd);

        TextView btnsave = (TextView) dialog.findViewById(R.id.btn_ok);
        btnsave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (savePhotoToStorage())
                    soundPool.play(soundId, 100, 100, 1, 0, 1);
                dialog.dismiss();
            }
        });

        TextView btncancel = (TextView) dialog.findViewById(R.id.btn_no);
        btncancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Keeps the full width and cuts a vertically centred band of height width*9/16. For 1600x1200,
     * h is 900 and cropH is 150, giving rows 150 to 1049. For 1600x800, cropH is -50 and the
     * bitmap is returned unchanged. The multiplication runs before the division.
     */
    public static Bitmap cropTo16x9(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        h = w * 9/16;
        int cropH = (bmp.getHeight() - h) / 2;
        if (cropH > 0)
            return Bitmap.createBitmap(bmp, 0, cropH, w, h);

        return bmp;
    }

/**
 * Captures the work layout, meaning the preview plus the sticker canvas, as a JPEG at quality 90
 * in memory. It writes the JPEG to StikbotApp on external storage and broadcasts a media-scanner
 * request for the new file. The file name is the title with spaces turned to underscores plus a
 * yyyyMMdd_HHmmss stamp, such as My_Pic_<stamp>.jpg. Returns true after showing the saved dialog,
 * or false on IOException.
 */
private boolean savePhotoToStorage() {
        workLayout.setDrawingCacheEnabled(true);
        Bitmap bitmap = workLayout.getDrawingCache();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date now = new Date();
        String fileName = movieTitle.replace(" ", "_") + "_" + dateFormat.format(now) + ".jpg";

        File f = new File(Environment.getExternalStorageDirectory(), "StikbotApp");
        if (!f.exists()) {
            f.mkdirs();
        }
        String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/StikbotApp/" + fileName;

        File newfile = new File(savePath);
        try {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            newfile.createNewFile();

            FileOutputStream fo = new FileOutputStream(newfile);
            fo.write(bytes.toByteArray());
            fo.close();

            Uri contentUri = Uri.fromFile(newfile);
            mediaScanIntent.setData(contentUri);
            sendBroadcast(mediaScanIntent);

            showSavingDialog(getResources().getString(R.string.notify_saved));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Shows one frame per tick and reposts itself after frameDelay ms until the last frame has
     * been shown. stopPlayback releases only the media player; onDestroy removes this callback.
     */
    private Runnable slideshowTask = new Runnable() {
        @Override
        public void run() {

            // photoIndex persists between runs, so a restarted slideshow resumes from wherever the
            // last run left it. Each frame is decoded from disk on the main thread.
            String filename = photos.get(photoIndex).path;

            Bitmap bitmap = BitmapFactory.decodeFile(filename);
            previewImage.setImageBitmap(bitmap);
            Log.e("TIME IT", filename + " speed at " + frameDelay);

            photoIndex++;
            // With loopEnabled and more than 11 photos, playback rewinds ten frames instead of
            // restarting. For example, 25 photos give lastIndex 24 and a rewind to index 14.
            // Otherwise the index goes back to 0 and the slideshow ends.
            if (photoIndex > lastIndex())
            {
                tickCounter = 0;

                if (lastIndex() > 10 && loopEnabled)
                    photoIndex =  lastIndex() - 10;
                else
                {
                    photoIndex = 0;
                    stopPlayback();
                    return;
                }
            }

            Log.e("TIMER TICK", photoIndex + " at " + frameDelay );

            // Reposting this same runnable keeps a single chain of ticks, which onDestroy cancels
            // with removeCallbacks.
            handler.postDelayed(this, frameDelay);
        }
    };

    /**
     * Index of the last frame; an empty photo list gives -1.
     */
    private int lastIndex() {
        return photos.size() - 1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending slideshow ticks are cancelled before the player and sound pool are released, so
        // no frame runs after teardown.
        handler.removeCallbacks(slideshowTask);
        stopPlayback();
        soundPool.release();
    }

    /**
     * Does nothing when no player exists; the slideshow itself is not stopped here.
     */
    private void stopPlayback() {

        if (mediaPlayer != null)
        {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }
}
