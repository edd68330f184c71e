/*
 * Runs a camera screen that captures one still per press, either as a frame of a stop-motion movie
 * or as a standalone photo, with an optional chroma-key backdrop composited by a GPUImageView. The
 * lifecycle drives the camera: onResume opens it directly or once the TextureView surface exists,
 * the device callback builds the preview session after a delay, and onPause closes it and stops
 * the background thread. A press goes through an optional countdown into takePicture. From there
 * it either runs the camera2 focus and exposure state machine into an ImageReader and saveTask,
 * or, with the key on, saves a GPU view snapshot into onPictureSaved. Both paths write one shared
 * preview JPEG and pass it to ImageSaveTask with this fragment as callback; onResult stores the
 * frame in MovieDatabase and posts uiRefreshTask, which shows the result and unlocks the controls
 * that the shared busy flag held.
 */
package com.synolor.stikbot;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.android.gpuimage.GPUImageChromaKeyBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * onClick serves the views registered with setOnClickListener(this), onResult receives
 * ImageSaveTask results, and onPictureSaved receives the GPU view snapshot.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraFragment extends Fragment
        implements View.OnClickListener, AutoFitListener,
        ImageSaveTask.SaveCallback, GPUImageView.OnPictureSavedListener {

    /**
     * Countdown label shown while the self-timer runs; showSettingsDialog declares a local
     * variable of the same name for its own seekbar label.
     */
    TextView counterLabel;

    //== main view elements ==
    ImageView gridImage;
    ImageButton switchCamButton;
    ImageButton recordButton;
    ImageButton helpButton;
    ImageButton nextButton;
    ImageButton menuButton;
    ImageButton greenScreenButton;
    ImageButton settingsButton;
    TextView frameCounterLabel;
    ImageButton timerButton;
    ImageButton backButton;
    ImageButton settingsToggleButton;
    ImageView frameCounter;
    ImageView capturedPreview;
    MagicTextView cameraTypeText;
    RelativeLayout helpLayout;
    LinearLayout savingLayout;
    /**
     * soundPool and soundId are loaded in onViewCreated and released in onDestroyView; the shutter
     * sound on capture is played through shutterPlayer.
     */
    SoundPool soundPool;
    int soundId;
    MediaPlayer shutterPlayer;
    View touchArea;
    View settingsLayout;

    /**
     * Zoom step read by applyCropRegion; the click and pinch handlers keep it within 0 to 4, and
     * onResume resets it to 0.
     */
    private int zoomLevel = 0;
    /**
     * Self-timer length in whole seconds, where zero means capture at once; countdownSeconds is
     * the remaining count while countdownTask runs, and a nonzero value makes the record button
     * refuse presses.
     */
    private int timerSeconds = 0;
    private int countdownSeconds = 0;
    /**
     * frameNumber and sequenceNumber form the label from updateFrameCounter; onResult advances
     * them after each stored frame, wrapping frameNumber to 1 and raising sequenceNumber once it
     * passes framesPerMovie.
     */
    private int frameNumber = 0;
    /**
     * Raised on each accepted record press; scheduleUiRefresh uses a nonzero count to set the
     * foreground flag again for the movie-editor source.
     */
    private int takeCount = 0;
    private int sequenceNumber = 1;

    /**
     * Chooses the lens that setUpCameraOutputs picks; it also drives the mirror step in saveTask
     * and the AE choice in applyAeMode.
     */
    private boolean frontFacing = false;
    /**
     * Shared guard for record, zoom, pinch, settings and camera switch: each sets it before
     * starting, and clearBusyAfterDelay, uiRefreshTask and the session error paths clear it.
     */
    private boolean busy = false;
    /**
     * Requested 3A modes that applyAwbMode, applyAeMode and applyAfMode write into requestBuilder;
     * onResume forces all three back to true.
     */
    boolean whiteBalanceAuto = true;
    boolean exposureAuto = true;
    boolean focusContinuous = true;
    boolean gridOn = true;
    boolean previewOn = true;
    boolean showTip = true;
    /**
     * Set for the selected camera in setUpCameraOutputs, true when the device lists more than one
     * mode; they gate the mode setters, the settings switches and which modes captureStillPicture
     * copies.
     */
    boolean afSupported = false;
    boolean awbSupported = false;
    boolean aeSupported = false;
    /**
     * Mirrors the activation switch of the green screen dialog and is the value that dialog saves;
     * the filter itself follows chromaConfig.mode.
     */
    Boolean greenScreenOn = false;
    String actionSource = "startup_activity";
    /**
     * One of the ActionModes values: VIDEO stores frames into a movie, PICTURE shows a
     * keep-or-discard dialog, and GREEN_SCREEN hides the capture controls and makes the record
     * button do nothing.
     */
    private String actionMode = ActionModes.VIDEO;
    /**
     * Renders preview frames through the current filter while the chroma key is on and is made
     * invisible when it is off.
     */
    private GPUImageView gpuImageView;
    private GPUImageChromaKeyBlendFilter gpuFilter;

    private Button selectImageButton;
    private SeekBar greenScreenSensitivity;

    /**
     * Gallery image set by setBackdropSource; applyBackdropFilter decodes it whenever
     * chromaConfig.backdropPath is non-empty.
     */
    private Uri backdropUri;

    /**
     * Database id of the movie being filled, where 0 means none yet and onResult creates one on
     * the first stored frame; imageCount is the index given to the next inserted image.
     */
    int movieId = 0;
    int imageCount = 0;
    int framesPerMovie = ActionModes.DEFAULT_FRAMES;

    /**
     * Chroma key state shared by the filter builder, both dialogs and the capture path: a mode
     * above MODE_OFF turns the key on, red, green and blue pick the replaced color, sensitivity is
     * a slider value divided by 100 for the filter, and bitmapId or backdropPath pick the
     * backdrop.
     */
    private ChromaKeyConfig chromaConfig = new ChromaKeyConfig();

    /**
     * Maps display rotation to the JPEG orientation in degrees used by captureStillPicture, so
     * ROTATION_0 gives 90 and ROTATION_90 gives 0; a rotation missing from the map would read as
     * 0.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    /**
     * Seekbar ticks per timer second: a 3-second timer is shown at progress 30, and progress 47
     * reads back as 4 seconds through integer division.
     */
    private static int progressScale;

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
        progressScale = 10;
    }

    boolean isReady = true;

    /**
     * True while the gallery picker is open so that onPause leaves the host activity running;
     * setBackdropSource clears it.
     */
    private boolean returningFromGallery = false;
    /**
     * Keeps at most one renderTask queued: it is set when a frame is queued and cleared after that
     * frame reaches gpuImageView or after an out-of-memory error.
     */
    boolean previewBusy = false;
    /**
     * Set by takePicture while the GPU view saves a snapshot and cleared in onPictureSaved; in
     * between, no new frames are pushed into the view.
     */
    private boolean gpuCapturePending = false;

    /**
     * Opens the camera once the preview surface exists, refits the transform when the surface is
     * resized, and with the chroma key on copies displayed frames into gpuImageView.
     */
    private final TextureView.SurfaceTextureListener textureListener
            = new TextureView.SurfaceTextureListener() {

        // Rotates a landscape snapshot by -90 degrees, stretches it to previewSize, keeps a
        // centred band matching the screen aspect and scales it to width 1280. For a 1920x1080
        // previewSize on a 2160x1080 screen, scaleHeight = 1920*1080/2160 = 960 and startY =
        // (1080-960)/2 = 60, so rows 60 to 1019 remain, and the final bitmap is 1280x640.
        private Runnable renderTask =  new Runnable(){

            @Override
            public void run() {

                Bitmap textureViewBitmap = textureView.getBitmap();

                if (textureViewBitmap != null && previewSize != null && textureViewBitmap.getWidth() > 0) {
                    try {
                        Matrix matrix = new Matrix();
                        if (textureViewBitmap.getWidth() > textureViewBitmap.getHeight()) {
                            matrix.postRotate(-90);
                        }
                        Bitmap bitmap = Bitmap.createBitmap(textureViewBitmap, 0, 0, textureViewBitmap.getWidth(), textureViewBitmap.getHeight(), matrix, false);
                        if (bitmap != null) {
                            int screenWidth = getScreenSize()[0];
                            int screenHeight = getScreenSize()[1];
                            bitmap = Bitmap.createScaledBitmap(bitmap, previewSize.getWidth(), previewSize.getHeight(), false);
                            // The crop is skipped when the stretched frame already has the exact
                            // screen size, and also when startY comes out zero or negative because
                            // the frame is not taller than the screen aspect.
                            if (!(bitmap.getWidth() == screenWidth && bitmap.getHeight() == screenHeight)) {
                                int bitmapWidth = bitmap.getWidth();
                                int bitmapHeight = bitmap.getHeight();
                                int scaleHeight = bitmapWidth * screenHeight / screenWidth;
                                int startY = (bitmapHeight - scaleHeight) / 2;
                                if (startY > 0) {
                                    bitmap = Bitmap.createBitmap(bitmap, 0, startY, bitmapWidth, scaleHeight);
                                }
                            }

                            // The height follows the screen aspect rather than the cropped bitmap,
                            // so an uncropped frame is stretched to that aspect.
                            bitmap = Bitmap.createScaledBitmap(bitmap, 1280, screenHeight * 1280 / screenWidth, false);

                            gpuImageView.setImage(bitmap);

                            previewBusy = false;
                        }
                    } catch (OutOfMemoryError e) {
                        handleOutOfMemory();
                        previewBusy = false;
                    }
                }
            }
        };

        // Built without a looper argument, so it posts to the looper of the thread that constructs
        // the fragment; renderTask reads the TextureView and updates the GPU view on that thread.
        private Handler renderHandler = new Handler();

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture,
                                              int width, int height) {
            openCamera(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture,
                                                int width, int height) {
            configureTransform(width, height);

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {

            // Called for every new preview frame; frames are dropped while a render is queued or a
            // GPU snapshot is being saved, so the view is not changed during that save.
            if (texture == null)
                return;
            if (previewBusy) return;
            if (gpuCapturePending) return;


            // previewBusy is claimed before the mode check, and the else branch hands it straight
            // back when the key is off.
            previewBusy = true;
            //if green is activated
            if (chromaConfig.mode > ChromaKeyConfig.MODE_OFF)
                renderHandler.post(renderTask);
            else
                previewBusy = false;
        }

    };

    boolean transitioning = false;

    /**
     * The open device, or null before onOpened and after a close, disconnect or error; the delayed
     * session build and the capture and settings helpers test it first.
     */
    private CameraDevice cameraDevice;

    /**
     * Every callback except onClosed gives back the cameraLock permit taken in openCamera, so
     * closeCamera, which takes the same permit, waits until the open attempt has ended.
     */
    private final CameraDevice.StateCallback cameraStateCallback
            = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice cameraDeviceParam) {
            // Releases the permit taken in openCamera. The preview session is built one second
            // later on a Handler bound to this callback's thread, if this device is still open.
            cameraLock.release();
            cameraDevice = cameraDeviceParam;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (cameraDevice == cameraDeviceParam)
                        createCameraPreviewSession();
                }
            }, 1000);
        }

        @Override
        public void onDisconnected(CameraDevice cameraDeviceParam) {
            cameraLock.release();
            cameraDeviceParam.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDeviceParam, int error) {
            cameraLock.release();
            cameraDeviceParam.close();
            cameraDevice = null;
            // An error also ends the host activity, while a disconnect only drops the device.
            Activity activity = getActivity();
            if (null != activity) {
                activity.finish();
            }
        }

        @Override
        public void onClosed(CameraDevice camera) {

        }
    };

    /**
     * Camera callbacks, the image listener and saveTask run on this thread; startBackgroundThread
     * creates it in onResume and stopBackgroundThread ends it in onPause.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    /**
     * Rebuilt by setUpCameraOutputs for each opened camera and closed by closeCamera; its surface
     * is the second output of the preview session and the only target of still captures.
     */
    private ImageReader imageReader;
    /**
     * Path of the frame being saved, replaced at the start of each save in saveTask or
     * onPictureSaved and read by onResult and the photo preview buttons.
     */
    private File outputFile;

    private final ImageReader.OnImageAvailableListener imageAvailableListener
            = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {
            // acquireNextImage hands the image to latestImage; saveTask closes it in its finally
            // block, which returns the buffer to the two-image reader.
            latestImage = reader.acquireNextImage();
            Log.e("Camera2BasicFragment", "start saving pictures");
            backgroundHandler.post(saveTask);
        }

    };
    private Image latestImage = null;
    private String errorMessage = "";
    /**
     * Runs on backgroundHandler. It decodes the JPEG from the image's single plane, scales it to
     * width 1280 keeping the aspect (a 1366x768 frame becomes 1280x719 after integer division),
     * rewrites the shared preview file and passes it on through processPreviewImage. A failure
     * stores errorMessage and posts uiRefreshTask, so the controls are released anyway.
     */
    private Runnable saveTask = new Runnable() {
        @Override
        public void run() {

            // A fresh timestamped path is taken for each image; if the folder cannot be made it is
            // null, and onResult then skips the database step.
            outputFile = createOutputFile();
            if (latestImage != null) {
                ByteBuffer buffer = latestImage.getPlanes()[0].getBuffer();
                final byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                try {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bitmap != null && bitmap.getHeight() > 0) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, 1280, bitmap.getHeight() * 1280 / bitmap.getWidth(), false);

                    } else {
                        bitmap = null;
                    }
                    // Deleted before writing, as takePicture also does, so uiRefreshTask decodes
                    // either this frame or nothing.
                    File previewFile = new File(Environment.getExternalStorageDirectory() + "/stikbot/previewfile.jpg");
                    if (previewFile.exists()) {
                        previewFile.delete();
                    }

                    Log.e("Camera2BasicFragment", "saving picture to preview");
                    if (bitmap != null && bitmap.getHeight() > 0) {
                        // The vertical flip, the translate back into view and the 180-degree turn
                        // about the centre add up to a left-right mirror of the front-camera
                        // frame.
                        if (frontFacing) {
                            Bitmap dest = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                            Canvas canvas = new Canvas(dest);
                            Paint paint = new Paint();
                            Matrix matrix = new Matrix();
                            matrix.setScale(1, -1);
                            matrix.postTranslate(0, bitmap.getHeight());
                            matrix.postRotate(180, bitmap.getWidth()/2, bitmap.getHeight()/2);
                            canvas.drawBitmap(bitmap, matrix, paint);

                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            dest.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            byte[] byteArray = stream.toByteArray();
                            try (OutputStream previewOutput = new FileOutputStream(previewFile)) {
                                previewOutput.write(byteArray);
                            }
                        } else {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            byte[] byteArray = stream.toByteArray();
                            try (OutputStream previewOutput = new FileOutputStream(previewFile)) {
                                previewOutput.write(byteArray);
                            }
                            stream.close();
                        }

                        // ImageSaveTask is given the path of the file just written, so this runs
                        // only after that write completed.
                        processPreviewImage();
                    } else {
                        Log.e("Camera2BasicFragment", "Not ready to save image.  Bitmap does not exist.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = "Exception occured while takeing pictures.";
                    uiRefreshHandler.postDelayed(uiRefreshTask, 500);
                    Log.e("Camera2BasicFragment", "exception occured while taking pictures.");
                } catch (OutOfMemoryError e) {
                    errorMessage = "Out of memory error occurred.";
                    uiRefreshHandler.postDelayed(uiRefreshTask, 2000);
                    e.printStackTrace();
                    Log.e("Camera2BasicFragment", "taking picture is out of memory");
                } finally {
                    // Runs for every outcome inside the non-null branch, including a decode that
                    // returned null, so the image always goes back to the reader.
                    buffer.clear();
                    latestImage.close();
                }
            }
        }

    };

    /**
     * Repeating preview request last built from requestBuilder; resetAutoFocus restarts it after
     * each still, and the zoom, AF and AWB setters rebuild it whenever they change the builder.
     */
    private CaptureRequest previewRequest;
    /**
     * Preview builder shared by every request in this class: modes, crop and trigger values set on
     * it persist into later builds, and captureStillPicture copies its AF, AE, AWB and crop
     * values.
     */
    private CaptureRequest.Builder requestBuilder;
    /**
     * Current step of the still-capture sequence read by captureCallback.process; results are
     * ignored in STATE_PREVIEW and in STATE_PICTURE_TAKEN, which lasts until resetAutoFocus or a
     * settings change sets STATE_PREVIEW again.
     */
    private int captureState = STATE_PREVIEW;
    private static final int STATE_PREVIEW = 0;
    private static final int STATE_WAITING_LOCK = 1;
    private static final int STATE_WAITING_PRECAPTURE = 2;
    private static final int STATE_WAITING_NON_PRECAPTURE = 3;
    private static final int STATE_PICTURE_TAKEN = 4;
    private String cameraId;
    private AutoFitTextureView textureView;
    private Size previewSize;
    /**
     * One permit guarding open and close: openCamera takes it with a 2.5 s timeout, the device
     * callbacks give it back, and closeCamera holds it while tearing down.
     */
    private Semaphore cameraLock = new Semaphore(1);
    private CameraCaptureSession captureSession;
    /**
     * Characteristics of the camera chosen by setUpCameraOutputs, read later for minimum focus
     * distance, orientation, active array size and digital zoom.
     */
    private CameraCharacteristics cameraCharacteristics;

    private CameraCaptureSession.CaptureCallback captureCallback
            = new CameraCaptureSession.CaptureCallback() {

        // Runs for both partial and total results on backgroundHandler. It advances captureState toward
        // a single captureStillPicture call. Setting STATE_PICTURE_TAKEN matters because later
        // results then fall through the switch, so the same request cannot trigger a second
        // capture.
        private void process(CaptureResult result) {
            switch (captureState) {
                case STATE_PREVIEW: {
                    break;
                }
                case STATE_WAITING_LOCK: {
                    // A null AF state means the result reports no AF information, so the still is
                    // taken straight away.
                    Integer currentAfState = result.get(CaptureResult.CONTROL_AF_STATE);
                    if (currentAfState == null) {
                        captureStillPicture();
                        captureState = STATE_PICTURE_TAKEN;
                    } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == currentAfState ||
                            CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == currentAfState ||
                            CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED == currentAfState ||
                            CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED == currentAfState ||
                            currentAfState == CaptureResult.CONTROL_AF_STATE_INACTIVE) {
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        Log.i("checkState", "aeState--->" + aeState);
                        // Exposure counts as ready when converged, still searching or unreported;
                        // any other AE state starts the precapture metering sequence first.
                        if (aeState == null || CaptureResult.CONTROL_AE_STATE_CONVERGED == aeState || CaptureResult.CONTROL_AE_STATE_SEARCHING == aeState) {
                            captureState = STATE_PICTURE_TAKEN;
                            captureStillPicture();
                        } else {
                            runPrecaptureSequence();
                        }
                    }
                    Log.i("checkState", "afState--->" + currentAfState);
                    break;
                }
                case STATE_WAITING_PRECAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // First waits for AE to enter precapture or report that flash is required,
                    // then the next state waits for it to leave precapture.
                    if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                            aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        captureState = STATE_WAITING_NON_PRECAPTURE;
                    }
                    break;
                }
                case STATE_WAITING_NON_PRECAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // Any AE state other than PRECAPTURE, or no AE report, ends the precapture
                    // wait and triggers the still.
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        captureState = STATE_PICTURE_TAKEN;
                        captureStillPicture();
                    }
                    break;
                }
            }
        }

        // Partial results are processed too, so AF and AE states can advance the sequence before
        // the full result arrives.
        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            process(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            process(result);
        }

    };

    /**
     * Orders sizes by pixel area; the product is taken as long so large dimensions cannot overflow
     * int, and signum reduces the difference to -1, 0 or 1, e.g. 1920x1080 against 1280x720 gives
     * 1.
     */
    static class SizeComparator
            implements Comparator<Size> {

        @Override
        public int compare(Size lhs, Size rhs) {
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }

    }

    /**
     * Built with 2 and read only by the pinch handler in onViewCreated, which takes pointers 0 and
     * 1 from it; firstTouchPoint and secondTouchPoint hold their start points for the current
     * event and are reset on every event.
     */
    private MultiTouchTracker touchTracker = new MultiTouchTracker(2);

    private Vector2D firstTouchPoint = null;
    private Vector2D secondTouchPoint = null;

    /**
     * Lets the framework create the fragment without arguments; such an instance keeps every field
     * default, including VIDEO mode and the back camera.
     */
    public CameraFragment() {
    }

    /**
     * Copies the session state passed in by newInstance. isGreenFloat above 0 selects a green key
     * and anything else a blue key; when isGreenActivated is false the chroma fields keep their
     * defaults and sensitivity and bitmapId are ignored.
     */
    @SuppressLint("ValidFragment")
    public CameraFragment(String actionSource, String actionMode, int movieId, int imageCount, int frameNumber, int sequenceNum, int framesPerMovie,
                          boolean isGreenActivated, String bitmapId, int sensitivity, float isGreenFloat, boolean isLensFacingFront, int takeCount) {
        this.actionMode = actionMode;
        this.frameNumber = frameNumber;
        this.takeCount = takeCount;
        this.sequenceNumber = sequenceNum;
        this.actionSource = actionSource;
        this.movieId = movieId;
        this.imageCount = imageCount;
        this.framesPerMovie = framesPerMovie;
        this.frontFacing = isLensFacingFront;

        if (isGreenActivated) {
            chromaConfig.mode = ChromaKeyConfig.MODE_GREEN;
            chromaConfig.sensitivity = sensitivity;
            if (isGreenFloat > 0) {
                chromaConfig.green = 1;
                chromaConfig.blue = 0;
            } else {
                chromaConfig.green = 0;
                chromaConfig.blue = 1;
            }
            chromaConfig.bitmapId = bitmapId;

        }
    }

    /**
     * Formats sequenceNumber:frameNumber with the frame padded to two digits: sequence 2 with
     * frame 7 shows 2:07, and frame 12 shows 2:12.
     */
    private void updateFrameCounter(){
        String seqString = sequenceNumber + ":";
        if(frameNumber < 10)
            seqString += "0";

        seqString += frameNumber;

        frameCounterLabel.setText(seqString);
    }

	/**
	 * With the chroma key on, a new filter is built on every call. The backdrop comes from the
	 * gallery Uri when backdropPath is set, otherwise from the drawable named by bitmapId,
	 * otherwise from default_backdrop. With the key off, a plain GPUImageFilter is set and the view is
	 * hidden.
	 */
	private void applyBackdropFilter(){
        if(chromaConfig.mode > ChromaKeyConfig.MODE_OFF){
            Bitmap backdropBitmap = null;
            // The previous gpuFilter object is dropped; this method never sets a threshold, which
            // scheduleUiRefresh and the sensitivity sliders apply to the new filter.
            gpuFilter = new GPUImageChromaKeyBlendFilter();

            gpuFilter.setColorToReplace(chromaConfig.red, chromaConfig.green, chromaConfig.blue);

            // This branch tests backdropPath but decodes backdropUri, so setBackdropSource has to
            // have set both.
            if(chromaConfig.backdropPath.length() != 0){
                try {
                    Bitmap rawBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), backdropUri);
                    rawBitmap = cropToAspect(rawBitmap);
                    // A missing or empty decode falls back to default_backdrop and clears
                    // backdropPath, so the next call takes the drawable branch.
                    if(rawBitmap != null && rawBitmap.getWidth() != 0)
                        backdropBitmap = rawBitmap;
                    else{
                        backdropBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_backdrop);
                        backdropBitmap = cropToAspect(backdropBitmap);
                        chromaConfig.backdropPath = "";
                    }

                    gpuFilter.setBitmap(backdropBitmap);

                    gpuImageView.setFilter(gpuFilter);
                    gpuImageView.setVisibility(View.VISIBLE);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    this.handleOutOfMemory();
                } catch (IOException e) {
                    e.printStackTrace();
                    this.handleOutOfMemory();
                }
            }else{
                Log.e("pixel", "here goes 1");
                // bitmapId is looked up by name among the drawables of this package.
                if(chromaConfig.bitmapId.length() > 0){
                    int resId = getActivity().getResources().getIdentifier(chromaConfig.bitmapId,"drawable",getActivity().getPackageName() );
                    backdropBitmap = BitmapFactory.decodeResource(getActivity().getResources(), resId);
                    Log.e("pixel", "here goes 2");
                } else{
                    backdropBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_backdrop);
                    Log.e("pixel", "here goes 3");
                }
                backdropBitmap = cropToAspect(backdropBitmap);

                gpuFilter.setBitmap(backdropBitmap);
                // With backdropPath empty, the green screen dialog labels the backdrop from
                // bitmapId instead of from a gallery path.
                chromaConfig.backdropPath = "";
                gpuImageView.setFilter(gpuFilter);
                gpuImageView.setVisibility(View.VISIBLE);
            }
        }else{
            // With the key off a pass-through filter replaces the chroma filter and the GPU view
            // is hidden.
            chromaConfig.backdropPath = "";
            gpuImageView.setFilter(new GPUImageFilter());
            gpuImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * OK passes the movie id to the movie editor, clears the foreground flag and closes the host,
     * which has to be a CameraActivity3; touches outside the dialog do not dismiss it.
     */
    private void showSavingConfirmation() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirmation_saving);
        TextView buttonOK = (TextView) dialog.findViewById(R.id.btn_ok);

        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                Intent intent ;
                if (actionSource.equals("movieeditor_activity") && !recordButton.isSelected()) {
                    intent = new Intent(getActivity(), MovieEditorActivity.class);
                }else{
                    intent = new Intent(getActivity(), MovieEditorActivity.class);
                }
                intent.putExtra("movie_id", movieId);
                startActivity(intent);
                AppState.getInstance().setInForeground(false);
                ((CameraActivity3) getActivity()).close();

            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * captureStillPicture passes an ORIENTATIONS value here rather than a sensor reading. For
     * ROTATION_0 that value is 90 and stays 90 after rounding; with sensor 90 on a back camera (90
     * + 90 + 270) % 360 = 90, and on a front camera the sign flip gives (90 - 90 + 270) % 360 =
     * 270.
     */
    private int computeJpegOrientation(CameraCharacteristics characteristics, int deviceOrientation) {
        if (deviceOrientation == OrientationEventListener.ORIENTATION_UNKNOWN) return 0;
        int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

        // Round device orientation to a multiple of 90
        deviceOrientation = (deviceOrientation + 45) / 90 * 90;

        // Reverse device orientation for front-facing cameras
        boolean facingFront = characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
        if (facingFront) deviceOrientation = -deviceOrientation;

        // Calculate desired JPEG orientation relative to camera orientation to make
        // the image upright relative to the device orientation
        int jpegOrientation = (sensorOrientation + deviceOrientation + 270) % 360;

        return jpegOrientation;
    }

    /**
     * Single-button notice that showGreenScreenDialog opens when the key is switched on while
     * showTip is true; showTip is then cleared and saved when that dialog is dismissed.
     */
    private void showTipDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirmation_tip);
        TextView buttonOK = (TextView) dialog.findViewById(R.id.btn_ok);

        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Keeps a centred 16:9 band whose height comes from the width. A 1080x1920 bitmap keeps
     * 1080*9/16 = 607 rows starting at (1920-607)/2 = 656; a bitmap that is already 16:9 or wider
     * comes back unchanged, and null stays null.
     */
    public static Bitmap cropToAspect(Bitmap previewBitmap){

        if(previewBitmap == null)
            return null;

        int orgWidth = previewBitmap.getWidth();
        int orgHeight = previewBitmap.getHeight();

        int scalHeight = orgWidth * 9 / 16;
        int areaOfCrop = (orgHeight - scalHeight) / 2;

        if (areaOfCrop > 0) {
            previewBitmap = Bitmap.createBitmap(previewBitmap, 0, areaOfCrop, orgWidth, scalHeight);
        }

        return previewBitmap;
    }

    /**
     * Keeps the sizes whose aspect exactly matches aspectRatio in integer arithmetic and that are
     * at least width by height, then returns the smallest by area. With aspect 4032x3024,
     * 1440x1080 qualifies because 1440*3024/4032 = 1080. If none qualifies it logs and returns the
     * first choice, whatever its aspect.
     */
    private static Size chooseOptimalSize(Size[] choices, int width, int height, Size aspectRatio) {

        List<Size> bigEnough = new ArrayList<>();

        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();
        for (Size option : choices) {
            if (option.getHeight() == option.getWidth() * h / w &&
                    option.getWidth() >= width && option.getHeight() >= height)
                bigEnough.add(option);
        }

        if (bigEnough.size() > 0)
            return Collections.min(bigEnough, new SizeComparator());
        else {
            Log.e("Camera2BasicFragment", "Couldn't find any suitable preview size");
            return choices[0];
        }

    }

    /**
     * Retained, so a configuration change keeps this instance and its constructor-set fields
     * instead of recreating it through the empty constructor.
     */
    public static CameraFragment newInstance(String actionSource, String actionMode, int movieId,
                                             int imageCount, int frameNumber,int sequenceNum, int framesPerMovie,
                                             boolean isGreenActivated, String bitmapId,int sensitivity,
                                             float isGreenFloat, boolean isLensFacingFront, int takeCount) {
        CameraFragment cameraFragment = new CameraFragment(actionSource, actionMode, movieId, imageCount, frameNumber, sequenceNum,
                framesPerMovie, isGreenActivated,bitmapId, sensitivity,isGreenFloat, isLensFacingFront, takeCount);
        cameraFragment.setRetainInstance(true);
        return cameraFragment;
    }

    final int captureWidth = 3264;
    final float aspectRatio = 16f/9f;
    final float pinchThreshold = 0.1f;

    private Handler countdownHandler = new Handler();

    /**
     * Shows the remaining count and posts itself again, 800 ms per tick with the key on and 1000
     * ms otherwise. With a 3-second timer the label shows 3, 2 and 1, and the shutter fires on the
     * fourth run, about 3 s after the press, or 2.4 s with the key on.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (countdownSeconds <= 0) {
                // removeCallbacks drops any further queued run of this task before the capture
                // starts.
                countdownHandler.removeCallbacks(countdownTask);
                counterLabel.setText("");
                counterLabel.setVisibility(View.INVISIBLE);
                countdownSeconds = 0;

                shutterPlayer.start();
                takePicture();
            }else{
                counterLabel.setText(countdownSeconds+"");
                if(chromaConfig.mode > ChromaKeyConfig.MODE_OFF){
                    countdownHandler.postDelayed(this, 800);
                }else{
                    countdownHandler.postDelayed(this, 1000);
                }
                countdownSeconds--;
            }

        }
    };

    /**
     * After millis it re-enables the controls, shows the next button once a frame exists, hides it
     * in picture mode and for the movie-editor source, and pushes sensitivity/100 to the filter,
     * so 41 becomes 0.41. The foreground flag is cleared at once and may be set again when the
     * delay ends.
     */
    private void scheduleUiRefresh(int millis){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setControlsEnabled(true);
                if(frameNumber > 0 && nextButton.getVisibility() == View.INVISIBLE){
                    nextButton.setVisibility(View.VISIBLE);
                    AppState.getInstance().setInForeground(true);
                }
                if (actionMode.equals(ActionModes.PICTURE)) {
                    nextButton.setVisibility(View.INVISIBLE);
                }
                if(actionSource.equals("movieeditor_activity")){
                    AppState.getInstance().setInForeground(false);
                    nextButton.setVisibility(View.INVISIBLE);
                    if(takeCount > 0)
                        AppState.getInstance().setInForeground(true);

                }
                if(gpuFilter != null){
                    gpuFilter.setThresholdSensitivity((float)chromaConfig.sensitivity / 100);
                    Log.d("bitmap chroma", String.valueOf(chromaConfig.sensitivity));
                }
            }
        }, millis);
        AppState.getInstance().setInForeground(false);
    }

    /**
     * Takes the first camera whose lens faces the requested way, records its 3A support, creates
     * the JPEG ImageReader, chooses previewSize, stores cameraId and returns. When no camera
     * matches, cameraId and previewSize keep whatever they held before.
     */
    private void setUpCameraOutputs(int width, int height) {
        CameraManager cameraManager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                //front facing required: skip back cameras; otherwise skip front cameras
                if (frontFacing && characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                    continue;
                } else if (!frontFacing && characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                    continue;
                }
                cameraCharacteristics = cameraManager.getCameraCharacteristics(id);
                int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                // A device that lists a single AF mode counts as unsupported, so the focus switch
                // is disabled and applyAfMode leaves the template's AF mode alone.
                if (afModes.length > 1) {
                    afSupported = true;
                } else {
                    afSupported = false;
                }
                for (int i = 0; i < afModes.length; i++) {
                    Log.d("Camera2BasicFragment", "af_modes = " + afModes[i]);
                }
                int[] awbModes = characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
                if (awbModes.length > 1) {
                    awbSupported = true;
                } else {
                    awbSupported = false;
                }
                for (int i = 0; i < awbModes.length; i++) {
                    Log.d("Camera2BasicFragment", "awb_modes = " + awbModes[i]);
                }
                int[] aeModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
                int aeModeCount = aeModes.length;
                for (int i = 0; i < aeModes.length; i++) {
                    Log.d("Camera2BasicFragment", "ae_modes = " + aeModes[i]);
                }

                int[] scene_modes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
                if (aeModeCount > 1) {
                    aeSupported = true;
                } else {
                    aeSupported = false;
                }
                for (int i = 0; i < scene_modes.length; i++) {
                    Log.d("Camera2BasicFragment", "scene_modes = " + scene_modes[i]);
                }
                // A camera missing any of these keys throws NullPointerException on the length or
                // unboxing access, and the catch below turns that into NotSupportedDialog.
                Range<Integer> aeCompensationRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                int aeCompensationMax = aeCompensationRange.getUpper();
                int aeCompensationMin = aeCompensationRange.getLower();
                Log.d("Camera2BasicFragment", "ae_compensation_max1 = " + aeCompensationMax);
                Log.d("Camera2BasicFragment", "ae_compensation_max2 = " + aeCompensationMin);
                Log.d("Camera2BasicFragment", "ae_compensation = " + characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).longValue());
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) {
                    continue;
                }

                // largest only serves as the aspect-ratio reference for chooseOptimalSize; the
                // reader uses its own fixed size.
                Size largest = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new SizeComparator());
                imageReader = ImageReader.newInstance(1366, 768, ImageFormat.JPEG, 2);
                imageReader.setOnImageAvailableListener(imageAvailableListener, backgroundHandler);

                previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), width, height, largest);
                int screenWidth = getScreenSize()[0];
                int screenHeight = getScreenSize()[1];

                // The view is fitted to the screen's aspect, not to previewSize.
                textureView.setAspectRatio(screenWidth, screenHeight);
                cameraId = id;
                return;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            new NotSupportedDialog().show(getFragmentManager(), "dialog");
        }
    }

    /**
     * Its OK button finishes the activity captured when the dialog was built.
     */
    public static class NotSupportedDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            return new AlertDialog.Builder(activity)
                    .setMessage(R.string.noti_error_camera2notsuppported)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    })
                    .create();
        }

    }

    /**
     * Disabled controls are dimmed to 0.4 alpha; in the movie-editor picture flow the frame
     * counter is hidden on every call, whatever enabled is.
     */
    private void setControlsEnabled(boolean enabled){
        backButton.setEnabled(enabled);
        settingsToggleButton.setEnabled(enabled);
        nextButton.setEnabled(enabled);
        recordButton.setEnabled(enabled);
        float enabledAlpha = enabled ? 1.0f : 0.4f;
        backButton.setAlpha(enabledAlpha);
        settingsToggleButton.setAlpha(enabledAlpha);
        nextButton.setAlpha(enabledAlpha);
        recordButton.setAlpha(enabledAlpha);
        frameCounter.setAlpha(enabledAlpha);
        frameCounterLabel.setAlpha(enabledAlpha);
        if(actionSource.equals("movieeditor_activity") && actionMode.equals(ActionModes.PICTURE)){
            frameCounter.setVisibility(View.INVISIBLE);
            frameCounterLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the AF trigger to START on the shared builder and sends one capture. captureState is set
     * before the capture is queued, so the results for that request are read in the new state. The
     * START value stays in requestBuilder until a later CANCEL overwrites it.
     */
    private void lockFocus(int lockState) {
        try {
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);

            captureState = lockState;
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns quietly without CAMERA permission. The permit taken below is given back by
     * cameraStateCallback once the device opens, disconnects or fails; it is released here only
     * when openCamera itself throws.
     */
    private void openCamera(int width, int height) {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            return;
        setUpCameraOutputs(width, height);
        if (cameraId == null) return; // no usable camera: NotSupportedDialog is showing
        configureTransform(width, height);
        CameraManager cameraManager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            // Waits up to 2.5 s for an earlier open or close to finish; a timeout aborts with
            // RuntimeException.
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS))
                throw new RuntimeException("Time out waiting to lock camera opening.");
            cameraManager.openCamera(cameraId, cameraStateCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            cameraLock.release();
            e.printStackTrace();
        } catch (NullPointerException e) {
            cameraLock.release();
            e.printStackTrace();
        } catch (InterruptedException e) {
            // An interrupted wait never obtained the permit, so nothing is released here.
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }
    }

    /**
     * Keep stores outputFile as image 0 of a new one-picture movie whose title gets a random
     * four-digit suffix, so nextInt returning 42 gives 0042. Discard deletes the file and its
     * _thumb sibling, so a.jpg also removes a_thumb.jpg.
     */
    private void showPhotoPreview(Bitmap bitmap) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_camera_photopreview);
        ImageView photoPreviewImageView = (ImageView) dialog.findViewById(R.id.photo_preview);

        photoPreviewImageView.setImageBitmap(bitmap);
        TextView okBtn = (TextView) dialog.findViewById(R.id.noti_button_use);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MovieDatabase db = new MovieDatabase(getActivity());
                int rowid = (int) db.insertMovieFile(getResources().getString(R.string.image_title)
                        + String.format("%04d", new Random().nextInt(10000)));
                db.insertImage(outputFile.getAbsolutePath(), 0, rowid);
                db.insertPhotoInfo(rowid, 0, 0);
                dialog.dismiss();
            }
        });
        TextView cancelBtn = (TextView) dialog.findViewById(R.id.noti_button_discard);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String thumbName = outputFile.getAbsolutePath().replace(".jpg", "_thumb.jpg");
                File thumbFile = new File(thumbName);
                thumbFile.delete();
                outputFile.delete();
                dialog.dismiss();
            }
        });

        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Only ROTATION_90 and ROTATION_270 get a matrix. The buffer rectangle uses previewSize with
     * width and height swapped, is centred on the view, scaled by the larger fill ratio and turned
     * by 90*(rotation-2), which is -90 for ROTATION_90 and 90 for ROTATION_270. Other rotations
     * get the identity matrix, and nothing happens until the view, previewSize and activity exist.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        Activity activity = getActivity();

        if (textureView == null || previewSize == null || null == activity) return;

        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        //checking rotation
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max(
                    (float) viewHeight / previewSize.getHeight(),
                    (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
            Log.e("orientation","Rotation 90 or 270");
        }
        Log.e("Camera2BasicFragment","w = "+previewSize.getWidth()+ " h = "+previewSize.getHeight());
        Log.e("Camera2BasicFragment","view_w = "+viewWidth+ " view_h = "+viewHeight);

        textureView.setTransform(matrix);
    }

    /**
     * The camera path ends here and the chroma-key path makes the same ImageSaveTask call in
     * onPictureSaved; this fragment is passed as the task's SaveCallback.
     */
    private void processPreviewImage(){
        Log.e("Camera2BasicFragment", "creating different size images");

        final String originalFileName = Environment.getExternalStorageDirectory() + "/stikbot/previewfile.jpg";

        new ImageSaveTask(originalFileName, outputFile, frontFacing, this).execute();
    }

    /**
     * Restores the white balance, focus, grid, preview and timer settings. onResume, which runs
     * later in the lifecycle, sets white balance, focus and the timer back to their defaults.
     */
    private void loadPreferences(){
        SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences("camera_settings", Context.MODE_PRIVATE);
        if(sp!=null) {
            whiteBalanceAuto = sp.getBoolean("isAWOn", true);
            focusContinuous = sp.getBoolean("isAFOn", true);
            gridOn = sp.getBoolean("isGridOn", true);
            previewOn = sp.getBoolean("isGAOn", true);
            timerSeconds = sp.getInt("self_timer", 0);

            // Grid and thumbnail visibility take effect here; the other loaded values are only
            // stored in fields.
            gridImage.setVisibility(gridOn ? View.VISIBLE : View.INVISIBLE);
            capturedPreview.setVisibility(previewOn ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Called after a preview session or a zoom, AF or AWB change has been submitted, and keeps
     * input blocked for a further 500 ms.
     */
    private void clearBusyAfterDelay(){
        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                busy = false;
            }
        };

        handler.postDelayed(runnable, 500);
    }

    /**
     * Returns null when the folder cannot be created. The .nomedia file keeps the folder out of
     * the media scanner. Names have millisecond resolution, so two captures within one second get
     * their own paths.
     */
    private static File createOutputFile() {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "stikbot");
        if(!mediaStorageDir.exists()){
            if(!mediaStorageDir.mkdirs()){
                return null;
            }
        }
        File noMediaFile = new File(mediaStorageDir, ".nomedia");
        if(!noMediaFile.exists()){
            try {
                noMediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());

        Log.d("image", "url = " + mediaStorageDir.getPath() + File.separator + timeStamp + ".jpg");
        return new File(mediaStorageDir.getPath() + File.separator + timeStamp + ".jpg");
    }

    /**
     * Blocks on the permit, so it waits for an open still in progress; it closes the session, then
     * the device, then the reader, and nulls each so a second call does nothing.
     */
    private void closeCamera() {
        try {
            cameraLock.acquire();
            if (captureSession != null){
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null){
                cameraDevice.close();
                cameraDevice = null;
            }
            if (imageReader != null){
                imageReader.close();
                imageReader = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            cameraLock.release();
        }
    }

    // == start background tasks ==
    private void startBackgroundThread() {
        // onResume calls this once per resume, and onPause ends the thread it creates.
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        // quitSafely lets messages already due, such as a queued saveTask, run before join
        // returns; the thread and handler are then dropped so the next start makes fresh ones.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a session with two outputs, the preview surface and the ImageReader surface, so
     * stills can target the reader without reconfiguring. onOpened's delayed runnable calls it,
     * and textureView's SurfaceTexture, previewSize and imageReader must be set by then.
     */
    private void createCameraPreviewSession() {

        try {
            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
            assert surfaceTexture != null;
            // The buffer takes previewSize so the frames match the transform computed from it in
            // configureTransform.
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(surfaceTexture);
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(surface);
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {

                        @Override
                        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                            // The device may have been closed while the session was being
                            // configured.
                            if (null == cameraDevice){
                                return;
                            }

                            captureSession = cameraCaptureSession;
                            try {
                                // The 3A modes are written into requestBuilder before
                                // previewRequest is built from it.
                                applyAfMode();
                                applyAeMode();
                                applyAwbMode();

                                previewRequest = requestBuilder.build();
                                captureSession.setRepeatingRequest(previewRequest, captureCallback, backgroundHandler);
                                clearBusyAfterDelay();
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                                busy = false;
                                ((CameraActivity3) getActivity()).close();
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                            busy = false;
                            Toast.makeText(getActivity(), getResources().getString(R.string.notify_error_configcamera), Toast.LENGTH_SHORT).show();
                            ((CameraActivity3) getActivity()).close();
                        }

                    }, null
            );
        } catch (CameraAccessException e) {
            e.printStackTrace();
            busy = false;
            Toast.makeText(getActivity(), getResources().getString(R.string.notify_error_startingcamera), Toast.LENGTH_SHORT).show();
            ((CameraActivity3) getActivity()).close();
        }
    }

    /**
     * Removing the last preview means the file uiRefreshTask decodes belongs to this capture or is
     * absent. With the key on, the composited GPU view is saved instead of a camera still, and the
     * flow continues in onPictureSaved. Otherwise a minimum focus distance of null or 0, which
     * marks a fixed-focus lens, skips the focus lock.
     */
    private void takePicture() {
        File previewfile = new File(Environment.getExternalStorageDirectory() + "/stikbot/previewfile.jpg");
        if (previewfile.exists()) {
            previewfile.delete();
        }


        if(chromaConfig.mode > ChromaKeyConfig.MODE_OFF){
            gpuCapturePending = true;
            //combine both preview and green screen
            gpuImageView.saveToPictures("stikbot", "previewfile.jpg", this);
            return;
        }

        Float minFocusDistance = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        boolean fixedLens = (minFocusDistance == null || minFocusDistance == 0f);
        if(fixedLens)
            captureStillPicture();
        else
            lockFocus(STATE_WAITING_LOCK);
    }

    /**
     * Sends one capture with the AE precapture trigger set on the shared builder; captureState is
     * set first, so the results of that request are read as STATE_WAITING_PRECAPTURE.
     */
    private void runPrecaptureSequence() {

        try {
            requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            captureState = STATE_WAITING_PRECAPTURE;
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a still request aimed only at the ImageReader and copies the preview's AF mode
     * (unless the lens is fixed-focus), AE and AWB modes (when supported) and crop region, so the
     * still keeps the preview's zoom. The repeating preview stops before the capture, and
     * resetAutoFocus restarts it when the still completes. It returns silently if the activity or
     * device is gone.
     */
    private void captureStillPicture() {
        try {
            final Activity activity = getActivity();

            if (null == activity || null == cameraDevice)
                return;

            final CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(imageReader.getSurface());
            Float minFocusDistance = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            if(minFocusDistance != null && minFocusDistance != 0f)
                captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, requestBuilder.get(CaptureRequest.CONTROL_AF_MODE));
            if(aeSupported)
                captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, requestBuilder.get(CaptureRequest.CONTROL_AE_MODE));
            if(awbSupported)
                captureBuilder.set(CaptureRequest.CONTROL_AWB_MODE, requestBuilder.get(CaptureRequest.CONTROL_AWB_MODE));
            captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, requestBuilder.get(CaptureRequest.SCALER_CROP_REGION));
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            // Above API 27 the value goes through computeJpegOrientation; older versions use the
            // ORIENTATIONS value directly, e.g. 90 for ROTATION_0.
            if (Build.VERSION.SDK_INT > 27) {
                captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, computeJpegOrientation(cameraCharacteristics ,ORIENTATIONS.get(rotation)));
            } else {
                captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, ORIENTATIONS.get(rotation));
            }
            CameraCaptureSession.CaptureCallback stillCaptureCallback = new CameraCaptureSession.CaptureCallback() {

                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    resetAutoFocus();
                }
            };
            captureSession.stopRepeating();
            // With a null handler, the completion callback runs on the looper of the thread that
            // calls capture.
            captureSession.capture(captureBuilder.build(), stillCaptureCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the AF lock with one capture, returns to STATE_PREVIEW and resumes the saved
     * previewRequest.
     */
    private void resetAutoFocus() {
        try {
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
            captureState = STATE_PREVIEW;
            captureSession.setRepeatingRequest(previewRequest, captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the crop region, cancels any AF lock and rebuilds previewRequest, so the zoom also
     * survives the restart after a still; an IllegalStateException from a closed session is only
     * logged.
     */
    private void applyZoom() {
        try {
            if (null == cameraDevice)
                return;
            applyCropRegion();

            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            captureState = STATE_PREVIEW;
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
            previewRequest = requestBuilder.build();
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
            clearBusyAfterDelay();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    /**
     * Re-applies the AWB mode for the white-balance switch, then sends one request and restarts
     * the repeating preview with the rebuilt previewRequest.
     */
    private void applyExposureSetting() {
        try {
            if (null == cameraDevice)
                return;
            applyAwbMode();
            captureState = STATE_PREVIEW;
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
            previewRequest = requestBuilder.build();
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
            clearBusyAfterDelay();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

    }

    /**
     * Applies the AF mode with a CANCEL trigger, then rebuilds previewRequest and restarts the
     * repeating preview.
     */
    private void applyFocusSetting() {
        try {
            if (null == cameraDevice)
                return;
            applyAfMode();

            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            captureState = STATE_PREVIEW;
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
            previewRequest = requestBuilder.build();
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
            clearBusyAfterDelay();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

    }

    /**
     * The white-balance and focus switches reach the camera only while busy is false, and the grid
     * and thumbnail switches change views directly. Every value is written to camera_settings with
     * commit when the dialog is dismissed.
     */
    private void showSettingsDialog(){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_camera_settings);

        final Switch whiteBalanceSwitch = (Switch) dialog.findViewById(R.id.btn_whitebal);

        if (awbSupported) {
            whiteBalanceSwitch.setChecked(whiteBalanceAuto);
            AppState.getInstance().tintSwitch(getActivity().getApplicationContext(), whiteBalanceSwitch, whiteBalanceAuto);
            whiteBalanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                    AppState.getInstance().tintSwitch(getActivity().getApplicationContext(), whiteBalanceSwitch, isChecked);
                    if (!busy) {
                        whiteBalanceAuto = isChecked;
                        applyExposureSetting();
                    }
                }

            });
        } else {
            whiteBalanceSwitch.setVisibility(View.INVISIBLE);
        }

        final Switch focusSwitch = (Switch) dialog.findViewById(R.id.btn_switch_focus);
        if (afSupported) {
            focusSwitch.setChecked(focusContinuous);
            AppState.getInstance().tintSwitch(getActivity()
                    .getApplicationContext(), focusSwitch, focusContinuous);
            focusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    AppState.getInstance().tintSwitch(getActivity()
                            .getApplicationContext(), focusSwitch, isChecked);
                    if (!busy) {
                        focusContinuous = isChecked;
                        applyFocusSetting();
                    } else {
                        focusSwitch.setEnabled(false);
                    }
                }

            });
        } else {
            focusSwitch.setEnabled(false);
        }
        final Switch gridSwitch =  (Switch) dialog.findViewById(R.id.btn_switch_grid);
        gridSwitch.setChecked(gridOn);
        AppState.getInstance().tintSwitch(getActivity().getApplicationContext(), gridSwitch, gridOn);
        gridSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AppState.getInstance().tintSwitch(getActivity().getApplicationContext(), gridSwitch, isChecked);
                gridOn = isChecked;
                gridImage.setVisibility(gridOn ? View.VISIBLE : View.INVISIBLE);
            }
        });

        final Switch greenAnimationSwitch = (Switch) dialog.findViewById(R.id.btn_switch_preview);
        greenAnimationSwitch.setChecked(previewOn);
        AppState.getInstance().tintSwitch(getActivity().getApplicationContext(), greenAnimationSwitch, previewOn);
        greenAnimationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AppState.getInstance().tintSwitch(getActivity().getApplicationContext(), greenAnimationSwitch, isChecked);
                previewOn = isChecked;
                capturedPreview.setVisibility(previewOn ? View.VISIBLE : View.INVISIBLE);
            }

        });
        // Picture mode shows a preview dialog after each capture and clears the thumbnail, so this
        // switch is disabled there.
        if(actionMode.equals(ActionModes.PICTURE)){
            greenAnimationSwitch.setEnabled(false);
        }

        //Timer control
        TextView counterLabel = (TextView)dialog.findViewById(R.id.seekbar_counter);
        counterLabel.setText(""+timerSeconds + " s");

        SeekBar timer = (SeekBar)dialog.findViewById(R.id.seek_bar);

        // Progress is seconds times progressScale; moving the slider updates timerSeconds at once,
        // so progress 25 sets 2 s, and the timer button is selected for any value above 0.
        timer.setProgress(timerSeconds * progressScale);
        timer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress_value = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progress_value = progress;
                TextView counterLabel = (TextView)dialog.findViewById(R.id.seekbar_counter);
                counterLabel.setText(""+progress_value/progressScale + " s");
                timerSeconds = progress_value / progressScale;
                Log.e("timer", timerSeconds + "");
                timerButton.setSelected(timerSeconds > 0);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cameraTypeText.setVisibility(View.GONE);

                SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences("camera_settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();

                editor.putBoolean("isAWOn", whiteBalanceAuto);
                editor.putBoolean("isAFOn", focusContinuous);
                editor.putBoolean("isGridOn", gridOn);
                editor.putBoolean("isGAOn", previewOn);
                editor.putInt("self_timer", timerSeconds);
                editor.commit();
            }
        });
        dialog.show();
    }

    /**
     * Reads the last green screen choices from chromakey_pref, wires the activation switch, the
     * green/blue switch, the backdrop button and the sensitivity slider, and writes the choices
     * back on dismiss. Only the activation switch rebuilds the filter; the color switch and slider
     * change the current gpuFilter in place.
     */
    private void showGreenScreenDialog(){
        final SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences("chromakey_pref", Context.MODE_PRIVATE);
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_movieeditor_greenscreensetup);

        final TextView greenScreenOnText = (TextView) dialog.findViewById(R.id.greenscreen_on);
        final TextView greenScreenChangeText = (TextView) dialog.findViewById(R.id.greenscreen_change);
        final Switch gsScreenSwitch = (Switch) dialog.findViewById(R.id.btn_switch_screen);
        final Switch gsActivationSwitch = (Switch) dialog.findViewById(R.id.btn_switch_greenscreen);
        selectImageButton = (Button) dialog.findViewById(R.id.btn_greenscreen_select);
        greenScreenSensitivity = (SeekBar) dialog.findViewById(R.id.seek_greenscreen_sensitivity);

        Boolean isGreenSelected = null;
        // Saved values take precedence over the current config, and sensitivity defaults to 41 in
        // both branches.
        if(sp!=null) {
            greenScreenOn = sp.getBoolean("isGreenScreenActivated", false);
            showTip = sp.getBoolean("showTip", true);
            chromaConfig.sensitivity = sp.getInt("chroma_sensitivity", 41);
            isGreenSelected = sp.getBoolean("isGreenScreenSelected", false);
            Log.d("greenscreen_pref",String.valueOf( sp.getBoolean("isGreenScreenActivated", false)));

        }else{
            greenScreenOn = chromaConfig.mode > ChromaKeyConfig.MODE_OFF;
            chromaConfig.sensitivity = 41;
            isGreenSelected = chromaConfig.green >= 1;
            Log.d("greenscreen_nopref",String.valueOf(chromaConfig.mode > ChromaKeyConfig.MODE_OFF));
        }

        AppState.getInstance().tintSwitch(getActivity().getApplicationContext(), gsActivationSwitch, greenScreenOn);
        gsActivationSwitch.setChecked(greenScreenOn);
        greenScreenOnText.setText(greenScreenOn ? R.string.button_on:R.string.button_off);

        gsActivationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AppState.getInstance().tintSwitch(getActivity().getApplicationContext(), gsActivationSwitch, isChecked);
                if (isChecked) {
                    chromaConfig.mode = ChromaKeyConfig.MODE_GREEN;
                    if(gsScreenSwitch.isChecked()){
                        selectImageButton.setBackgroundResource(R.drawable.bg_green_button);
                    }else{
                        selectImageButton.setBackgroundResource(R.drawable.bg_blue_button);
                    }
                    // setChecked fires gsScreenSwitch's listener when its state changes, which
                    // sets the green background and filter color; the next lines set green
                    // explicitly for the case where it was already checked.
                    gsScreenSwitch.setChecked(true);
                    chromaConfig.red = 0;
                    chromaConfig.blue = 0;
                    chromaConfig.green = 1;
                    AppState.getInstance().styleSwitch(getActivity().getApplicationContext(), gsScreenSwitch, gsScreenSwitch.isChecked());

                    if(showTip) {
                        showTipDialog();
                        showTip = false;
                    }
                    selectImageButton.setEnabled(true);
                    greenScreenSensitivity.setEnabled(true);
                    gsScreenSwitch.setEnabled(true);
                    greenScreenSensitivity.setAlpha(1f);
                } else {
                    chromaConfig.mode = ChromaKeyConfig.MODE_OFF;
                    selectImageButton.setBackgroundResource(R.drawable.bg_gray_button);
                    //turn off green screen
                    gsScreenSwitch.setChecked(false);
                    AppState.getInstance().tintSwitch(getActivity().getApplicationContext(),gsScreenSwitch, false);
                    gsScreenSwitch.setThumbResource(R.drawable.bg_switch_selector);

                    // The dismiss listener later writes bitmapIdSelected to the same key and
                    // replaces this value.
                    SharedPreferences.Editor editor = getActivity().getApplicationContext().getSharedPreferences("chromakey_pref", Context.MODE_PRIVATE).edit();

                    editor.putString("bitmap_id", "others");
                    editor.apply();

                    selectImageButton.setText(getResources().getString(R.string.select_image));
                    selectImageButton.setEnabled(false);
                    greenScreenSensitivity.setEnabled(false);
                    gsScreenSwitch.setEnabled(false);
                    greenScreenSensitivity.setAlpha(0.4f);
                    greenScreenChangeText.setText(R.string.button_off);
                }

                greenScreenOn = isChecked;
                greenScreenOnText.setText(greenScreenOn ? R.string.button_on : R.string.button_off);
                // Runs for both states: on builds a new chroma filter from the chosen backdrop,
                // and off installs the pass-through filter.
                applyBackdropFilter();
            }
        });

        // The initial layout follows the saved state: on styles the color switch from the saved
        // choice, and off greys out and disables every backdrop control.
        if(greenScreenOn){
            AppState.getInstance().styleSwitch(getActivity().getApplicationContext(), gsScreenSwitch, isGreenSelected);
            gsScreenSwitch.setChecked(isGreenSelected);
            if(isGreenSelected){
                selectImageButton.setBackgroundResource(R.drawable.bg_green_button);
            }else{
                selectImageButton.setBackgroundResource(R.drawable.bg_blue_button);
            }
            greenScreenChangeText.setText(isGreenSelected ? R.string.green_screen:R.string.backdrop_screen);
        }else{
            AppState.getInstance().tintSwitch(getActivity().getApplicationContext(), gsScreenSwitch, isGreenSelected);
            gsScreenSwitch.setChecked(isGreenSelected);
            gsScreenSwitch.setEnabled(false);
            selectImageButton.setBackgroundResource(R.drawable.bg_gray_button);
            selectImageButton.setEnabled(false);
            greenScreenSensitivity.setEnabled(false);
            gsScreenSwitch.setEnabled(false);
            greenScreenSensitivity.setAlpha(0.4f);
            greenScreenChangeText.setText(R.string.button_off);
        }

        gsScreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(gsActivationSwitch.isChecked()){
                    AppState.getInstance().styleSwitch(getActivity().getApplicationContext(), gsScreenSwitch, isChecked);
                }else{
                    AppState.getInstance().tintSwitch(getActivity().getApplicationContext(), gsScreenSwitch, false);
                }

                // Checked selects a green key, and unchecked selects blue only while the key is
                // active; with the key off the colors are left unchanged.
                if(isChecked){
                    chromaConfig.blue = 0;
                    chromaConfig.green = 1;
                    selectImageButton.setBackgroundResource(R.drawable.bg_green_button);
                }else if(gsActivationSwitch.isChecked()){
                    chromaConfig.blue = 1;
                    chromaConfig.green = 0;
                    selectImageButton.setBackgroundResource(R.drawable.bg_blue_button);
                }
                if(gpuFilter != null)
                    gpuFilter.setColorToReplace(chromaConfig.red, chromaConfig.green, chromaConfig.blue);

                greenScreenChangeText.setText(isChecked?R.string.green_screen:R.string.backdrop_screen);
            }
        });

        // Builds the button label: a known drawable id gets its display name, an unknown id gets
        // the select_image text, and a gallery backdrop gets the last path segment, so a path
        // ending in /pics/room.jpg shows room.jpg. With the key off the label is reset below.
        String backdropName = "";
        if(chromaConfig.backdropPath.length() == 0){
            if (chromaConfig.bitmapId.equals("stikbot_stack1")) {
                backdropName = "Back Alley";
            }else if (chromaConfig.bitmapId.equals("stikbot_stack2")) {
                backdropName = "Sky";
            }else if (chromaConfig.bitmapId.equals("stikbot_stack3")) {
                backdropName = "Beach";
            }else if (chromaConfig.bitmapId.equals("stikbot_stack4")) {
                backdropName = "Greenfield";
            }else if (chromaConfig.bitmapId.equals("stikbot_stack5")) {
                backdropName = "Space";
            }else if (chromaConfig.bitmapId.equals("stikbot_stack6")) {
                backdropName = "Resort";
            }else if (chromaConfig.bitmapId.equals("stikbot_stack7")) {
                backdropName = "OTG Set";
            }else if (chromaConfig.bitmapId.equals("stikbot_stack8")) {
                backdropName = "French Set";
            }else if (chromaConfig.bitmapId.equals("stikbot_stack9")) {
                backdropName = "Show Set";
            }else if (chromaConfig.bitmapId.equals("stikbot_stack10")) {
                backdropName = "Bedroom";
            }else if (chromaConfig.bitmapId.equals("stikbot_stack11")) {
                backdropName = "Botchelor Mansion";
            }else if (chromaConfig.bitmapId.equals("stikbot_stack12")) {
                backdropName = "Pirate Ship";
            }else if (chromaConfig.bitmapId.equals("stikbot_stack13")) {
                backdropName = "Backyard";
            }else if (chromaConfig.bitmapId.equals("stikbot_stack14")) {
                backdropName = "Wrestling Ring";
            }else if (chromaConfig.bitmapId.equals("stikbot_stack15")) {
                backdropName = "Runway";
            }else if (chromaConfig.bitmapId.equals("stikbot_stack16")) {
                backdropName = "Space Station";
            }else if (chromaConfig.bitmapId.equals("stikbot_stack17")) {
                backdropName = "Haunted House";
            }else if (chromaConfig.bitmapId.equals("stikbot_stack18")) {
                backdropName = "Graveyard";
            }else if (chromaConfig.bitmapId.equals("stikbot_stack19")) {
                backdropName = "Moon";
            }else if (chromaConfig.bitmapId.equals("stikbot_stack20")) {
                backdropName = "Football Stadium";
            }else if (chromaConfig.bitmapId.equals("stikbot_stack21")) {
                backdropName = "Dancefloor";
            }else if (chromaConfig.bitmapId.equals("stikbot_stack22")) {
                backdropName = "Auditorium Stage";
            }else if (chromaConfig.bitmapId.equals("stikbot_stack23")) {
                backdropName = "Jungle";
            }else if (chromaConfig.bitmapId.equals("stikbot_stack24")) {
                backdropName = "Winter";
            }else if (chromaConfig.bitmapId.equals("cave")) {
                backdropName = "Cave";
            }else if (chromaConfig.bitmapId.equals("dancing")) {
                backdropName = "Dancing";
            }else if (chromaConfig.bitmapId.equals("desert_1")) {
                backdropName = "Desert 1";
            }else if (chromaConfig.bitmapId.equals("desert_2")) {
                backdropName = "Desert 2";
            }else if (chromaConfig.bitmapId.equals("desert_3")) {
                backdropName = "Desert 3";
            }else if (chromaConfig.bitmapId.equals("forest")) {
                backdropName = "Forest";
            }else if (chromaConfig.bitmapId.equals("france")) {
                backdropName = "France";
            }else if (chromaConfig.bitmapId.equals("ocean")) {
                backdropName = "Ocean";
            }else if (chromaConfig.bitmapId.equals("park_1")) {
                backdropName = "Park 1";
            }else if (chromaConfig.bitmapId.equals("park_2")) {
                backdropName = "Park 2";
            }else if (chromaConfig.bitmapId.equals("park_3")) {
                backdropName = "Park 3";
            }else if (chromaConfig.bitmapId.equals("wilderness")) {
                backdropName = "Wilderness";
            }else{
                backdropName = getResources().getString(R.string.select_image);
            }

        }else
        {
            String[] imgDirs = chromaConfig.backdropPath.split("/");
            backdropName = imgDirs[imgDirs.length - 1];
        }

        selectImageButton.setText(backdropName);

        // Dismissing runs the save listener before the backdrop picker opens.
        selectImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showBackdropDialog();
            }
        });

        if(!greenScreenOn){
            selectImageButton.setText(getResources().getString(R.string.select_image));
        }

        final TextView sensitivityCounter = (TextView) dialog.findViewById(R.id.sens_counter);
        // The range is 0 to 99. The counter shows tenths, so 41 shows 4, and the filter receives
        // progress/100, so 0.41, only while the slider is enabled and a filter exists.
        greenScreenSensitivity.setMax(99);
        greenScreenSensitivity.setProgress(chromaConfig.sensitivity);

        Log.d("bitmap sens", String.valueOf(greenScreenSensitivity.getProgress()));
        sensitivityCounter.setText(String.valueOf(greenScreenSensitivity.getProgress() > 9 ? greenScreenSensitivity.getProgress()/10 : 0));

        greenScreenSensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            int progress_value = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                chromaConfig.sensitivity = progress;
                float inputSenseRatio = (float) chromaConfig.sensitivity /100;
                sensitivityCounter.setText(String.valueOf(progress > 9 ? progress/10 : 0));
                if(greenScreenSensitivity.isEnabled() && gpuFilter != null){
                    gpuFilter.setThresholdSensitivity(inputSenseRatio);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Captured when the dialog opens, and dismissal writes it back to bitmap_id, so the
        // "others" value written when the key is switched off does not outlast the dialog.
        final String bitmapIdSelected = chromaConfig.bitmapId;

        Log.d("bitmap_id_selected", chromaConfig.bitmapId);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                cameraTypeText.setVisibility(View.GONE);
                SharedPreferences.Editor editor = getActivity().getApplicationContext().getSharedPreferences("chromakey_pref", Context.MODE_PRIVATE).edit();
                editor.putBoolean("isGreenScreenActivated", greenScreenOn);
                editor.putBoolean("isGreenScreenSelected", gsScreenSwitch.isChecked());
                editor.putFloat("chroma_isgreen", gsScreenSwitch.isChecked() ? 1 : 0);
                editor.putString("bitmap_id", bitmapIdSelected);
                editor.putBoolean("showTip", showTip);
                editor.putInt("chroma_sensitivity", chromaConfig.sensitivity);
                editor.commit();
            }
        });

        dialog.show();
    }

    //show backdrop dialog
    private void showBackdropDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_camera_backdropselect);

        Button builtinImagesButton = (Button)dialog.findViewById(R.id.btn_builtin_images);
        builtinImagesButton.setClickable(true);
        builtinImagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences("chromakey_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();

                editor.putInt("movie_id", movieId);
                editor.putInt("image_count", imageCount);
                editor.putInt("chroma_sensitivity", chromaConfig.sensitivity);
                editor.putFloat("chroma_isgreen", chromaConfig.green);
                editor.putString("prev_action_request", actionSource);
                editor.putBoolean("isLensFacingFront", frontFacing);
                editor.putBoolean("isGreenScreenActivated", true);
                editor.commit();
                Intent i = new Intent(((CameraActivity3)getActivity()), CameraGreenScreenImagesActivity.class);
                i.putExtra("action_mode", actionMode);
                getActivity().startActivity(i);

                ((CameraActivity3)getActivity()).close();
            }
        });
        Button galleryImagesButton = (Button)dialog.findViewById(R.id.btn_gallery_images);
        galleryImagesButton.setClickable(true);
        galleryImagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Activity activity = getActivity();
                if (activity instanceof CameraActivity3) {
                    ((CameraActivity3)activity).pickImage(frontFacing);
                    returningFromGallery = true;
                }
            }
        });

        //no dimmed background behind the dialog
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();
    }

    /**
     * Sets continuous-picture AF when focusContinuous is true and AF off otherwise; nothing is set
     * when the camera lists a single AF mode.
     */
    private void applyAfMode() {
        String mode = "";
        if(afSupported){
            if(focusContinuous){
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                mode = "CONTROL_AF_MODE_CONTINUOUS_PICTURE";
            }else{
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                mode = "CONTROL_AF_MODE_OFF";
            }
            Log.e("Camera2BasicFragment", mode);
        }
    }

    /**
     * A front camera always gets AE on; a back camera with a single AE mode keeps the template
     * value, and otherwise exposureAuto picks on or off.
     */
    private void applyAeMode(){
        //return if back camera and auto exposure unsupported
        if(!frontFacing && !aeSupported)
            return;

        //if front camera, set default ae mode
        if(frontFacing){
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        }else if(!exposureAuto) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
        }else{
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        }

        Log.e("Camera2BasicFragment", "CONTROL_AE_MODE_ON");
    }

    /**
     * Sets auto AWB when whiteBalanceAuto is true and AWB off otherwise; nothing is set when the
     * camera lists a single AWB mode.
     */
    private void applyAwbMode(){
        String mode = "";
        if(awbSupported){
            if(whiteBalanceAuto){
                requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
                mode = "CONTROL_AWB_MODE_AUTO";
            }else{
                requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF);
                mode = "CONTROL_AWB_MODE_OFF";
            }
            Log.e("Camera2BasicFragment", mode);
        }
    }

    // narrows the crop region of the active sensor area step by step with zoomLevel
    private void applyCropRegion(){

        Rect rect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // minZoom is half the truncated maximum digital zoom, so a maximum below 2.0 truncates to
        // at most 1, gives 0, and no crop is set.
        int minZoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM).intValue() / 2;
        int maxZoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM).intValue();

        int centerX = rect.centerX();
        int centerY = rect.centerY();
        if(minZoom == 0) return;

        // With a 4000x3000 active array and maximum zoom 4, zoomFactor is (zoomLevel+1)*20: level
        // 0 crops 240,190 to 3799,2849, and level 4 crops 1040,790 to 2999,2249, about half the
        // width. Each inset is centre*(zoomLevel+1)*maxZoom/(20*minZoom), which is 10 percent of
        // the half-size per level when maxZoom is even.
        int zoomFactor = (zoomLevel + 1) * maxZoom * 5;

        if(zoomLevel == 1){
            Log.i("Camera2BasicFragment", ">>>>left--->" + rect.left + ",,,top--->" + rect.top + ",,,right--->" + rect.right + ",,,bottom--->" + rect.bottom);
        }
        int cropHeight = zoomFactor * centerY;
        int cropWidth = centerX * zoomFactor;
        Rect cropRegion = new Rect(cropWidth / minZoom / 100 + 40, cropHeight / minZoom / 100 + 40,
                rect.right - cropWidth / 100 / minZoom - 1, rect.bottom - cropHeight / 100 / minZoom - 1);
        Log.i("Camera2BasicFragment", zoomLevel + " left--->" + cropRegion.left + ",,,top--->" + cropRegion.top + ",,,right--->" + cropRegion.right + ",,,bottom--->" + rect.bottom);

        requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
    }

    /**
     * Continues the chroma-key capture: a fresh output path is made and gpuCapturePending is
     * cleared so preview rendering resumes, then the snapshot is moved to the shared preview path
     * and saved like a camera still. Without an output folder only the refresh runs, after 2 s.
     */
    @Override
    public void onPictureSaved(Uri uri) {

        outputFile = createOutputFile();
        gpuCapturePending = false;
        if(outputFile != null){
            final String originalFileName = Environment.getExternalStorageDirectory() + "/stikbot/previewfile.jpg";
            // saveToPictures wrote under Pictures/stikbot; move it to where the save and refresh read it.
            new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "stikbot/previewfile.jpg").renameTo(new File(originalFileName));
            new ImageSaveTask(originalFileName, outputFile, frontFacing, this).execute();

        } else
            uiRefreshHandler.postDelayed(uiRefreshTask, 2000);

    }

    /**
     * Takes the gallery image chosen for the backdrop and the lens setting to keep; if the key is
     * off, applyBackdropFilter clears backdropPath again and keeps the pass-through filter.
     */
    public void setBackdropSource(Uri backdropUri, boolean isLensFacingFront){
        frontFacing = isLensFacingFront;
        chromaConfig.backdropPath = backdropUri.getPath();
        this.backdropUri = backdropUri;
        returningFromGallery = false;
        applyBackdropFilter();
    }

    /**
     * Only an empty result stores the frame, and only in VIDEO mode with an existing output file.
     * The first stored frame creates the movie record, and each frame goes in at imageCount. With
     * framesPerMovie 24, frame 24 becomes 25 and wraps to 1 with sequenceNumber raised. Every path
     * posts uiRefreshTask, after 2 s with the key on and 500 ms otherwise.
     */
    @Override
    public void onResult(String result) {

            if (result.isEmpty()) {
                if (outputFile == null) {
                    uiRefreshHandler.postDelayed(uiRefreshTask, 500);
                    return;
                }
                if (outputFile.exists() && actionMode.equals(ActionModes.VIDEO)) {

                    MovieDatabase db = new MovieDatabase(getActivity());
                    if (movieId == 0)
                        movieId = (int) db.insertMovieFile(getResources().getString(R.string.movie_title) +
                                String.format("%04d", new Random().nextInt(10000)));
                    db.insertImage(outputFile.getAbsolutePath(), imageCount, movieId);
                    imageCount++;
                    frameNumber++;
                    if (frameNumber > framesPerMovie) {
                        frameNumber = 1;
                        sequenceNumber++;
                    }

                }
            }
        if(chromaConfig.mode > ChromaKeyConfig.MODE_OFF)
            uiRefreshHandler.postDelayed(uiRefreshTask, 2000);
        else
            uiRefreshHandler.postDelayed(uiRefreshTask, 500);

    }


    /**
     * Ends every capture attempt: it shows and clears errorMessage, then opens the photo preview
     * dialog in picture mode or updates the frame label and thumbnail otherwise. It releases busy
     * and the record button, and scheduleUiRefresh restores the other controls 500 ms later. A
     * missing preview file decodes to null and leaves an empty thumbnail.
     */
    private Runnable uiRefreshTask = new Runnable() {
        @Override
        public void run() {
            File previewFile = new File(Environment.getExternalStorageDirectory() + "/stikbot/previewfile.jpg");
            Bitmap bitmap = BitmapFactory.decodeFile(previewFile.getAbsolutePath());
            if (errorMessage.length() > 0) {
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            }
            errorMessage = "";
            if (actionMode.equals(ActionModes.PICTURE)) {
                capturedPreview.setImageDrawable(null);
                showPhotoPreview(bitmap);
            } else {
                updateFrameCounter();
                if (previewOn) {
                    capturedPreview.setImageBitmap(bitmap);
                } else {
                    capturedPreview.setImageDrawable(null);
                }
            }
            busy = false;
            recordButton.setSelected(false);
            recordButton.setEnabled(true);
            Log.e("Camera2BasicFragment", "update camera view");
            scheduleUiRefresh(500);
        }
    };

    /**
     * Bound to the looper of the thread that constructs the fragment; saveTask posts to it from
     * the background thread, so the view updates run on that looper.
     */
    private Handler uiRefreshHandler = new Handler();

    private TextView sensitivityLabel;

    /**
     * Returns {width, height} of the default display in pixels for the current orientation, using
     * getSize on newer versions.
     */
    public int[] getScreenSize() {
        Point point = new Point();
        WindowManager wm = getActivity().getWindowManager();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display display = wm.getDefaultDisplay();
            return new int[]{display.getWidth(), display.getHeight()};
        } else {
            wm.getDefaultDisplay().getSize(point);
            Log.d("screen_size", Integer.toString(point.x) + "x" + Integer.toString(point.y));
            return new int[]{point.x,point.y};
        }
    }

    /**
     * Turns the chroma key off and installs the pass-through filter, then posts uiRefreshTask
     * after 2 s so busy and the controls are released.
     */
    void handleOutOfMemory(){
        Toast.makeText(getActivity(), getResources().getString(R.string.notify_error_memoryexception), Toast.LENGTH_SHORT).show();
        gpuImageView.setVisibility(View.INVISIBLE);
        chromaConfig.mode = ChromaKeyConfig.MODE_OFF;
        applyBackdropFilter();
        uiRefreshHandler.postDelayed(uiRefreshTask, 2000);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * One dispatcher for every view registered with this listener; most cases do nothing while
     * busy is set.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                break;
            case R.id.button_proceed_next: {
                if (busy) return;
                Log.e(">>> CAMERA2", "close");
                // Green screen mode only closes the host; otherwise the saving confirmation is
                // shown.
                if (actionMode.equals(ActionModes.GREEN_SCREEN)) {
                    ((CameraActivity3)getActivity()).close();
                }else if(actionSource.equals("movieeditor_activity") && !recordButton.isSelected()) {
                    showSavingConfirmation();
                } else  {
                    showSavingConfirmation();
                }
            }
            break;

            case R.id.button_record: {
                // Refused during a countdown, while busy, while the record button is already
                // selected and in green screen mode; an accepted press keeps the controls locked
                // until uiRefreshTask and scheduleUiRefresh release them.
                if(countdownSeconds>0) return;
                if (busy) return;
                if(recordButton.isSelected())
                    return;
                if (actionMode.equals(ActionModes.GREEN_SCREEN)) {
                    return;
                }
                busy = true;
                recordButton.setSelected(true);
                recordButton.setEnabled(false);

                AppState.getInstance().setInForeground(true);
                takeCount++;
                nextButton.setAlpha(0.4f);
                settingsLayout.setVisibility(View.INVISIBLE);
                setControlsEnabled(false);
                // A zero timer captures at once; otherwise countdownTask starts from timerSeconds.
                if(timerSeconds == 0){
                    counterLabel.setVisibility(View.INVISIBLE);
                    shutterPlayer.start();
                    takePicture();
                } else {

                    countdownSeconds = timerSeconds;
                    counterLabel.setVisibility(View.VISIBLE);
                    Log.e("timer", "capture");
                    countdownHandler.post(countdownTask);
                }
            }
            break;
            case R.id.button_settings: {
                if(busy) return;
                if (getActivity() != null)
                    this.showSettingsDialog();
            }
            break;
            case R.id.button_switchcam: {
                if(busy) return;
                // Flips the lens, closes the current camera and opens the other one, either at
                // once if the surface exists or when the listener reports it; busy stays set until
                // clearBusyAfterDelay runs after the new session starts.
                frontFacing = !frontFacing;
                busy = true;
                closeCamera();
                if (this.busy)
                    if (textureView.isAvailable()) {
                        Log.e("Camera2BasicFragment", "openCamera - openCamera");
                        openCamera(textureView.getWidth(), textureView.getHeight());
                    } else {
                        Log.e("Camera2BasicFragment", "openCamera - setSurfaceTextureListener");
                        textureView.setSurfaceTextureListener(textureListener);
                    }
            }
            break;
            case R.id.zoom_in:
                if(busy) return;
                busy = true;
                // Clamped to 0 through 4; at a limit zoomLevel stays the same but applyZoom still
                // runs, and clearBusyAfterDelay clears busy once the request is sent.
                zoomLevel += 1;
                if (zoomLevel >= 5) {
                    zoomLevel -= 1;
                }
                applyZoom();
                break;
            case R.id.zoom_out:
                if(busy) return;
                busy = true;
                zoomLevel -= 1;
                if (zoomLevel < 0) {
                    zoomLevel += 1;
                }
                applyZoom();
            break;
            case R.id.btn_settings:{
                // Shows or hides the settings panel; the separate button_settings id opens the
                // settings dialog.
                if(settingsLayout.getVisibility() == View.VISIBLE) {
                    settingsLayout.setVisibility(View.INVISIBLE);
                } else {
                    settingsLayout.setVisibility(View.VISIBLE);
                }
                break;
            }
            case R.id.button_camera_help:
                helpLayout.setVisibility(View.VISIBLE);
                helpButton.setVisibility(View.INVISIBLE);
                break;
            case R.id.layout_help:
                helpLayout.setVisibility(View.INVISIBLE);
                helpButton.setVisibility(View.VISIBLE);
                break;
            case R.id.button_menu:{
                // Marks an action as pending in AppState; when AppState.enabled is set only the
                // target screen name is recorded, otherwise MovieManagerActivity is started, and
                // in both cases the host is closed.
                AppState.getInstance().actionPending = true;
                AppState.getInstance();
                if(AppState.enabled){
                    AppState.getInstance().pendingScreen = "MovieManagerFragment";
                }else{
                    Intent i = new Intent(getActivity(), MovieManagerActivity.class);
                    i.putExtra("camera_mode", actionMode);
                    i.putExtra("activity_source", "camera_activity");
                    getActivity().startActivity(i);
                }
                ((CameraActivity3)getActivity()).close();
            }
                break;
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_camera2_basic_v2, container, false);
    }

    @Override
    public void onPause() {
        // closeCamera runs before stopBackgroundThread, so the camera is released while its
        // callback thread still exists. Any countdown is cancelled, and unless the gallery picker
        // is open the host activity is closed too.
        closeCamera();
        stopBackgroundThread();
        countdownHandler.removeCallbacks(countdownTask);
        counterLabel.setText("");
        counterLabel.setVisibility(View.INVISIBLE);
        countdownSeconds = 0;
        if (!returningFromGallery) {
            Activity activity = getActivity();
            if (activity instanceof CameraActivity3) {
                ((CameraActivity3) activity).close();
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        zoomLevel = 0;
        timerSeconds = 0;
        countdownSeconds = 0;
        // In VIDEO mode with an existing movie, the thumbnail shows the path of the movie's last
        // stored image.
        if(movieId > 0 && actionMode.equals(ActionModes.VIDEO)) {
            MovieDatabase db = new MovieDatabase(getActivity());
            ArrayList<ClipItem> items = db.getImages(movieId);
            Bitmap tempBitmap = BitmapFactory.decodeFile(items.get(items.size() - 1).path);
            capturedPreview.setImageBitmap(tempBitmap);
        } else{
            capturedPreview.setImageDrawable(null);
        }
        whiteBalanceAuto = true;
        exposureAuto = true;
        focusContinuous = true;
        // Opens at once if the surface survived the pause; otherwise textureListener opens the
        // camera when the surface becomes available. The background thread is started after this
        // step.
        if (textureView.isAvailable()) {
            openCamera(textureView.getWidth(), textureView.getHeight());
        } else {
            textureView.setSurfaceTextureListener(textureListener);
        }
        startBackgroundThread();
        if(actionMode.equals(ActionModes.GREEN_SCREEN))
            nextButton.setVisibility(View.VISIBLE);
        updateFrameCounter();

    }

    @Override
    public void onDestroyView() {
        // Releases both sound players created in onViewCreated.
        soundPool.release();
        shutterPlayer.release();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Sets up the sounds, the first-use cleanup, every view reference and listener, and then
        // the initial filter; the controls stay disabled until scheduleUiRefresh releases them 2.2
        // s later.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 1);
        soundId = soundPool.load(getActivity(), R.raw.shutter, 1);
        shutterPlayer = MediaPlayer.create(getActivity(), R.raw.shutter);
        cameraTypeText = (MagicTextView) view.findViewById(R.id.txt_camera_type);
        if(actionMode.equals(ActionModes.VIDEO))
            cameraTypeText.setText(R.string.animate_video_mode);
        else if(actionMode.equals(ActionModes.PICTURE))
            cameraTypeText.setText(R.string.animate_picture_mode);
        // When the first_time_use flag "value" is true, each file directly in the app's storage
        // folder is deleted and the flag is written false; a null listing raises
        // NullPointerException, which is caught and skips the deletion.
        SharedPreferences sharedPreferences = getActivity().getApplicationContext().getSharedPreferences("first_time_use", Context.MODE_PRIVATE);
        if(sharedPreferences!=null && sharedPreferences.getBoolean("value", false)) {
            File dir = new File(Environment.getExternalStorageDirectory(), "stikbot");
            if (dir.isDirectory() && dir.exists()) {
                String[] children = dir.list();
                try {
                    if (children.length > 0) {
                        Log.e("stikbot", "Folder deleted successfully");
                        for (int i = 0; i < children.length; i++) {
                            new File(dir, children[i]).delete();
                        }
                    }
                } catch (NullPointerException ne) {
                    ne.printStackTrace();
                }
            }

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("value", false);
            editor.apply();
        }
        // Fades the mode label out over 2.5 s and keeps it faded; both dialogs set it to GONE when
        // dismissed.
        Animation mAnimation = new AlphaAnimation(1, 0);
        mAnimation.setDuration(2500);
        mAnimation.setFillAfter(true);

        cameraTypeText.startAnimation(mAnimation);
        if(cameraTypeText.getAlpha() == 0f)
            cameraTypeText.setVisibility(View.GONE);

        backButton = (ImageButton) view.findViewById(R.id.btn_back);

        settingsButton = (ImageButton)view.findViewById(R.id.button_settings);
        recordButton = (ImageButton) view.findViewById(R.id.button_record);
        recordButton.setOnClickListener(this);
        gpuImageView = (GPUImageView) view.findViewById(R.id.gpuimage);
        timerButton = (ImageButton) view.findViewById(R.id.button_timer);
        view.findViewById(R.id.button_settings).setOnClickListener(this);
        settingsToggleButton = (ImageButton)view.findViewById(R.id.btn_settings);
        settingsToggleButton.setOnClickListener(this);
        settingsLayout = view.findViewById(R.id.layout_setting);
        savingLayout = (LinearLayout) view.findViewById(R.id.layout_saving);
        counterLabel = (TextView) view.findViewById(R.id.counter_label);
        capturedPreview = (ImageView)view.findViewById(R.id.captured_image_preview);
        gridImage = (ImageView) view.findViewById(R.id.grid_img);
        nextButton = (ImageButton) view.findViewById(R.id.button_proceed_next);
        nextButton.setOnClickListener(this);

        view.findViewById(R.id.zoom_in).setOnClickListener(this);
        view.findViewById(R.id.zoom_out).setOnClickListener(this);
        switchCamButton = (ImageButton) view.findViewById(R.id.button_switchcam);
        switchCamButton.setOnClickListener(this);
        frameCounterLabel = (TextView) view.findViewById(R.id.frame_counter_label);
        frameCounter = (ImageView) view.findViewById(R.id.frame_counter);
        if(actionMode.equals(ActionModes.PICTURE)){
            frameCounterLabel.setVisibility(View.INVISIBLE);
            frameCounter.setVisibility(View.INVISIBLE);
        }

        textureView = (AutoFitTextureView) view.findViewById(R.id.texture);
        menuButton = (ImageButton) view.findViewById(R.id.button_menu);
        menuButton.setEnabled(true);
        menuButton.setOnClickListener(this);

        touchArea = view.findViewById(R.id.touch_area);

        // Pinch zoom: with exactly two active pointers, a span shorter than at the start zooms in
        // one step and a longer one zooms out one step. Each step sets busy, so later events are
        // ignored until clearBusyAfterDelay clears it. Every event is consumed.
        touchArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                firstTouchPoint = null;
                secondTouchPoint = null;
                if(motionEvent == null) return true;
                if(busy) return true;
                touchTracker.updatePointers(motionEvent);
                int count = touchTracker.countActivePointers();
                if(count == 2){
                    firstTouchPoint = touchTracker.getStartPoint(0);
                    secondTouchPoint = touchTracker.getStartPoint(1);

                    Vector2D startVector = touchTracker.getStartVector(0, 1);
                    Vector2D currentVector = touchTracker.getCurrentVector(0, 1);
                    float startLength = startVector.length();
                    float currentLength = currentVector.length();
                    if(currentLength < startLength){
                        if(busy) return true;
                        busy = true;
                        zoomLevel += 1;
                        if (zoomLevel >= 5) {
                            zoomLevel -= 1;
                        }
                    }else if(currentLength > startLength){
                        if(busy) return true;
                        busy = true;
                        zoomLevel -= 1;
                        if (zoomLevel < 0) {
                            zoomLevel += 1;
                        }
                    }else return true;
                    applyZoom();
                }

                return true;
            }

        });

        helpButton = (ImageButton) view.findViewById(R.id.button_camera_help);
        helpButton.setOnClickListener(this);
        helpLayout = (RelativeLayout) view.findViewById(R.id.layout_help);
        helpLayout.setOnClickListener(this);

        greenScreenButton = (ImageButton)view.findViewById(R.id.button_greenscreen);
        greenScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                greenScreenButton.setSelected(true);
                showGreenScreenDialog();
            }
        });

        // Green screen mode hides the capture controls, forces the key on with a built-in backdrop
        // and shows its own sensitivity slider. That slider uses gpuFilter directly, and
        // applyBackdropFilter below builds it from this green setting.
        if(actionMode.equals(ActionModes.GREEN_SCREEN)){
            LinearLayout controlMenu = (LinearLayout) view.findViewById(R.id.control_menu);
            controlMenu.setVisibility(View.INVISIBLE);
            RelativeLayout cameraControl = (RelativeLayout) view.findViewById(R.id.camera_control);
            cameraControl.setVisibility(View.INVISIBLE);
            frameCounterLabel.setVisibility(View.INVISIBLE);
            chromaConfig.mode = ChromaKeyConfig.MODE_GREEN;
            nextButton.setVisibility(View.VISIBLE);
            recordButton.setEnabled(false);
            recordButton.setEnabled(true);
            chromaConfig.bitmapId = "stikbot_stack5";

            //green screen
            LinearLayout seekbarLayout = (LinearLayout) view.findViewById(R.id.seekbar_layout);
            seekbarLayout.setVisibility(View.VISIBLE);
            sensitivityLabel = (TextView) view.findViewById(R.id.seekbar_sensitivity_label);
            // The label and the slider both start at 30, which the filter reads as 0.30.
            sensitivityLabel.setText(getResources().getString(R.string.sensitivity) +" : 0.30");
            SeekBar seekbarSensitivity = (SeekBar)view.findViewById(R.id.seek_greenscreen_sensitivity_main);
            seekbarSensitivity.setProgress(30);
            seekbarSensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                int progress_value = 0;
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    float sensi = (float) progress / 100;
                    sensitivityLabel.setText(getResources().getString(R.string.sensitivity) +" : "+ sensi);
                    gpuFilter.setThresholdSensitivity(sensi);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        // Runs after every view is found and the green-screen settings are applied;
        // loadPreferences also needs gridImage and capturedPreview from above.
        applyBackdropFilter();
        nextButton.setVisibility(View.INVISIBLE);
        setControlsEnabled(false);
        scheduleUiRefresh(2200);

        loadPreferences();

        capturedPreview.setImageDrawable(null);
        AppState.getInstance().setInForeground(false);
    }
}
