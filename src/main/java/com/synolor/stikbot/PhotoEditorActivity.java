/*
 * Shows a saved project's photo with a chroma-key backdrop filter and a sticker canvas on top, and
 * saves the result. onCreate loads the movie's chroma-key settings, photo info and first clip from
 * MovieDatabase. It runs the photo through gpuImage with the filter chosen by applyBackdrop and
 * adds a StickerCanvasView over it. Stickers and text are added in child activities that write to
 * the database; canvas.saveStickers runs before one opens, and onResume reloads the stickers.
 * Leaving goes through buttonBackDidClicked, which writes a 200-pixel-wide thumbnail and then, on
 * the dialog's OK, stores rotation, square mode, chroma-key settings and stickers.
 */
package com.synolor.stikbot;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synolor.stikbot.model.ChromaKeyConfig;
import com.synolor.stikbot.model.ClipItem;
import com.synolor.stikbot.model.PhotoInfo;
import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageChromaKeyBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Photo Editor Activity to handle Backdrop & Photo Editor page.
 */
public class PhotoEditorActivity extends Activity {
    //側邊黑色區域
    RelativeLayout leftBar;
    /**
     * Both bars are widened in onResume to half of the screen's width minus its height, and are
     * shown only in square mode, so together they frame a centered square.
     */
    RelativeLayout rightBar;

    //照片
    ImageView photoView;
    /**
     * Holds the photo and the sticker canvas; saveThumbnail captures its drawing cache.
     */
    RelativeLayout workArea;

    //操作列
    ImageButton bringToBackButton;
    ImageButton bringToFrontButton;
    ImageButton trashButton;
    /**
     * Created in onCreate from the work area's layout size and movieId; its stickers are written
     * by saveStickers before another screen opens and read again by loadStickers in onResume.
     */
    StickerCanvasView canvas;
    RelativeLayout helpPanel;
    ImageButton helpButton;

    //音效
    SoundPool soundPool;
    /**
     * Id returned by soundPool.load in onCreate; the pool itself is released in onDestroy.
     */
    int savedSoundId;

    /**
     * Applies the current filter to originalBitmap; each applyBackdrop call replaces its filter.
     */
    private GPUImage gpuImage;
    private GPUImageChromaKeyBlendFilter backdropFilter;
    /**
     * Unfiltered photo decoded in onCreate; every refresh filters this bitmap rather than the
     * shown one, so a new backdrop is not applied on top of an old one.
     */
    private Bitmap originalBitmap;

    /**
     * Request code matched in onActivityResult to tell a picked backdrop image apart from other
     * results.
     */
    private int pickRequestCode = 2;

    String photoPath;
    boolean helpShown = false;
    /**
     * squareMode and rotated are loaded from PhotoInfo in onCreate and written back by saveProject
     * as 1 or 0 and 180 or 0.
     */
    boolean squareMode = false;
    boolean rotated = false;

    /**
     * Chroma-key settings of this movie for type 2; onActivityResult sets backdropPath,
     * applyBackdrop may clear it, and saveProject stores the object only while mode is above
     * MODE_OFF.
     */
    private ChromaKeyConfig photoSettings;
    /**
     * Taken from the movie_id extra and used as the key of every database call and passed on to
     * the child activities; stays 0 when there are no extras.
     */
    int movieId = 0;
    String movieName = "";


    /**
     * Crop image in square shape.
     */
    public static Bitmap cropSquare(Bitmap viewBitmap) {

        int width = viewBitmap.getWidth();
        int height = viewBitmap.getHeight();

        // The square side is the shorter edge, and the longer edge is centered. For 1080×1920:
        // shorter is 1080, diffWidth -420 gives startX 0, and diffHeight 420 gives startY 420, so
        // rows 420 to 1499 are kept.
        int shorter = height > width ? width : height;
        int diffWidth = (width - height) / 2;
        int startX = diffWidth < 0 ? 0 : diffWidth;
        int diffHeight = (height - width) / 2;
        int startY = diffHeight < 0 ? 0 : diffHeight;

        // The height argument reduces to width when the bitmap is taller and to height otherwise,
        // which is the shorter edge in both cases, so the result is square.
        return Bitmap.createBitmap(viewBitmap, startX, startY,
                shorter, height > width ? (height - (height - width)) : height);
    }

    private void refreshOverlay(boolean allowEditing) {
    }

