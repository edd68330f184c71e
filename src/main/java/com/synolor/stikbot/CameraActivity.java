/*
 * Runs the stop-motion capture screen. It shows a live camera preview through a GPUImage surface,
 * can key out green or blue behind a backdrop picture, and saves each shot as a JPEG plus a
 * thumbnail that it records in MovieDatabase. A capture click goes through an optional self-timer
 * countdown into takePicture, whose callback writes the files, advances the frame and sequence
 * counters and re-enables the controls through scheduleUiReset. The inner CameraController owns
 * the android.hardware.Camera and reopens it whenever focus, white balance or the active lens
 * changes. The settings dialogs save their choices to SharedPreferences, and the shared busy flag
 * throttles taps, zoom and touch focus while the camera is working.
 */
package com.synolor.stikbot;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.synolor.stikbot.customviews.MagicTextView;
import com.synolor.stikbot.model.ChromaKeyConfig;
import com.synolor.stikbot.model.ClipItem;
import com.synolor.stikbot.navigation.AppState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageChromaKeyBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CameraActivity extends Activity {
    /**
     * Number of seek bar ticks that make one second of self-timer delay, so a progress of 25 reads
     * as 2 seconds after integer division.
     */
    private static int PROGRESS_PER_SECOND = 10;
    /**
     * Request code passed to the gallery pick in showBackdropDialog and matched again in
     * onActivityResult.
     */
    private int pickImageRequestCode = 3;
    private SeekBar sensitivitySeekBar;
    boolean gridOn = true, previewOn = true;
    /**
     * Shared lock set by capture, camera switching, zoom and touch handling; while it is true
     * those handlers return early. Each setter clears it again, either from a delayed Handler post
     * or from the picture callback.
     */
    boolean busy = false;
    boolean helpShown = false;
    /**
     * Delay before a capture in whole seconds; zero takes the picture at once.
     */
    private int selfTimerSeconds = 0;
    View settingsLayout;
    ImageButton switchCamButton, recordButton, timerButton, settingsButton, helpButton, proceedButton, menuButton,  backButton;
    ImageButton greenScreenButton, settingsToggleButton;

    TextView frameCounterLabel;
    TextView savingText;
    RelativeLayout helpLayout;

    /**
     * Seconds left in a running self-timer countdown, decremented once per run of countdownTask.
     */
    private int countdown = 0;
    /**
     * frameNumber counts frames inside the current sequence and wraps to 1 after
     * framesPerSequence; sequenceNumber starts at 1. movieId stays 0 until the first video capture
     * creates a movie record, and imageCount is the index given to the next stored image.
     */
    private int frameNumber = 0, sequenceNumber = 1, movieId = 0, imageCount = 0;
    private Context context;

    /**
     * Tells which screen opened the camera; the value "movieeditor_activity" hides the back
     * button, disables the menu and sends Back to the editor.
     */
    String sourceActivity = "startup_activity";
    private String actionMode = ActionModes.VIDEO;
    private int framesPerSequence = ActionModes.DEFAULT_FRAMES_PER_SEQUENCE;
    private CameraHelper cameraManager;
    MovieDatabase database = new MovieDatabase(this);
    private ChromaKeyConfig chromaSettings = new ChromaKeyConfig();
    private GPUImage gpuImage;
    /**
     * True while the system gallery is open for a backdrop pick, so onPause keeps the activity and
     * its filters alive instead of finishing it.
     */
    private boolean pickingImage = false;

    Boolean greenScreenActivated;

    ImageView gridImage, frameCounter;
    ImageView capturedPreview;
    TextView counterLabel;
    View touchArea;
    private Handler handler;
    private Button backdropButton;
    private TextView sensitivityLabel;
    /**
     * greenScreenFilter is the chroma key filter attached to gpuImage when keying is on, and the
     * sensitivity and colour controls change it in place. backdropFilter receives a plain filter
     * when keying is off. releaseFilters drops all of these references.
     */
    private GPUImageChromaKeyBlendFilter greenScreenFilter;
    private GPUImage backdropFilter;
    private GPUImageChromaKeyBlendFilter fallbackBackdropFilter;
    private CameraController cameraController;
    boolean leaving = false;

    /**
     * Tracks up to two pointers on the touch area so the touch listener can compare the span
     * between fingers at the start and now.
     */
    private MultiTouchTracker touchTracker = new MultiTouchTracker(2);
    private Vector2D firstTouch = null;
    private Vector2D secondTouch = null;
    private int cameraId = 0;
    SoundPool soundPool;
    int shutterSoundId;

    /**
     * Self-timer tick. Each run first decrements countdown and fires the shutter only once it
     * drops below zero. A 3 second timer therefore shows 2, 1 and 0 at one-second steps and takes
     * the picture on the fourth run, three seconds after the click. The capture handler makes the
     * first run directly; later runs are posted to handler, which onPause clears.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            countdown--;

            if (countdown < 0) {
                handler.removeCallbacks(countdownTask);
                counterLabel.setVisibility(View.INVISIBLE);
                countdown = 0;
                updateFrameCounterLabel();
                takePicture();
            }
            else {
                counterLabel.setText("" + countdown);
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Cuts a band with 16:9 proportions out of the vertical middle of the bitmap. For 1920 by 1440
     * the needed height is 1920 * 9 / 16 = 1080 and the top margin is (1440 - 1080) / 2 = 180, so
     * rows 180 to 1259 are kept. A bitmap already at 16:9 or wider gives a margin of zero or less
     * and is returned unchanged.
     */
    public static Bitmap cropTo16x9(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int neededHeight = w * 9 / 16;
        int topMargin = (h - neededHeight) / 2;

        if (topMargin > 0) {
            bitmap = Bitmap.createBitmap(bitmap, 0, topMargin, w, neededHeight);
        }

        return bitmap;
    }

    // Resolves a content URI to the file path of the image
    private String getImagePath(Uri contentUri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, projection, null, null, null);
        // Returns null when the resolver gives no cursor, and also when the DATA column is missing
        // or the result has no rows.
        if (cursor == null) return null;
        int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        String imgPath = null;

        if (index >= 0 && cursor.moveToFirst()) {
            imgPath = cursor.getString(index);
        }

        cursor.close();

        return imgPath;
    }

    /**
     * Re-enables the controls after a delay and refreshes the buttons that depend on capture
     * state. Raising AppState's foreground flag when the proceed button first appears marks that
     * frames exist, and showSavingDialog and backToHome read that flag later. The filter
     * sensitivity is applied again from chromaSettings so the preview keeps the value chosen in
     * the green screen dialog.
     */
    private void scheduleUiReset(int delay) {
        Handler resetHandler = new Handler();
        resetHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setControlsEnabled(true);

                if (frameNumber > 0) {
                    if (proceedButton.getVisibility() == View.INVISIBLE) {
                        proceedButton.setVisibility(View.VISIBLE);
                        AppState.getInstance().setInForeground(true);
                    }
                }

                // Picture mode never offers the proceed button, even after a capture.
                if (actionMode.equals(ActionModes.PICTURE)) {
                    proceedButton.setVisibility(View.INVISIBLE);
                }

                if (sourceActivity.equals("movieeditor_activity")){
                    backButton.setVisibility(View.INVISIBLE);
                }

                if (greenScreenFilter != null) {
                    greenScreenFilter.setThresholdSensitivity(chromaSettings.sensitivity / 100f);
                }
            }
        }, delay);
    }

    /**
     * Shows a single captured photo with use and discard choices. Use creates a new movie record
     * named from the image_title string plus a zero-padded random four-digit number, so 42 becomes
     * "0042", and stores the photo as its image 0. Discard deletes the photo and the thumbnail
     * that takePicture wrote next to it.
     */
    private void showPhotoPreview(final String photoPath) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_camera_photopreview);
        Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
        ImageView img = (ImageView) dialog.findViewById(R.id.photo_preview);
        img.setImageBitmap(bitmap);
        TextView btnUse = (TextView) dialog.findViewById(R.id.noti_button_use);
        btnUse.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int movieId = (int) database.insertMovieFile(getResources().getString(R.string.image_title) + String.format("%04d", new Random().nextInt(10000)));
                database.insertImage(photoPath, 0, movieId);
                database.insertPhotoInfo(movieId, 0, 0);
                dialog.dismiss();
            }
        });

        TextView btnDiscard = (TextView) dialog.findViewById(R.id.noti_button_discard);
        btnDiscard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                File file = new File(photoPath);
                file.delete();

                // The thumbnail name follows the rule used in takePicture: the ".jpg" ending
                // becomes "_thumb.jpg".
                String thumbPath = photoPath.replace(".jpg", "_thumb.jpg");

                file = new File(thumbPath);
                file.delete();

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Dims the main controls to 40 percent opacity and blocks their clicks while disabled, and
     * restores full opacity when enabled. It runs on every capture and reset, so it also applies
     * again the visibility rules for the editor source and for picture mode.
     */
    private void setControlsEnabled(boolean enabled) {
        float alpha = enabled ? 1.0f : 0.4f;

        backButton.setAlpha(alpha);
        settingsToggleButton.setAlpha(alpha);
        proceedButton.setAlpha(alpha);
        recordButton.setAlpha(alpha);
        frameCounter.setAlpha(alpha);
        frameCounterLabel.setAlpha(alpha);
        backButton.setEnabled(enabled);
        settingsToggleButton.setEnabled(enabled);
        proceedButton.setEnabled(enabled);
        recordButton.setEnabled(enabled);

        if (sourceActivity.equals("movieeditor_activity")){
            backButton.setVisibility(View.INVISIBLE);
        }

        if (actionMode.equals(ActionModes.PICTURE)) {
            frameCounter.setVisibility(View.INVISIBLE);
            frameCounterLabel.setVisibility(View.INVISIBLE);
        }
    }

    private boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Confirmation shown before leaving with captured frames; touching outside cannot cancel it,
     * so OK is the only way out. With openEditor set and the foreground flag up, OK opens
     * MovieEditorActivity for the current movieId and clears the flag. When the flag was already
     * down, OK simply clears it again. The activity finishes in every case.
     */
    private void showSavingDialog(final boolean openEditor) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirmation_saving);
        TextView okButton = (TextView) dialog.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                if (AppState.getInstance().getInForeground()) {
                    if (openEditor) {
                        Intent intent = new Intent(context, MovieEditorActivity.class);
                        intent.putExtra("movie_id", movieId);
                        startActivity(intent);
                        AppState.getInstance().setInForeground(false);
                    }
                }
                else {
                    AppState.getInstance().setInForeground(false);
                }

                finish();
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Drops the references to the GPUImage objects and filters so later checks see them as null.
     * It does not touch the camera, which CameraController.pause releases.
     */
    private void releaseFilters() {
        if (gpuImage != null) {
            gpuImage = null;
        }

        if (greenScreenFilter != null) {
            greenScreenFilter = null;
        }

        if (backdropFilter != null) {
            backdropFilter = null;
        }

        if (fallbackBackdropFilter != null) {
            fallbackBackdropFilter = null;
        }
    }

    /**
     * Formats the counter as sequence, colon, frame, with the frame padded to two digits. Sequence
     * 3 with frame 7 gives "3:07", frame 12 gives "3:12", and frame 0 after a resume gives "3:00".
     */
    private void updateFrameCounterLabel() {
        String text = sequenceNumber + ":";

        if (frameNumber < 10) {
            text += "0";
        }

        text += frameNumber;
        frameCounterLabel.setText(text);
    }

    /**
     * Owns the open android.hardware.Camera and the settings applied to it. Every setting change
     * releases the camera and opens it again, so openCamera is the one place where focus, white
     * balance, exposure and zoom reach the hardware and where the preview is bound to gpuImage.
     * zoomLevel survives those reopens and is applied again each time.
     */
    private class CameraController {
        private Camera camera;
        private int cameraId = 0;

        boolean whiteBalanceLock = false;
        boolean exposureLock = false;
        boolean autoFocus = false;
        /**
         * Zoom step from 0 to 4, changed only by zoomIn and zoomOut.
         */
        int zoomLevel = 0;

        public CameraController(boolean autoFocusOn, boolean whiteBalanceLockOn, boolean exposureLockOn, int cameraId) {
            autoFocus = autoFocusOn;
            exposureLock = exposureLockOn;
            whiteBalanceLock = whiteBalanceLockOn;
            this.cameraId = cameraId;
        }

        /**
         * Leaves camera null and returns when the camera cannot be opened. The preview size is
         * fixed at 720 by 480. The locks are set only when the device reports them as supported,
         * and a focus mode is set only when the device lists it: continuous picture focus for auto
         * focus, fixed focus otherwise.
         */
        private void openCamera(int cameraId) {
            camera = openCameraSafely(cameraId);
            if (camera == null) return;

            Camera.Parameters params = camera.getParameters();
            params.setPreviewSize(720, 480);

            if (params.isAutoExposureLockSupported()) {
                params.setAutoExposureLock(exposureLock);
            }

            if (params.isAutoWhiteBalanceLockSupported()) {
                params.setAutoWhiteBalanceLock(whiteBalanceLock);
            }

            if (autoFocus) {
                if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
            }
            else {
                if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                }
            }

            // Zoom moves in five steps, levels 0 to 4, each a fifth of the maximum with the
            // division done first. For example, maxZoom 99 gives a step of 19, so level 4 sets 76.
            // A camera without zoom (maxZoom 0) stays at 0.
            int zoom = params.getMaxZoom() / 5 * zoomLevel;

            if (zoom > 0 && zoom >= params.getMaxZoom()) {
                zoom = params.getMaxZoom() - 1;
            }

            params.setZoom(zoom);

            camera.setParameters(params);

            // Orientation and facing come from the activity's cameraManager; a front camera is
            // flipped vertically before GPUImage shows the preview.
            int cameraOrientation = cameraManager.getOrientation(CameraActivity.this, this.cameraId);
            CameraHelper.CameraInfo info = new CameraHelper.CameraInfo();
            cameraManager.fillCameraInfo(this.cameraId, info);
            boolean flipHorizontal = false;
            boolean flipVertical = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            gpuImage.setUpCamera(camera, cameraOrientation, flipHorizontal, flipVertical);
        }

        /**
         * Wraps the CameraHelper open call so any exception it throws comes back as null instead
         * of ending the activity.
         */
        private Camera openCameraSafely(int cameraId) {
            Camera camera;

            try {
                camera = cameraManager.getCamera(cameraId);
            } catch (Exception e) {
                e.printStackTrace();
                camera = null;
            }

            return camera;
        }

        /**
         * The preview callback is cleared before release so no frame is delivered to a released
         * camera. pause checks for an open camera before calling this.
         */
        private void releaseCamera() {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }

        public void startPreview() {
            openCamera(cameraId);
        }

        public void pause() {
            if (camera != null) releaseCamera();
        }

        /**
         * The focus mode is chosen only inside openCamera, so the new value takes effect by
         * releasing the camera and opening it again.
         */
        public void setAutoFocus(boolean autoFocusOn) {
            autoFocus = autoFocusOn;
            releaseCamera();
            openCamera(cameraId);
        }

        public void setWhiteBalanceLock(boolean lockOn) {
            whiteBalanceLock = lockOn;
            releaseCamera();
            openCamera(cameraId);
        }

        /**
         * Cycles through the cameras in index order and wraps at the count: with two cameras, 0
         * goes to 1 and 1 goes back to 0. Returns the new index so the activity can copy it into
         * its own cameraId, which takePicture uses to decide on mirroring.
         */
        public int switchCamera() {
            releaseCamera();
            cameraId = (cameraId + 1) % cameraManager.getCameraCount();
            openCamera(cameraId);
            return cameraId;
        }

        public boolean isAutoFocus() {
            return autoFocus;
        }

        public boolean isWhiteBalanceSupported() {
            if (camera == null) {
                return false;
            }

            Camera.Parameters params = camera.getParameters();
            return params.isAutoWhiteBalanceLockSupported();
        }

        public boolean isWhiteBalanceLock() {
            return whiteBalanceLock;
        }

        public boolean isZoomSupported() {
            if (camera == null) {
                return false;
            }

            Camera.Parameters params = camera.getParameters();
            return params.isZoomSupported();
        }

        /**
         * Moves up one of five zoom steps. The level is raised first and lowered back when it
         * reaches 5, so it stays in 0 to 4 and the call returns false at the top. With maxZoom 30
         * the step is 6 and the levels give zoom 0, 6, 12, 18 and 24. Returns false when no camera
         * is open or the camera has no zoom.
         */
        public boolean zoomIn() {
            if (camera == null) {
                return false;
            }

            Camera.Parameters params = camera.getParameters();

            if (params.isZoomSupported()) {
                zoomLevel++;

                if (zoomLevel < 5) {
                    int factor;
                    int zoom;
                    factor = params.getMaxZoom() / 5;
                    zoom = factor * zoomLevel;

                    if (zoom >= params.getMaxZoom()) {
                        zoom = params.getMaxZoom() - 1;
                    }

                    params.setZoom(zoom);
                    camera.setParameters(params);
                    Log.d("ZOOM LEVEL", "" + zoomLevel + " " + params.getMaxZoom() + " factor = " + factor);

                    return true;
                }
                else {
                    zoomLevel--;
                }
            }

            return false;
        }

        /**
         * Mirror of zoomIn: lowers the level and undoes the change when it would go below 0,
         * returning false at the bottom. With maxZoom 30, level 1 goes to zoom 0.
         */
        public boolean zoomOut() {
            if (camera == null) {
                return false;
            }

            Camera.Parameters params = camera.getParameters();

            if (params.isZoomSupported()) {
                zoomLevel--;

                if (zoomLevel >= 0) {
                    int factor;
                    int zoom;
                    factor = params.getMaxZoom() / 5;
                    zoom = zoomLevel * factor;

                    if (zoom >= params.getMaxZoom()) {
                        zoom = params.getMaxZoom() - 1;
                    }

                    params.setZoom(zoom);
                    camera.setParameters(params);
                    Log.d("ZOOM LEVEL", "" + zoomLevel + " " + params.getMaxZoom() + " factor = " + factor);
                    return true;
                }
                else {
                    zoomLevel++;
                }
            }

            return false;
        }
    }

    /**
     * Builds the camera settings dialog from the controller's current state and the activity's
     * flags. The switch listeners apply changes at once. White balance and focus reopen the camera
     * through the controller, and grid and preview change view visibility. The white balance
     * switch stays disabled when the camera does not support the lock, and the preview switch is
     * disabled in picture mode.
     */
    private void showSettingsDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_camera_settings);

        final Switch whiteBalanceSwitch = (Switch) dialog.findViewById(R.id.btn_whitebal);
        if (cameraController.isWhiteBalanceSupported()) {
            whiteBalanceSwitch.setChecked(cameraController.isWhiteBalanceLock());
            AppState.getInstance().tintSwitch(context, whiteBalanceSwitch, cameraController.isWhiteBalanceLock());
            whiteBalanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppState.getInstance().tintSwitch(context, whiteBalanceSwitch, isChecked);
                    cameraController.setWhiteBalanceLock(isChecked);
                }
            });
        }
        else {
            whiteBalanceSwitch.setEnabled(false);
        }

        final Switch focusSwitch = (Switch) dialog.findViewById(R.id.btn_switch_focus);
        focusSwitch.setChecked(cameraController.isAutoFocus());
        AppState.getInstance().tintSwitch(context, focusSwitch, cameraController.isAutoFocus());
        focusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppState.getInstance().tintSwitch(context, focusSwitch, isChecked);
                cameraController.setAutoFocus(isChecked);
            }
        });


        final Switch gridSwitch = (Switch) dialog.findViewById(R.id.btn_switch_grid);
        gridSwitch.setChecked(gridOn);
        AppState.getInstance().tintSwitch(context, gridSwitch, gridOn);
        gridSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                AppState.getInstance().tintSwitch(context, gridSwitch, isChecked);

                // Show or hide the grid over the camera preview.

                gridOn = isChecked;
                gridImage.setVisibility(gridOn ? View.VISIBLE : View.INVISIBLE);
            }
        });

        final Switch previewSwitch = (Switch) dialog.findViewById(R.id.btn_switch_preview);
        previewSwitch.setChecked(previewOn);
        AppState.getInstance().tintSwitch(context, previewSwitch, previewOn);
        previewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppState.getInstance().tintSwitch(context, previewSwitch, isChecked);

                // Show or hide the last captured image

                previewOn = isChecked;
                capturedPreview.setVisibility(previewOn ? View.VISIBLE : View.INVISIBLE);
            }
        });

        if (actionMode.equals(ActionModes.PICTURE)) {
            previewSwitch.setEnabled(false);
        }

        TextView tv = (TextView) dialog.findViewById(R.id.seekbar_counter);
        tv.setText(selfTimerSeconds + " s");

        // Progress is kept at PROGRESS_PER_SECOND ticks per second. A 3 second timer shows
        // progress 30, and a drag to 37 gives 37 / 10 = 3 seconds.
        SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.seek_bar);
        seekBar.setProgress(selfTimerSeconds * PROGRESS_PER_SECOND);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int lastValue = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lastValue = progress;
                TextView tv = (TextView) dialog.findViewById(R.id.seekbar_counter);
                tv.setText((lastValue / PROGRESS_PER_SECOND) + " s");

                selfTimerSeconds = (lastValue / PROGRESS_PER_SECOND);

                // The timer button's selected state shows whether a delay is set.
                if (selfTimerSeconds > 0) {
                    timerButton.setSelected(true);
                }
                else {
                    timerButton.setSelected(false);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // These keys match the ones loadCameraSettings reads at start. The focus and white balance
        // values come from the controller, so the saved values are the ones applied to the camera.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // commit writes synchronously before the dialog is gone.
                SharedPreferences pref = context.getApplicationContext().getSharedPreferences("camera_settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("isAWOn", cameraController.isWhiteBalanceLock());
                editor.putBoolean("isAFOn", cameraController.isAutoFocus());
                editor.putBoolean("isGridOn", gridOn);
                editor.putBoolean("isGAOn", previewOn);
                editor.putInt("self_timer", selfTimerSeconds);
                editor.commit();
            }
        });

        dialog.show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font handling applies to the views
        // inflated by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Leaves the camera by one of three routes. From the movie editor it returns to
     * MovieEditorActivity with the current movieId. Otherwise, when AppState is enabled and the
     * foreground flag shows captured frames, the saving dialog takes over and this method returns
     * without its own finish. When AppState is not enabled it opens FragmentManagerActivity.
     * Picture mode calls finish() early but still falls through to the same checks.
     */
    public void backToHome(View v){
        leaving = true;

        Intent intent;
        if (sourceActivity.equals("movieeditor_activity")){
            intent = new Intent(this, MovieEditorActivity.class);
            intent.putExtra("movie_id", movieId);
            startActivity(intent);
        }
        else {
            AppState.getInstance();
            if (AppState.enabled) {
                if (actionMode != null)
                {
                    if (actionMode.equals(ActionModes.PICTURE)) {
                        finish();
                    }
                }
                if (AppState.getInstance().getInForeground()) {
                    showSavingDialog(false);
                    return;
                }
                else {
                    AppState.getInstance().setInForeground(false);
                }
            }
            else {
                intent = new Intent(this, FragmentManagerActivity.class);
                startActivity(intent);
            }
        }
        finish();
    }

    /**
     * Starts one capture. The shutter sound plays before any guard. The click is then ignored
     * while no controller exists, while busy, while a capture is already running (record button
     * selected) or in green screen setup mode. The counter advances before the picture is taken:
     * with 12 frames per sequence, frame 12 of sequence 1 becomes frame 1 of sequence 2. Controls
     * are disabled here, and the picture callback re-enables them through scheduleUiReset.
     */
    public void buttonCameraCaptureDidClick(View v) {

        soundPool.play(shutterSoundId,100F,100F,1,0,1);

        if (cameraController == null)
            return; // on app loaded

        if (busy) {
            return;
        }

        if (recordButton.isSelected() == true) {
            return;
        }

        if (actionMode.equals(ActionModes.GREEN_SCREEN)) {
            return;
        }

        frameNumber++;

        if (frameNumber > framesPerSequence) {
            frameNumber = 1;
            sequenceNumber++;
        }

        recordButton.setSelected(true);
        busy = true;
        proceedButton.setAlpha(0.4f);
        settingsLayout.setVisibility(View.INVISIBLE);
        setControlsEnabled(false);

        if (selfTimerSeconds == 0) {
            counterLabel.setVisibility(View.INVISIBLE);
            updateFrameCounterLabel();
            takePicture();
        }
        else {
            countdown = selfTimerSeconds;
            counterLabel.setVisibility(View.VISIBLE);
            counterLabel.setText("" + countdown);
            // Runs the first tick directly. It decrements at once, so the number set on the label
            // just above is replaced by the next lower number straight away.
            countdownTask.run();
        }
    }

    /**
     * Toggles the help overlay; the help button is hidden while the overlay is shown.
     */
    public void buttonHelpDidClicked(View v) {
        helpShown = ! helpShown;
        if (helpShown) {
            helpLayout.setVisibility(View.VISIBLE);
            helpButton.setVisibility(View.INVISIBLE);
        } else {
            helpLayout.setVisibility(View.INVISIBLE);
            helpButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Drops the filters before the saving dialog, whose OK button can open the movie editor.
     */
    public void buttonNextDidClick(View v) {
        releaseFilters();
        showSavingDialog(true);
    }

    public void buttonSettingsDidClicked(View v) {
    }

    /**
     * Switches lens when the device has more than one camera, and blocks further switching,
     * capture and zoom for one second while the new camera opens.
     */
    public void buttonSwitchCamDidClicked(View v) {

        if (cameraController == null)
            return;

        if (busy) {
            return;
        }

        if (Camera.getNumberOfCameras() > 1) {
            busy = true;
            cameraId = cameraController.switchCamera();
            Handler busyResetHandler = new Handler();
            busyResetHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    busy = false;
                }
            }, 1000);
        } else {
            Toast.makeText(context, getResources().getString(R.string.notify_error_onecameraonly), Toast.LENGTH_LONG).show();
        }
    }

    public void buttonTimerDidClicked(View v) {
    }

    /**
     * Takes one zoom step and holds busy for one second, so this path gives at most one step per
     * second. The touch listener also calls it, with a null view, during a pinch.
     */
    public void buttonZoomInDidClicked(View v) {

        if (busy) {
            return;
        }

        if (cameraController.isZoomSupported()) {
            busy = true;
            cameraController.zoomIn();
            Handler busyResetHandler = new Handler();
            busyResetHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    busy = false;
                }
            }, 1000);
        } else {
            Toast.makeText(context, getResources().getString(R.string.notify_error_nocamerazoom), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same as zoom in, but one step out, with the same one-second hold on busy.
     */
    public void buttonZoomOutDidClicked(View v) {

        if (busy) {
            return;
        }

        if (cameraController.isZoomSupported()) {
            busy = true;
            cameraController.zoomOut();
            Handler busyResetHandler = new Handler();
            busyResetHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    busy = false;
                }
            }, 1000);
        } else {
            Toast.makeText(context, getResources().getString(R.string.notify_error_nocamerazoom), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns null when the "stikbot" folder cannot be created, and the capture is then dropped.
     * The .nomedia file keeps the folder out of the media scanner. Names have millisecond
     * resolution, so two captures in the same second get their own files.
     */
    private static File createOutputFile() {
        File dir = new File(Environment.getExternalStorageDirectory(), "stikbot");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }

        File nomedia = new File(dir, ".nomedia");
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
        return new File(dir.getPath() + File.separator + timestamp + ".jpg");
    }

    /**
     * Captures are written to external storage, so onResume finishes the activity unless this
     * reports MEDIA_MOUNTED.
     */
    private boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Restores the grid, preview and self-timer values from the camera_settings preferences and
     * builds the CameraController from the saved focus and white balance values, with exposure
     * lock always on. The controller is created here, so in onCreate this must run before any code
     * that uses cameraController. The camera itself opens later, in onResume.
     */
    private void loadCameraSettings() {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("camera_settings", Context.MODE_PRIVATE);
        if (pref != null) {

            // This block runs only when a controller already exists. On the call from onCreate the
            // field is still null, so the values reach the camera through the constructor below
            // instead.
            if (cameraController != null) {
                if (cameraController.isWhiteBalanceSupported()) {
                    cameraController.setWhiteBalanceLock(pref.getBoolean("isAWOn", false));
                }

                if (cameraController.isWhiteBalanceSupported()) {
                    cameraController.setAutoFocus(pref.getBoolean("isAFOn", false));
                }
            }

            gridOn = pref.getBoolean("isGridOn", true);
            previewOn = pref.getBoolean("isGAOn", true);
            selfTimerSeconds = pref.getInt("self_timer", 0);
            gridImage.setVisibility(gridOn ? View.VISIBLE : View.INVISIBLE);
            capturedPreview.setVisibility(previewOn ? View.VISIBLE : View.INVISIBLE);
            cameraController = new CameraController(pref.getBoolean("isAFOn", false), pref.getBoolean("isAWOn", false), true, cameraId);
        }
        else {
            cameraController = new CameraController(true, true, true, cameraId);
        }
    }

    /**
     * Rebuilds the GPUImage filter chain from chromaSettings. With keying on, it creates chroma
     * key filters whose sensitivity is the stored value as a fraction, so 39 becomes 0.39. The
     * backdrop is a bundled drawable named by bitmapId, the default drawable, or a file at
     * backdropPath. Bundled backdrops are cropped to 16:9, while a decoded file is used as it is.
     * A file that cannot be decoded falls back to the default and clears backdropPath, so the next
     * rebuild goes straight to the bundled images.
     */
    private void updateFilterChain() {
        GPUImage parentFilter;
        GPUImageFilter childFilter;

        if (chromaSettings.mode > ChromaKeyConfig.MODE_OFF) {
            greenScreenFilter = new GPUImageChromaKeyBlendFilter();
            fallbackBackdropFilter = new GPUImageChromaKeyBlendFilter();
            greenScreenFilter.setThresholdSensitivity(chromaSettings.sensitivity / 100f);
            fallbackBackdropFilter.setThresholdSensitivity(chromaSettings.sensitivity / 100f);
            greenScreenFilter.setColorToReplace(chromaSettings.red, chromaSettings.green, chromaSettings.blue);
            fallbackBackdropFilter.setColorToReplace(chromaSettings.red, chromaSettings.green, chromaSettings.blue);

            Bitmap backdropBitmap;

            if (chromaSettings.backdropPath.length() == 0) {
                Log.e("greenscreen", "empty");

                if (chromaSettings.bitmapId.length() > 0) {
                    // getIdentifier looks the drawable up by name at run time, so bitmapId has to
                    // match a drawable resource name such as the stikbot_stack ids listed in
                    // showGreenScreenDialog.
                    int backdropImgId = getResources().getIdentifier(chromaSettings.bitmapId, "drawable", getPackageName());
                    backdropBitmap = BitmapFactory.decodeResource(getResources(), backdropImgId);
                }
                else {
                    backdropBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_backdrop);
                }

                backdropBitmap = cropTo16x9(backdropBitmap);
                greenScreenFilter.setBitmap(backdropBitmap);
                chromaSettings.backdropPath = "";
            }
            else {
                Log.e("greenscreen", "not empty");
                backdropBitmap = BitmapFactory.decodeFile(chromaSettings.backdropPath);
                Log.e("greenscreen", chromaSettings.backdropPath);

                if (backdropBitmap == null || backdropBitmap.getWidth() == 0) {
                    backdropBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_backdrop);
                    backdropBitmap = cropTo16x9(backdropBitmap);
                    greenScreenFilter.setBitmap(backdropBitmap);
                    fallbackBackdropFilter.setBitmap(backdropBitmap);
                    chromaSettings.backdropPath = "";
                }
                else {
                    greenScreenFilter.setBitmap(backdropBitmap);
                }
            }

            // Only the pair chosen here is connected at the end. gpuImage gets the chroma filter
            // when keying is on, and backdropFilter gets a plain filter when it is off, after
            // gpuImage was reset to a pass-through filter.
            parentFilter = gpuImage;
            childFilter = greenScreenFilter;
        }
        else {
            chromaSettings.backdropPath = "";
            gpuImage.setFilter(new GPUImageFilter());
            parentFilter = backdropFilter;
            childFilter = new GPUImageFilter();
        }


        parentFilter.setFilter(childFilter);
    }


    /**
     * Fires the shutter and handles the JPEG in the callback. The callback shows the raw shot and
     * applies the chroma filter when keying is on. It writes the full image and a thumbnail next
     * to it, then either offers the photo (picture mode) or adds it as the next frame of the
     * movie. Every path ends by restarting the preview, clearing busy and the record button's
     * selected state, and scheduling a UI reset after 500 ms.
     */
    private void takePicture() {

        // The parameters are written back as read; the loop only logs the supported picture sizes.
        Camera.Parameters params = cameraController.camera.getParameters();

        cameraController.camera.setParameters(params);

        for (Camera.Size size: cameraController.camera.getParameters().getSupportedPictureSizes()){

            Log.i("ASDF", "Supported: "+size.width + "x" + size.height );

        }

        Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
            public void onPictureTaken(byte[] data, Camera camera) {

                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                capturedPreview.setImageBitmap(bmp);

                File pictureFile;

                // getBitmapWithFilterApplied runs the same chroma key filter used for the preview,
                // so the saved frame has the backdrop composited in.
                if (chromaSettings.mode > ChromaKeyConfig.MODE_OFF) {
                    Log.e("take picture", "with filter");
                    bmp = gpuImage.getBitmapWithFilterApplied(bmp);
                } else {
                    Log.e("take picture", "without filter");
                }


                pictureFile = createOutputFile();

                // When the stikbot folder cannot be created, the shot is dropped, but the preview
                // and controls are restored just as after a normal save.
                if (pictureFile == null) {
                    camera.startPreview();
                    scheduleUiReset(500);
                    recordButton.setSelected(false);
                    busy = false;
                    return;
                }

                try {
                    // Shots from any camera other than index 0 are mirrored before saving. The
                    // matrix first flips the image vertically (scale y by -1, then move it down by
                    // the height) and then turns it 180 degrees around the centre, which together
                    // mirror it left to right. These shots are saved at JPEG quality 100 and get a
                    // thumbnail 360 pixels high.
                    if (cameraId != 0) {

                        //Create a new image bitmap and attach a brand new canvas to it
                        Bitmap tempBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
                        Canvas tempCanvas = new Canvas(tempBitmap);

                        //Draw the image bitmap into the canvas
                        Paint paint = new Paint();
                        Matrix m = new Matrix();

                        m.setScale(1f, -1f);
                        m.postTranslate(0f, bmp.getHeight());
                        m.postRotate(180f, bmp.getWidth() / 2, bmp.getHeight() / 2);

                        //Draw image
                        tempCanvas.drawBitmap(bmp, m, paint);

                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        tempBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                        byte[] finalByte = bytes.toByteArray();
                        FileOutputStream fos;
                        fos = new FileOutputStream(pictureFile);
                        fos.write(finalByte);
                        fos.close();
                        bmp = tempBitmap;

                        int originalWidth = bmp.getWidth();
                        int originalHeight = bmp.getHeight();
                        // The thumbnail width keeps the aspect ratio at a height of 360: a 1280 by
                        // 720 image gives 360 * 1280 / 720 = 640.
                        int scaledWidth = 360 * originalWidth / originalHeight;
                        int scaledHeight = 360;
                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, scaledWidth, scaledHeight, false);

                        // Save thumbnail
                        bytes = new ByteArrayOutputStream();
                        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
                        String thumbPath = pictureFile.getAbsolutePath().replace(".jpg", "_thumb.jpg");
                        File file = new File(thumbPath);
                        file.createNewFile();
                        fos = new FileOutputStream(file);
                        fos.write(bytes.toByteArray());
                        fos.close();


                    }
                    else {
                        // Camera 0 saves the frame as it came from the camera, or as filtered, at
                        // quality 90.
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
                        FileOutputStream fos = new FileOutputStream(pictureFile);
                        fos.write(bytes.toByteArray());
                        fos.close();


                        int originalWidth = bmp.getWidth();
                        int originalHeight = bmp.getHeight();
                        // Same aspect rule at a height of 150: 1280 by 720 gives 150 * 1280 / 720
                        // = 266 after integer division.
                        int scaledWidth = 150 * originalWidth / originalHeight;
                        int scaledHeight = 150;
                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, scaledWidth, scaledHeight, false);

                        // Save thumbnail
                        bytes = new ByteArrayOutputStream();
                        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
                        String thumbPath = pictureFile.getAbsolutePath().replace(".jpg", "_thumb.jpg");
                        File file = new File(thumbPath);
                        file.createNewFile();
                        fos = new FileOutputStream(file);
                        fos.write(bytes.toByteArray());
                        fos.close();


                    }


                    // Picture mode hands the saved file to the preview dialog instead of a movie;
                    // the video modes store it as the next image.
                    if (actionMode.equals(ActionModes.PICTURE)) {
                        capturedPreview.setImageDrawable(null);
                        showPhotoPreview(pictureFile.getAbsolutePath());

                    } else {
                        // The first saved frame creates the movie record, named from the
                        // movie_title string plus a zero-padded random four-digit number; later
                        // frames reuse movieId.
                        if (movieId == 0) {
                            movieId = (int) database.insertMovieFile(getResources().getString(R.string.movie_title) + String.format("%04d", new Random().nextInt(10000)));

                        }

                        // imageCount is the frame's position in the movie and grows by one per
                        // stored frame; onCreate derives the frame counter from it when the screen
                        // is opened again.
                        database.insertImage(pictureFile.getAbsolutePath(), imageCount, movieId);
                        imageCount++;

                        if (previewOn)
                            capturedPreview.setImageBitmap(bmp);
                        else
                            capturedPreview.setImageDrawable(null);
                    }

                } catch (IOException e) {}

                // Reached after a save and after an I/O error alike. The preview has to be
                // restarted because the camera stops it once a picture is taken.
                camera.startPreview();
                scheduleUiReset(500);
                recordButton.setSelected(false);
                busy = false;
            }
        };

        // The two null callbacks skip the shutter and raw stages, so only the JPEG callback runs.
        cameraController.camera.takePicture(null, null, pictureCallback);
    }

    /**
     * Green screen dialog. Its starting state comes from chromakey_pref: whether keying is active,
     * the sensitivity (39 by default), and whether green or blue is the key colour. The main
     * switch turns keying on or off and rebuilds the filter chain. The type switch chooses green
     * or blue, and the seek bar sets the sensitivity live on the current filter. Dismissing the
     * dialog writes these choices back to chromakey_pref.
     */
    private void showGreenScreenDialog() {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("chromakey_pref", Context.MODE_PRIVATE);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_movieeditor_greenscreensetup);
        final TextView greenScreenOnText = (TextView) dialog.findViewById(R.id.greenscreen_on);
        final TextView mainScreenText = (TextView) dialog.findViewById(R.id.greenscreen_change);
        Boolean isGreenScreenOn;
        Boolean isGreenSelected;

        final Switch greenScreenSwitch = (Switch) dialog.findViewById(R.id.btn_switch_greenscreen);
        final Switch greenScreenTypeSwitch = (Switch) dialog.findViewById(R.id.btn_switch_screen);
        sensitivitySeekBar = (SeekBar) dialog.findViewById(R.id.seek_greenscreen_sensitivity);
        backdropButton = (Button) dialog.findViewById(R.id.btn_greenscreen_select);
        if (pref != null) {
            isGreenScreenOn = pref.getBoolean("isGreenScreenActivated", false);
            greenScreenActivated = isGreenScreenOn;
            chromaSettings.sensitivity = pref.getInt("chroma_sensitivity", 39);
            String id = pref.getString("bitmap_id", "");
            Log.d("bitmap_id", id);
            isGreenSelected = pref.getBoolean("isGreenScreenSelected", false);
        } else {
            isGreenScreenOn = chromaSettings.mode > ChromaKeyConfig.MODE_OFF;
            greenScreenActivated = isGreenScreenOn;
            chromaSettings.sensitivity = 39;
            // Without preferences, green counts as selected when the current key has any green in
            // it.
            isGreenSelected = chromaSettings.green >= 1 ? true : false;
        }
        AppState.getInstance().tintSwitch(context, greenScreenSwitch, isGreenScreenOn);
        greenScreenSwitch.setChecked(isGreenScreenOn);
        greenScreenOnText.setText(isGreenScreenOn ? R.string.button_on : R.string.button_off);
        greenScreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppState.getInstance().tintSwitch(context, greenScreenSwitch, isChecked);
                if (isChecked) {
                    // Switching on always ends with a green key and a green button. If the type
                    // switch was off, the line below first sets the blue background.
                    // setChecked(true) then fires the type listener, which sets the green key and
                    // the green background.
                    chromaSettings.mode = ChromaKeyConfig.MODE_GREEN;
                    if (greenScreenTypeSwitch.isChecked())
                        backdropButton.setBackgroundResource(R.drawable.bg_green_button);
                    else
                        backdropButton.setBackgroundResource(R.drawable.bg_blue_button);
                    greenScreenTypeSwitch.setChecked(true);
                    chromaSettings.red = 0.0f;
                    chromaSettings.blue = 0.0f;
                    chromaSettings.green = 1.0f;
                    AppState.getInstance().styleSwitch(context, greenScreenTypeSwitch, greenScreenTypeSwitch.isChecked());
                } else {
                    // Switching off unchecks the type switch, whose listener leaves the key colour
                    // alone because the main switch is already off. mainScreenText then gets the
                    // off text set further down, and bitmap_id is stored as "others" at once.
                    chromaSettings.mode = ChromaKeyConfig.MODE_OFF;
                    backdropButton.setBackgroundResource(R.drawable.bg_gray_button);
                    greenScreenTypeSwitch.setChecked(false);
                    AppState.getInstance().tintSwitch(context, greenScreenTypeSwitch, false);
                    greenScreenTypeSwitch.setThumbResource(R.drawable.bg_switch_selector);
                    SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("chromakey_pref", Context.MODE_PRIVATE).edit();
                    editor.putString("bitmap_id", "others");
                    editor.apply();
                    backdropButton.setText(getResources().getString(R.string.select_image));
                }

                if (chromaSettings.mode > ChromaKeyConfig.MODE_OFF) {
                    backdropButton.setEnabled(true);
                    sensitivitySeekBar.setEnabled(true);
                    greenScreenTypeSwitch.setEnabled(true);
                    sensitivitySeekBar.setAlpha(1);
                } else {
                    backdropButton.setEnabled(false);
                    sensitivitySeekBar.setEnabled(false);
                    greenScreenTypeSwitch.setEnabled(false);
                    sensitivitySeekBar.setAlpha(0.4f);
                    mainScreenText.setText(R.string.button_off);
                }

                greenScreenActivated = isChecked;

                greenScreenOnText.setText(greenScreenActivated ? R.string.button_on : R.string.button_off);
                // The filters are rebuilt right away, so the preview follows the switch without
                // the dialog being closed.
                updateFilterChain();
            }
        });

        // Display name of the selected backdrop.
        String backdropName = "";

        // With no file backdrop, the label comes from the bundled image id; an id not listed here
        // shows the select-image prompt.
        if (chromaSettings.backdropPath.length() == 0) {
            if (chromaSettings.bitmapId.equals("stikbot_stack1"))
                backdropName = "Back Alley";
            else if (chromaSettings.bitmapId.equals("stikbot_stack2"))
                backdropName = "Sky";
            else if (chromaSettings.bitmapId.equals("stikbot_stack3"))
                backdropName = "Beach";
            else if (chromaSettings.bitmapId.equals("stikbot_stack4"))
                backdropName = "Greenfield";
            else if (chromaSettings.bitmapId.equals("stikbot_stack5"))
                backdropName = "Space";
            else if (chromaSettings.bitmapId.equals("stikbot_stack6"))
                backdropName = "Resort";
            else if (chromaSettings.bitmapId.equals("stikbot_stack7"))
                backdropName = "OTG Set";
            else if (chromaSettings.bitmapId.equals("stikbot_stack8"))
                backdropName = "French Set";
            else if (chromaSettings.bitmapId.equals("stikbot_stack9"))
                backdropName = "Show Set";
            else if (chromaSettings.bitmapId.equals("stikbot_stack10"))
                backdropName = "Bedroom";
            else if (chromaSettings.bitmapId.equals("stikbot_stack11"))
                backdropName = "Botchelor Mansion";
            else if (chromaSettings.bitmapId.equals("stikbot_stack12"))
                backdropName = "Pirate Ship";
            else if (chromaSettings.bitmapId.equals("stikbot_stack13"))
                backdropName = "Backyard";
            else if (chromaSettings.bitmapId.equals("stikbot_stack14"))
                backdropName = "Wrestling Ring";
            else if (chromaSettings.bitmapId.equals("stikbot_stack15"))
                backdropName = "Runway";
            else if (chromaSettings.bitmapId.equals("stikbot_stack16"))
                backdropName = "Space Station";
            else if (chromaSettings.bitmapId.equals("stikbot_stack17"))
                backdropName = "Haunted House";
            else if (chromaSettings.bitmapId.equals("stikbot_stack18"))
                backdropName = "Graveyard";
            else if (chromaSettings.bitmapId.equals("stikbot_stack19"))
                backdropName = "Moon";
            else if (chromaSettings.bitmapId.equals("stikbot_stack20"))
                backdropName = "Football Stadium";
            else if (chromaSettings.bitmapId.equals("stikbot_stack21"))
                backdropName = "Dancefloor";
            else if (chromaSettings.bitmapId.equals("stikbot_stack22"))
                backdropName = "Auditorium Stage";
            else if (chromaSettings.bitmapId.equals("stikbot_stack23"))
                backdropName = "Jungle";
            else if (chromaSettings.bitmapId.equals("stikbot_stack24"))
                backdropName = "Winter";
            else if (chromaSettings.bitmapId.equals("cave"))
                backdropName = "Cave";
            else if (chromaSettings.bitmapId.equals("dancing"))
                backdropName = "Dancing";
            else if (chromaSettings.bitmapId.equals("desert_1"))
                backdropName = "Desert 1";
            else if (chromaSettings.bitmapId.equals("desert_2"))
                backdropName = "Desert 2";
            else if (chromaSettings.bitmapId.equals("desert_3"))
                backdropName = "Desert 3";
            else if (chromaSettings.bitmapId.equals("forest"))
                backdropName = "Forest";
            else if (chromaSettings.bitmapId.equals("france"))
                backdropName = "France";
            else if (chromaSettings.bitmapId.equals("ocean"))
                backdropName = "Ocean";
            else if (chromaSettings.bitmapId.equals("park_1"))
                backdropName = "Park 1";
            else if (chromaSettings.bitmapId.equals("park_2"))
                backdropName = "Park 2";
            else if (chromaSettings.bitmapId.equals("park_3"))
                backdropName = "Park 3";
            else if (chromaSettings.bitmapId.equals("wilderness"))
                backdropName = "Wilderness";
            else
                backdropName = getResources().getString(R.string.select_image);
        }
        else {
            // A file backdrop is labelled by its last path segment, so "/storage/pics/beach.jpg"
            // shows "beach.jpg".
            String[] parts = chromaSettings.backdropPath.split("/");
            backdropName = parts[parts.length - 1];
        }


        backdropButton.setText(backdropName);
        backdropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing this dialog runs its dismiss listener first, so the choices are saved
                // before the backdrop chooser opens.
                dialog.dismiss();
                showBackdropDialog();
            }
        });

        // With keying on, the type switch and button show the saved key colour; with it off,
        // everything is greyed and the type switch is disabled.
        if (isGreenScreenOn) {
            AppState.getInstance().styleSwitch(context, greenScreenTypeSwitch, isGreenSelected);
            greenScreenTypeSwitch.setChecked(isGreenSelected);
            backdropButton.setBackgroundResource(isGreenSelected ? R.drawable.bg_green_button : R.drawable.bg_blue_button);
            mainScreenText.setText(isGreenSelected ? R.string.green_screen : R.string.backdrop_screen);
        } else {
            AppState.getInstance().tintSwitch(context, greenScreenTypeSwitch, isGreenSelected);
            greenScreenTypeSwitch.setChecked(isGreenSelected);
            greenScreenTypeSwitch.setEnabled(false);
            backdropButton.setBackgroundResource(R.drawable.bg_gray_button);
            mainScreenText.setText(R.string.button_off);

        }

        greenScreenTypeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (greenScreenSwitch.isChecked())
                    AppState.getInstance().styleSwitch(context, greenScreenTypeSwitch, isChecked);
                else
                    AppState.getInstance().tintSwitch(context, greenScreenTypeSwitch, false);

                // Checked sets green to 1 and blue to 0. Unchecked sets the reverse, but only
                // while keying is on. Red is left as it is. The live filter, when present, gets
                // the new colour at once.
                if (isChecked) {
                    chromaSettings.blue = 0.0f;
                    chromaSettings.green = 1.0f;
                    backdropButton.setBackgroundResource(R.drawable.bg_green_button);
                } else {
                    if (greenScreenSwitch.isChecked()) {
                        chromaSettings.blue = 1.0f;
                        chromaSettings.green = 0.0f;
                        backdropButton.setBackgroundResource(R.drawable.bg_blue_button);
                    }
                }
                mainScreenText.setText(isChecked ? R.string.green_screen : R.string.backdrop_screen);
                if (greenScreenFilter != null) {
                    greenScreenFilter.setColorToReplace(chromaSettings.red, chromaSettings.green, chromaSettings.blue);
                }
            }
        });

        final TextView sensCounter = (TextView) dialog.findViewById(R.id.sens_counter);
        sensitivitySeekBar.setProgress(chromaSettings.sensitivity);
        // The counter shows the progress in tenths, with values below 20 shown as 0: progress 39
        // shows 3 and 15 shows 0.
        sensCounter.setText(String.valueOf(0 + (sensitivitySeekBar.getProgress() > 19 ? sensitivitySeekBar.getProgress() / 10 : 0)));

        sensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int lastValue = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sensCounter.setText(String.valueOf(0 + (progress > 19 ? progress / 10 : 0)));
                // The raw progress is stored as the sensitivity and applied as a fraction, so 45
                // becomes 0.45.
                chromaSettings.sensitivity = (progress);
                float sensitivity = chromaSettings.sensitivity / 100f;
                greenScreenFilter.setThresholdSensitivity(sensitivity);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        if (chromaSettings.mode > ChromaKeyConfig.MODE_OFF) {
            backdropButton.setEnabled(true);
            sensitivitySeekBar.setEnabled(true);
        } else {
            backdropButton.setEnabled(false);
            sensitivitySeekBar.setEnabled(false);
        }

        // The backdrop id is captured when the dialog opens, and that value is what the dismiss
        // listener saves.
        final String backdropId = chromaSettings.bitmapId;

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {

                SharedPreferences pref = context.getApplicationContext().getSharedPreferences("chromakey_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("isGreenScreenActivated", greenScreenActivated);
                editor.putBoolean("isGreenScreenSelected", greenScreenTypeSwitch.isChecked());
                editor.putString("bitmap_id", backdropId);

                // With keying off, the stored bitmap id becomes "others" and the button goes back
                // to the select-image prompt.
                if (!greenScreenActivated) {
                    backdropButton.setText(getResources().getString(R.string.select_image));
                    editor.putString("bitmap_id", "others");
                }

                editor.putInt("chroma_sensitivity", chromaSettings.sensitivity);
                editor.commit();
            }
        });

        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        // Only a successful gallery pick that carries a content URI changes the backdrop;
        // pickingImage is cleared on that path.
        if (requestCode == pickImageRequestCode && resultCode == RESULT_OK) {
            if (data != null && data.getData() != null) {
                Uri selectedImage = data.getData();

                // A provider that gives no file path leaves the built-in backdrop.
                String imagePath = getImagePath(selectedImage);
                chromaSettings.backdropPath = imagePath != null ? imagePath : "";
                updateFilterChain();
                pickingImage = false;
            }
        }
    }


    /**
     * Offers two backdrop sources. Built-in images are chosen in CameraGreenScreenImagesActivity.
     * Before it starts, the movie, image count, sensitivity, key colour, source screen and camera
     * index are saved to chromakey_pref, and this activity finishes. onCreate reads them back when
     * the extras name "camera_selectchromaimage_activity" as the source. Gallery images use
     * ACTION_PICK and come back through onActivityResult.
     */
    private void showBackdropDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_camera_backdropselect);

        Button button = (Button) dialog.findViewById(R.id.btn_builtin_images);
        button.setClickable(true);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SharedPreferences pref = getApplicationContext().getSharedPreferences("chromakey_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("movie_id", movieId);
                editor.putInt("image_count", imageCount);
                editor.putInt("chroma_sensitivity", chromaSettings.sensitivity);
                editor.putFloat("chroma_isgreen", chromaSettings.green);
                editor.putString("prev_action_request", sourceActivity);
                editor.putBoolean("isGreenScreenActivated", true);
                editor.putInt("mCameraID", cameraId);
                editor.apply();
                Intent intent = new Intent(CameraActivity.this, CameraGreenScreenImagesActivity.class);
                intent.putExtra("action_mode", actionMode);
                startActivity(intent);
                releaseFilters();
                finish();
            }
        });

        Button galleryButton = (Button) dialog.findViewById(R.id.btn_gallery_images);
        galleryButton.setClickable(true);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                // The pick starts only when some app can handle it. Setting pickingImage keeps
                // onPause from finishing the activity while the gallery is in front.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, pickImageRequestCode);
                    pickingImage = true;
                }
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        backToHome(null);
    }

    /**
     * Reads the mode and source from the extras, restores the capture position, finds the views
     * and sets their listeners, then sets up GPUImage, the controller and the layout for the mode.
     * The order matters: gridImage and capturedPreview must be found before loadCameraSettings
     * uses them, and gpuImage must exist before updateFilterChain runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Allows up to 10 simultaneous streams on the music stream; the shutter sound is loaded
        // once here and released in onDestroy.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC,0);
        shutterSoundId = soundPool.load(getBaseContext(), R.raw.shutter,1);

        setContentView(R.layout.activity_camera_v2);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            actionMode = bundle.getString("action_mode");
            sourceActivity = bundle.getString("activity_source");


            // Coming back from the built-in backdrop chooser, the capture state and key settings
            // come from chromakey_pref instead of the extras, and keying is forced on. The stored
            // prev_action_request puts back the screen that first opened the camera.
            if (sourceActivity != null && sourceActivity.equals("camera_selectchromaimage_activity")) {

                SharedPreferences pref = getApplicationContext().getSharedPreferences("chromakey_pref", Context.MODE_PRIVATE);
                movieId = pref.getInt("movie_id", 0);

                MovieDatabase mdb = new MovieDatabase(this);
                framesPerSequence = mdb.getFrameRate(movieId);

                imageCount = pref.getInt("image_count", 0);
                // Frame position from imageCount: with 30 images and 12 frames per sequence,
                // sequence = 30 / 12 = 2 and frame = 30 - 24 = 6. Sequence then becomes 3, shown
                // as "3:06". An exact multiple such as 24 gives frame 0 of sequence 3, and the
                // next capture makes it frame 1.
                sequenceNumber = imageCount / framesPerSequence;
                frameNumber = imageCount - framesPerSequence * sequenceNumber;
                sequenceNumber++;
                cameraId = pref.getInt("mCameraID", 0);

                sourceActivity = pref.getString("prev_action_request", "camera_selectchromaimage_activity");
                chromaSettings.mode = ChromaKeyConfig.MODE_GREEN;

                float chroma_isgreen = pref.getFloat("chroma_isgreen", 0.0f);
                chromaSettings.sensitivity = pref.getInt("chroma_sensitivity", 0);
                // Any positive saved green value selects a green key; otherwise the key is blue.
                if (chroma_isgreen > 0.0f){
                    chromaSettings.green = 1.0f;
                    chromaSettings.blue = 0.0f;
                }
                else {
                    chromaSettings.green = 0.0f;
                    chromaSettings.blue = 1.0f;
                }

                String id = bundle.getString("bitmap_id");
                if (id != null && id.length() > 0) {
                    chromaSettings.bitmapId = id;
                }
            }
            else {
                // Normal entry: the movie and image count come from the extras, and a missing key
                // gives 0 from getInt, which means a new movie.
                movieId = bundle.getInt("movie_id");

                framesPerSequence = database.getFrameRate(movieId);

                imageCount = bundle.getInt("image_count");
                sequenceNumber = imageCount / framesPerSequence;
                frameNumber = imageCount - framesPerSequence * sequenceNumber;
                sequenceNumber++;
            }
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        context = this;
        switchCamButton = (ImageButton) findViewById(R.id.button_switchcam);
        switchCamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonSwitchCamDidClicked(v);
            }
        });

        recordButton = (ImageButton) findViewById(R.id.button_record);

        SharedPreferences pref = getApplicationContext().getSharedPreferences("first_time_use", Context.MODE_PRIVATE);
        if (pref != null) {
            // When the first_time_use flag is set, every file directly inside the stikbot folder
            // is deleted once and the flag is cleared. dir.list() can return null, and the
            // NullPointerException catch covers that case.
            if (pref.getBoolean("value", false)) {
                File dir = new File(Environment.getExternalStorageDirectory(), "stikbot");

                if (dir.isDirectory()) {
                    if (dir.exists()) {
                        String[] children = dir.list();

                        try {
                            if (children.length > 0) {
                                Log.e("stikbot", "Folder deleted successfully");
                                for (int i = 0; i < children.length; i++) {
                                    new File(dir, children[i]).delete();
                                }

                            }
                        } catch (NullPointerException npe) {
                            npe.printStackTrace();
                        }
                    }
                }

                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("value", false);
                editor.apply();

            }
        }


        handler = new Handler();
        counterLabel = (TextView) findViewById(R.id.counter_label);

        if (actionMode.equals(ActionModes.PICTURE)) {
            counterLabel.setVisibility(View.INVISIBLE);
        }

        gridImage = (ImageView) findViewById(R.id.grid_img);
        timerButton = (ImageButton) findViewById(R.id.button_timer);
        settingsButton = (ImageButton) findViewById(R.id.button_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingsDialog();
            }
        });

        helpButton = (ImageButton) findViewById(R.id.button_camera_help);
        helpLayout = (RelativeLayout) findViewById(R.id.layout_help);

        frameCounterLabel = (TextView) findViewById(R.id.frame_counter_label);
        frameCounter = (ImageView) findViewById(R.id.frame_counter);
        savingText =  (TextView) findViewById(R.id.text_Saving) ;
        savingText.setVisibility(View.INVISIBLE);


        if (actionMode.equals(ActionModes.PICTURE)) {
            frameCounterLabel.setVisibility(View.INVISIBLE);
            frameCounter.setVisibility(View.INVISIBLE);
        }


        backButton =  (ImageButton) findViewById(R.id.btn_back);
        capturedPreview = (ImageView) findViewById(R.id.captured_image_preview);
        touchArea = findViewById(R.id.touch_area);

        // Touch-downs and zoom steps set busy briefly, which rate limits pinch steps and focus changes.
        // With two pointers, a shorter current span than the starting span steps zoom in, and a
        // longer span steps zoom out.
        touchArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                firstTouch = null;
                secondTouch = null;

                if (e == null || touchTracker == null) {
                    return true;
                }
                if (busy) {
                    return true;
                }

                touchTracker.updatePointers(e);

                Log.e(">>> TOUCHED ", "lockFocus");

                // Each new touch switches the camera to fixed focus, which releases the camera and
                // opens it again.
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    if (busy) {
                        return true;
                    }

                    busy = true;

                    cameraController.setAutoFocus(false);

                }

                if (touchTracker.countActivePointers() == 2) {
                    firstTouch = touchTracker.getStartPoint(0);
                    secondTouch = touchTracker.getStartPoint(1);
                    Vector2D start = touchTracker.getStartVector(0, 1);
                    Vector2D current = touchTracker.getCurrentVector(0, 1);
                    float startLength = start.length();
                    float currentLength = current.length();
                    Log.e(">>>> SCALE", (startLength / currentLength) + " " + startLength + " " + currentLength);

                    if (currentLength < startLength) {
                        if (busy) {
                            return true;
                        }

                        buttonZoomInDidClicked(null);
                    }
                    else if (currentLength > startLength) {
                        if (busy) {
                            return true;
                        }

                        buttonZoomOutDidClicked(null);
                    }
                }

                // The reset posted here clears busy 500 ms after the event that got past the busy
                // check; events arriving in between return early and post nothing.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        busy = false;
                    }
                }, 500);

                return true;
            }
        });

        proceedButton = (ImageButton) findViewById(R.id.button_proceed_next);
        proceedButton.setVisibility(View.INVISIBLE);

        menuButton = (ImageButton) findViewById(R.id.button_menu);
        // From the movie editor, the menu is shown selected but disabled. Otherwise it leads to
        // the movie manager, by setting AppState's pendingScreen when AppState is enabled or by
        // starting MovieManagerActivity, and then finishes.
        if (!sourceActivity.equals("movieeditor_activity")) {
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppState.getInstance();
                    if (AppState.enabled)
                        AppState.getInstance().pendingScreen = "MovieManagerFragment";
                    else {
                        Intent intent = new Intent(CameraActivity.this, MovieManagerActivity.class);
                        intent.putExtra("activity_source", "camera_activity");
                        startActivity(intent);
                        releaseFilters();
                    }

                    finish();
                }
            });
        }
        else{
            menuButton.setSelected(true);
            menuButton.setEnabled(false);
            menuButton.setAlpha(0.4f);
        }

        // gpuImage renders the camera preview into the layout's GLSurfaceView; backdropFilter is a
        // second GPUImage that is not bound to a view.
        gpuImage = new GPUImage(this);
        backdropFilter = new GPUImage(this);
        gpuImage.setGLSurfaceView((GLSurfaceView) findViewById(R.id.surfaceView));

        cameraManager = new CameraHelper(this);

        // Creates the CameraController; the camera itself opens in onResume.
        loadCameraSettings();
        settingsToggleButton = (ImageButton) findViewById(R.id.btn_settings);
        settingsToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                settingsLayout.setVisibility(settingsLayout.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        });

        settingsLayout = (View) findViewById(R.id.layout_setting);

        // The controls stay disabled for two seconds while the camera starts.
        setControlsEnabled(false);
        scheduleUiReset(2000);


        greenScreenButton = (ImageButton) findViewById(R.id.button_greenscreen);
        greenScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                greenScreenButton.setSelected(true);
                showGreenScreenDialog();

            }
        });

        // Green screen setup mode hides the capture controls and disables recording. It forces a
        // green key with the "stikbot_stack5" backdrop and shows an on-screen sensitivity slider,
        // whose value goes straight to greenScreenFilter as progress / 100.
        if (actionMode.equals(ActionModes.GREEN_SCREEN)) {
            LinearLayout controlMenu = (LinearLayout) findViewById(R.id.control_menu);
            controlMenu.setVisibility(View.INVISIBLE);

            RelativeLayout cameraControl = (RelativeLayout) findViewById(R.id.camera_control);
            cameraControl.setVisibility(View.INVISIBLE);

            LinearLayout seekbarLayout = (LinearLayout) findViewById(R.id.seekbar_layout);
            seekbarLayout.setVisibility(View.VISIBLE);

            frameCounterLabel.setVisibility(View.INVISIBLE);
            chromaSettings.mode = ChromaKeyConfig.MODE_GREEN;
            recordButton.setEnabled(false);

            sensitivityLabel = (TextView) findViewById(R.id.seekbar_sensitivity_label);
            sensitivityLabel.setText(getResources().getString(R.string.sensitivity) + " : 0.30");

            chromaSettings.bitmapId = "stikbot_stack5";
            SeekBar seekBar = (SeekBar) findViewById(R.id.seek_greenscreen_sensitivity_main);
            seekBar.setProgress(30);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                int lastValue = 0;

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    float sensitivity = progress / 100f;

                    sensitivityLabel.setText(getResources().getString(R.string.sensitivity) + " : " + sensitivity);
                    greenScreenFilter.setThresholdSensitivity(sensitivity);
                }

                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        // Built after the mode settings above, so green screen mode starts with its forced key and
        // backdrop.
        updateFilterChain();

        MagicTextView magicText = (MagicTextView) findViewById(R.id.txt_camera_type);
        if (actionMode.equals(ActionModes.VIDEO)) {
            magicText.setText(R.string.animate_video_mode);
        }
        else if (actionMode.equals(ActionModes.PICTURE)) {
            magicText.setText(R.string.animate_picture_mode);
            frameCounterLabel.setVisibility(View.INVISIBLE);
        }


        // The mode banner fades out over 2.5 seconds.
        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(2500);
        fadeOut.setFillAfter(true); // Required to keep the label invisible
        magicText.startAnimation(fadeOut);

        if (magicText.getAlpha() == 0.0f) {
            magicText.setVisibility(View.GONE);
        }
    }

    /**
     * Releases the camera and stops any countdown. Unless the gallery is open for a backdrop pick,
     * the filters are dropped and the activity finishes 500 ms later, so leaving the screen ends
     * it.
     */
    @Override
    protected void onPause() {
        cameraController.pause();
        handler.removeCallbacks(countdownTask);
        super.onPause();

        if (!pickingImage) {
            releaseFilters();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 500);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Uses the same key that onSaveInstanceState writes.
        cameraId = savedInstanceState.getInt("mCameraID");
    }

    /**
     * Opens the camera, rebuilds the filters, turns the self-timer off and, for a video movie in
     * progress, shows its last stored frame. busy is held for 500 ms while the preview starts. The
     * activity then finishes when the device has no camera or external storage is not mounted.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (cameraController == null) {
            backToHome(null);
        }

        busy = true;
        cameraController.startPreview();
        updateFilterChain();
        selfTimerSeconds = 0;
        countdown = 0;

        if (movieId > 0 && actionMode.equals(ActionModes.VIDEO)) {
            ArrayList<ClipItem> clips = database.getImages(movieId);
            // The preview shows the last item that getImages returns for the movie.
            Bitmap bitmap = BitmapFactory.decodeFile(clips.get(clips.size() - 1).path);
            capturedPreview.setImageBitmap(bitmap);
        }
        else {
            capturedPreview.setImageDrawable(null);
        }

        recordButton.setSelected(false);

        Handler busyResetHandler = new Handler();
        busyResetHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                busy = false;
            }
        }, 500);

        updateFrameCounterLabel();

        if (! hasCamera(this)) {
            Toast.makeText(context, getResources().getString(R.string.notify_error_nocamera), Toast.LENGTH_LONG).show();
            finish();
        } else if (! isSdCardMounted()) {
            Toast.makeText(context, getResources().getString(R.string.notify_error_nosdcard), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mCameraID", cameraId);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Releases the shutter sound loaded in onCreate.
        soundPool.release();
        super.onDestroy();
    }
}
