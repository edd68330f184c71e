/*
 * Home-screen fragment that wires four buttons. Two start capture in video or photo mode, one
 * shows the movie list inside the parent navigation fragment, and one opens the tutorial activity.
 * Every button first logs a SELECT_CONTENT analytics event with its own item id. The capture
 * buttons set the shared action mode, then either launch the camera activity that matches the OS
 * version or ask for camera and storage permissions. The lifecycle order matters: onCreateView
 * inflates the layout, and onActivityCreated wires the buttons and reads the green-screen
 * preference. onStart assigns the analytics object the click handlers use, starts an SDK and loads
 * the ffmpeg binary.
 */
package com.synolor.stikbot;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanviza.LanvizaSdk;
import com.synolor.stikbot.navigation.AppState;
import com.synolor.stikbot.navigation.NavigationFragment;

public class StartupFragment extends Fragment {

    /**
     * Set from getContext() in onStart() and used by loadFfmpeg(); it is null before the first
     * onStart().
     */
    Context context;
    /**
     * Records which capture mode was being started when permissions had to be requested; nothing
     * here clears it.
     */
    String pendingAction;
    private FirebaseAnalytics analytics;

    /**
     * Read from the greenScreen preferences file in onActivityCreated(), and false when the isOn
     * key is absent.
     */
    boolean greenScreenOn= false;
    private void launchCamera(String actionMode){

        // Lollipop (API 21) and newer open CameraActivity3, older versions open CameraActivity.
        // Both get the same two extras, carrying the mode and the fact that the launch came from
        // this screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Intent i = new Intent(getActivity(), CameraActivity3.class);
            i.putExtra("action_mode",actionMode);
            i.putExtra("activity_source","startup_activity");
            startActivity(i);
            Log.d("real_phone_version", "Android 5+");

        }
        else{

            Intent i = new Intent(getActivity(), CameraActivity.class);
            i.putExtra("action_mode",actionMode);
            i.putExtra("activity_source","startup_activity");
            startActivity(i);
            Log.d("real_phone_version", "Android 5-");
        }

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_startup_v5, container, false);
    }

    /**
     * The view argument is ignored, and the listener passes null. The parent fragment must be a
     * NavigationFragment or the cast throws ClassCastException. Passing false keeps this swap off
     * the back stack.
     */
    public void openGallery(View view){
        ((NavigationFragment)getParentFragment()).showFragment(new MovieManagerFragment(),false);
    }
    /**
     * Starts TutorialActivity as a separate activity rather than swapping a child fragment.
     */
    public void openTutorial(View view){
        startActivity(new Intent(getActivity(),TutorialActivity.class));
    }


    /**
     * Registers the screen, wires the buttons on the view from getView(), then reads the green-screen
     * flag.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Adds this screen to the shared stack; AppState skips the push when the stack already has
        // entries.
        AppState.getInstance().pushScreen("StartupFragment");

        // getView() is non-null here because onCreateView() has already returned the inflated
        // layout.
        setupButtons(getView());
        //check for green screen
        SharedPreferences greenScreenPrefs = getActivity().getApplicationContext().getSharedPreferences("greenScreen", Context.MODE_PRIVATE);
        greenScreenOn= greenScreenPrefs.getBoolean("isOn", false);
    }


    private void setupButtons(View v) {
        TextView versionTV = (TextView) v.findViewById(R.id.versionName);
        // The version label is fixed text, not read from the package info.
        versionTV.setText("Version: 3.0.19");

        ImageView btnAddVideo = (ImageView) v.findViewById(R.id.btn_add_video);
        btnAddVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "01");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Create Movie");
                // analytics is only assigned in onStart(), so a tap before onStart() has run would call
                // logEvent on null.
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                // The mode is set before the permission check, so it is recorded even when the
                // camera does not open yet.
                AppState.getInstance().actionMode = ActionModes.VIDEO;
                // All three permissions must already be granted. If any one is missing, all three
                // are requested together.
                if (ContextCompat.checkSelfPermission(getActivity(),  Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    launchCamera(ActionModes.VIDEO);
                }
                else{
                    pendingAction = ActionModes.VIDEO;
                    // The request with code 100 is made on the activity, so the result goes to the
                    // host activity's onRequestPermissionsResult, not to this fragment. The camera
                    // is not launched from this listener in that case.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
                    // Only the video button writes first_time_use as true, and only when
                    // permissions had to be requested.
                    SharedPreferences.Editor editor = getActivity().getSharedPreferences("first_time_use",Context.MODE_PRIVATE).edit();
                    editor.putBoolean("value",true);
                    editor.apply();
                }
            }
        });
        ImageView btnAddPhoto = (ImageView) v.findViewById(R.id.btn_add_photo);

        btnAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "02");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Capture Photo");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                // Same flow as the video button but with the photo mode, and no first_time_use
                // flag is written.
                AppState.getInstance().actionMode = ActionModes.PHOTO;
                if (ContextCompat.checkSelfPermission(getActivity(),  Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    launchCamera(ActionModes.PHOTO);
                }
                else {
                    pendingAction = ActionModes.PHOTO;
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
                }
            }
        });


        ImageButton btnForward = (ImageButton) v.findViewById(R.id.button_forward);
        btnForward.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "03");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Gallery");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                // Passes null because openGallery() does not use its view.
                openGallery(null);
            }
        });

        ImageButton btnTutorials = (ImageButton) v.findViewById(R.id.button_faq);
        btnTutorials.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "04");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tutorials");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                openTutorial(null);
            }

        });
    }


    @Override
    public void onStart() {
        super.onStart();


        // Refreshed on every start, because loadFfmpeg() and the analytics lookup below both need
        // a context.
        context = getContext();
        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(context);

        // The SDK is started on every onStart(), not only the first one.
        LanvizaSdk.start(context, "YOUR_LANVIZA_APP_TOKEN");

        // Called on each onStart(), so coming back to this screen starts another binary load.
        loadFfmpeg();

        String cmd[] = {"-version"};


        // startupDone only goes from false to true here; later starts leave it set.
        if (!AppState.getInstance().startupDone) {
            AppState.getInstance().startupDone = true;
        }
    }

    private int retryCount = 0;


    /**
     * If the device is not supported, loadBinary throws FFmpegNotSupportedException. The exception
     * is printed and swallowed, so startup continues without ffmpeg.
     */
    private void loadFfmpeg() {
        //load ffmpeg
        FFmpeg ffmpeg = FFmpeg.getInstance(context);
        try {
            // load results are only logged
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onStart() {
                    Log.e("ffmpeg", "The binary is started to load.");
                }

                @Override
                public void onFinish() {
                    Log.e("ffmpeg", "The binary is finished to load.");
                }

                @Override
                public void onFailure() {
                    Log.e("ffmpeg", "The binary is failed to load.");
                }

                @Override
                public void onSuccess() {
                    Log.e("ffmpeg", "The binary is loaded successfully.");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            e.printStackTrace();
        }
    }


}