    public static Bitmap cropTo16by9(Bitmap viewBitmap) {

        int width = viewBitmap.getWidth();
        int height = viewBitmap.getHeight();
        // Height a 16:9 frame of this width would have; for 1920×1440 it is 1080, giving offset
        // 180, so rows 180 to 1259 are kept.
        int storyViewHeight = 9 * width / 16;
        int offset = (height - storyViewHeight) / 2;

        if (offset > 0) {

            return Bitmap.createBitmap(viewBitmap, 0, offset, width, storyViewHeight);
        } else {

            // Images exactly 16:9 or wider have an offset of zero or below and are returned
            // uncropped; for 1920×1080 the offset is 0.
            return viewBitmap;
        }
    }


    private void saveProject() {

        // Each record is deleted first and inserted again rather than updated. Rotation is stored
        // as 180 or 0 and square mode as 1 or 0, the forms onCreate reads back with a
        // greater-than-zero test.
        MovieDatabase dataStore = new MovieDatabase(this);

        //Save photo info
        dataStore.deletePhotoInfo(movieId);
        int rotationDegrees = rotated ? 180 : 0;
        int isSquare = squareMode ? 1 : 0;
        Log.e("rotate saving", String.valueOf(rotationDegrees));
        dataStore.insertPhotoInfo(movieId, rotationDegrees, isSquare);

        //Save Chroma key settings
        dataStore.deleteGreenscreenInfo(movieId, 2);
        // With keying turned off, the row deleted above is not written again, so no chroma-key
        // settings remain stored for this movie.
        if (photoSettings.mode > ChromaKeyConfig.MODE_OFF) {

            dataStore.insertGreenscreenInfo(photoSettings);
        }
    }

    /**
     * Picks the filter for gpuImage from photoSettings. Any backdrop that cannot be used falls
     * back to default_backdrop, and backdropPath is then cleared so a later saveProject does not
     * store the unusable path.
     */
    private void applyBackdrop() {

        GPUImageFilter filter;

        if (photoSettings.mode > ChromaKeyConfig.MODE_OFF) {

            backdropFilter = new GPUImageChromaKeyBlendFilter();
            backdropFilter.setColorToReplace(photoSettings.red, photoSettings.green, photoSettings.blue);
            if (photoSettings.backdropPath != null && photoSettings.backdropPath.length() != 0) {

                Bitmap bitmap = BitmapFactory.decodeFile(photoSettings.backdropPath);
                if (bitmap != null) {
                    bitmap = cropTo16by9(bitmap);
                }
                // Covers both a file that cannot be decoded and an empty bitmap. The default
                // backdrop is cropped the same way, so both sources reach the filter at 16:9 or
                // wider.
                if (bitmap == null || bitmap.getWidth() == 0) {

                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_backdrop);
                    bitmap = cropTo16by9(bitmap);
                    backdropFilter.setBitmap(bitmap);
                    photoSettings.backdropPath = "";
                } else {

                    backdropFilter.setBitmap(bitmap);
                }
            } else {

                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_backdrop);
                bitmap = cropTo16by9(bitmap);
                backdropFilter.setBitmap(bitmap);
                photoSettings.backdropPath = "";
            }
            filter = backdropFilter;
        } else {

            // With keying off no backdrop is used, so the path is cleared and a plain
            // GPUImageFilter, which leaves the photo as it is, replaces any key filter.
            photoSettings.backdropPath = "";
            filter = new GPUImageFilter();
        }

        // Only the filter changes here; callers must filter originalBitmap again and show it, as
        // onCreate and onActivityResult do.
        gpuImage.setFilter(filter);
    }

    /**
     *自訂貼圖操作英面
     * Button handle for jumping to the add clipart page.
     *
     * @param view clicked view
     */
    public void buttonAddClipartDidClicked(View view) {

        // Stickers on the canvas are written out first, since the next screen adds a row to the
        // database and onResume reloads the stickers with loadStickers.
        canvas.saveStickers();
        Intent intent = new Intent(this, PhotoEditorAddClipartActivity.class);
        intent.putExtra("movie_id", movieId);
        startActivity(intent);
    }

    /**
     *打字操作英面
     * Button handle for jumping to the add text page.
     *
     * @param view clicked view
     */
    public void buttonAddTextDidClicked(View view) {

        // Same save-then-open order as the clipart button, so canvas edits are not lost when
        // onResume reloads the stickers.
        canvas.saveStickers();
        Intent intent = new Intent(this, PhotoEditorAddTextActivity.class);
        intent.putExtra("movie_id", movieId);
        startActivity(intent);
    }

    public void buttonBackDidClicked(View view) {

        // The thumbnail is written at once, but the project settings and stickers are stored only
        // when the dialog's OK is pressed.
        saveThumbnail();
        showSavedDialog(getResources().getString(R.string.noti_saved_picture));
    }


    /**
     * Button handle for showing the quick help dialog.
     * @param view clicked view
     */
    public void buttonHelpDidClicked(View view) {

        // Each click flips between showing the help panel and showing the help button; this method
        // never leaves both visible.
        helpShown = !helpShown;
        if (helpShown) {
            helpPanel.setVisibility(View.VISIBLE);
            helpButton.setVisibility(View.INVISIBLE);

            refreshOverlay(false);
        } else {
            helpPanel.setVisibility(View.INVISIBLE);
            helpButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Button handle for rotating photo.
     *
     * @param view clicked view
     */
    public void buttonSettingsDidClicked(View view) {

        // Toggles the view between 0 and 180 degrees without changing the bitmap; saveProject
        // stores the flag as the rotation value.
        if (rotated) {
            photoView.setRotation(0);
            rotated = false;
        } else {
            photoView.setRotation(180);
            rotated = true;
        }

        Log.e("rotate photo isRotated", String.valueOf(rotated));
    }

    private void saveThumbnail() {

        // The selection is cleared before the capture; because the canvas is a child of workArea,
        // it appears in the capture together with the photo.
        canvas.clearSelection();

        Bitmap thumbnail = null;
        // Thumbnails are 200 pixels wide, with the height keeping the aspect ratio: a 1080×1080
        // capture becomes 200×200, and a 1920×1080 one becomes 200×112 after integer division.
        int width = 200;
        int height = 0;

        workArea.setDrawingCacheEnabled(true);
        Bitmap viewBitmap = workArea.getDrawingCache();
        // In square mode only the centered square of the capture is kept.
        if (squareMode) {
            viewBitmap = cropSquare(viewBitmap);
        }
        height = viewBitmap.getHeight() * width / viewBitmap.getWidth();
        thumbnail = Bitmap.createScaledBitmap(viewBitmap, width, height, false);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        // String.replace changes each ".jpg" in the path, so clip.jpg becomes clip_thumb.jpg.
        String thumbnailPath = photoPath.replace(".jpg", "_thumb.jpg");
        File thumbnailFile = new File(thumbnailPath);

        // A failed write is only printed, and the caller still goes on to show the saved dialog.
        try {
            thumbnailFile.createNewFile();
            FileOutputStream fo;
            fo = new FileOutputStream(thumbnailFile);
            // The inner finally closes the stream even when the write throws.
            try {
                fo.write(stream.toByteArray());
            } finally {
                fo.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //Show dialog when the picture is saved
    private void showSavedDialog(String noti) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirmation_saving);

        TextView txtNoti = (TextView) dialog.findViewById(R.id.text);
        txtNoti.setText(noti);

        TextView btnOK = (TextView) dialog.findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only this button saves the project and stickers and closes the editor.
                saveProject();
                canvas.saveStickers();
                finish();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Other request codes, cancelled picks and results without data are ignored. When the path
        // lookup yields null, applyBackdrop falls back to the default backdrop and clears the
        // path.
        if (requestCode == pickRequestCode) {
            if (resultCode == RESULT_OK) {
                if (intent != null && intent.getData() != null) {

                    Uri selectedImageUri = intent.getData();
                    photoSettings.backdropPath = getPathFromUri(selectedImageUri);
                    applyBackdrop();
                    photoView.setImageBitmap(gpuImage.getBitmapWithFilterApplied(originalBitmap));
                }
            }
        }
    }

    /**
     * Looks up the file path for a content URI. Returns null when the query yields no row or no
     * data column.
     */
    private String getPathFromUri(Uri contentUri) {

        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, projection, null, null, null);
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        String path = null;
        // Only the first row is read, and only when the data column exists.
        if (column_index >= 0 && cursor.moveToFirst()) {
            path = cursor.getString(column_index);
        }
        cursor.close();

        return path;
    }

    @Override
    public void onBackPressed() {

        // Routes the system back key through the same thumbnail-and-dialog steps as the back
        // button instead of closing the screen directly.
        buttonBackDidClicked(null);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoeditor);

        // Allows up to 10 simultaneous streams on the music stream.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        savedSoundId = soundPool.load(getBaseContext(), R.raw.media_saved, 1);

        leftBar = (RelativeLayout) findViewById(R.id.instagram_left);
        helpPanel = (RelativeLayout) findViewById(R.id.help_panel);
        helpButton = (ImageButton) findViewById(R.id.button_help);
        rightBar = (RelativeLayout) findViewById(R.id.instagram_Right);

        //照片區域
        photoView = (ImageView) findViewById(R.id.image1);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshOverlay(false);
            }
        });

        Bundle extras = getIntent().getExtras();
        // Without extras, movieId stays 0 and no settings, photo or bitmap are loaded.
        if (extras != null) {

            movieId = extras.getInt("movie_id");
            MovieDatabase dataStore = new MovieDatabase(this);

            //Retrieve Chroma key settings
            photoSettings = dataStore.getGreenscreenInfo(movieId, 2);
            // itemId is set to movieId, so the object later passed to insertGreenscreenInfo
            // carries this movie's id.
            photoSettings.itemId = movieId;

            //處理照片相關
            gpuImage = new GPUImage(this);
            // The filter is set before the photo is first shown, because the shown bitmap comes
            // from gpuImage.
            applyBackdrop();

            //撈出帶有imagePath資訊的陣列
            ArrayList<ClipItem> imagesArray = dataStore.getImages(movieId);
            movieName = dataStore.getMovieFile(movieId).title;
            // Only the first clip of the movie is edited; its path also determines the thumbnail
            // file name.
            ClipItem photo = imagesArray.get(0);
            originalBitmap = BitmapFactory.decodeFile(photo.path);
            photoPath = photo.path;
            photoView.setImageBitmap(gpuImage.getBitmapWithFilterApplied(originalBitmap));

            //retrieve photo info
            PhotoInfo photoInfo = dataStore.getPhotoInfo(movieId);
            Log.e("rotate photo editor", String.valueOf(photoInfo.rotation));
            // Any stored rotation above 0 counts as rotated, and isInstagram above 0 turns on
            // square mode, which onResume uses for the side bars.
            photoView.setRotation(photoInfo.rotation);
            rotated = photoInfo.rotation > 0;
            squareMode = photoInfo.isInstagram > 0;
        }

        //初始化區域
        workArea = (RelativeLayout) findViewById(R.id.workarea_layout);
        // These are the layout's declared values, not measured sizes, since layout has not run yet
        // in onCreate.
        int width = workArea.getLayoutParams().width;
        int height = workArea.getLayoutParams().height;
        canvas = new StickerCanvasView(this, movieId, width, height);
        canvas.setIsEditable(true);
        // Added last, so the canvas is drawn over the photo and is included in the work area's
        // capture.
        workArea.addView(canvas);

        refreshOverlay(true);
        canvas.clearSelection();

        //操作Panel Action
        bringToBackButton = (ImageButton) findViewById(R.id.bring_to_back);
        // The three panel buttons act on the canvas's selected sticker: they send it back, bring
        // it forward, or remove it.
        bringToBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                canvas.sendToBack();
                refreshOverlay(true);
            }
        });

        bringToFrontButton = (ImageButton) findViewById(R.id.bring_to_front);
        bringToFrontButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                canvas.bringToFront();
                refreshOverlay(true);
            }
        });

        trashButton = (ImageButton) findViewById(R.id.trash_view);
        trashButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                canvas.removeSelected();
                refreshOverlay(true);
            }
        });
    }

    /*
     * On Resume
     */
    @Override
    protected void onResume() {

        super.onResume();

        //讀取自訂貼圖
        canvas.loadStickers();

        // Each bar gets half of the width left beside a square as tall as the screen; on a
        // 1920×1080 display barWidth is (1920 - 1080) / 2 = 420.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int barWidth = (size.x - size.y) / 2;
        leftBar.getLayoutParams().width = barWidth;
        rightBar.getLayoutParams().width = barWidth;
        leftBar.requestLayout();
        rightBar.requestLayout();

        // The bars are sized on every resume but shown only in square mode.
        int visibility = (squareMode ? View.VISIBLE : View.INVISIBLE);
        leftBar.setVisibility(visibility);
        rightBar.setVisibility(visibility);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Frees the sound pool created in onCreate.
        soundPool.release();
    }
}
