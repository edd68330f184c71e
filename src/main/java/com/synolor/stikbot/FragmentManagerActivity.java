/*
 * Hosts the app's screens in a single fragment container and keeps them in step with the
 * screen-name stack held by the AppState singleton. onCreate adds a HomeFragment once. onStart and
 * onResume then read the top of the stack through showCurrentFragment, which either asks the
 * NavigationFragment in the container to show a new fragment or, for the camera entry, pops it and
 * starts a camera activity. onBackPressed pops the stack together with the navigation fragment's
 * child back stack, and asks before exiting from the start screen. A permission result for request
 * code 100 or 102 launches the camera only when the first three permissions were granted.
 */
package com.synolor.stikbot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.synolor.stikbot.navigation.AppState;
import com.synolor.stikbot.navigation.NavigationFragment;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FragmentManagerActivity extends FragmentActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with CalligraphyContextWrapper gives views inflated by this
        // activity the library's font handling. It has to happen here, before any layout is
        // inflated.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Turns the top AppState screen name into an on-screen change without popping it, except for
     * the camera entry. Names other than the three handled ones leave the current view untouched.
     */
    void showCurrentFragment(){
        Fragment newFragment = null;

        if(AppState.getInstance().peekScreen() == "StartupFragment")
            newFragment = new StartupFragment();
        else if(AppState.getInstance().peekScreen() == "CameraActivity"){
            // The camera entry is popped before launching, so when this activity resumes,
            // showCurrentFragment sees the screen beneath it instead of starting the camera again.
            AppState.getInstance().popScreen();
            launchCamera(AppState.getInstance().actionMode);
            return;
        } else if(AppState.getInstance().peekScreen() == "MovieManagerFragment")
            newFragment = new MovieManagerFragment();
        else
            return;

        // The fragment in fragment_container is cast to NavigationFragment, which owns the child
        // fragment stack, and the second argument to showFragment is passed as false.
        NavigationFragment homeFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        homeFragment.showFragment(newFragment, false);
    }

    private void showExitDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.noti_notification);
        // The dialog is not cancelable, so back or an outside touch cannot dismiss it. No has no
        // listener and only closes the dialog, while Yes finishes the activity.
        builder.setMessage(R.string.confirm_exit)
                .setCancelable(false)
                .setNegativeButton(R.string.alert_no, null)
                .setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onBackPressed() {
        // If the navigation fragment still holds child fragments, that stack and the AppState
        // stack are popped together so they stay the same depth. At the start screen with nothing
        // to pop, the user is asked to confirm leaving. Otherwise the screen name is popped and
        // the one now on top is shown.
        if(getSupportFragmentManager().findFragmentById(R.id.fragment_container).getChildFragmentManager().getBackStackEntryCount() > 0){
            AppState.getInstance().popScreen();
            NavigationFragment homeFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            homeFragment.popFragment();
        } else if (AppState.getInstance().peekScreen() == "StartupFragment") {
            showExitDialog();
        }
        else{
            AppState.getInstance().popScreen();
            showCurrentFragment();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragmentmanager);

        if (findViewById(R.id.fragment_container) != null) {
            // After a configuration change the fragment manager restores the existing HomeFragment
            // itself, so adding another here would stack a duplicate.
            if (savedInstanceState != null) return;
            HomeFragment fragment = new HomeFragment();
            // The launching intent's extras are handed to HomeFragment as its arguments.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();

            Log.d("fragment", "fragment manager activity");

        }
    }

    private void checkSoundStatus(){
        if (isSoundEnabled()) {

        } else {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseResources();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkSoundStatus();
        // This runs after onStart, so the screen on top of the stack is applied again when the
        // user returns from another activity such as the camera.
        showCurrentFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    private void releaseResources(){

    }

    private void showMessageDialog(String msg, String title){
        final Dialog dialog = new Dialog(this);
        // requestWindowFeature must be called before setContentView or Android throws. Removing
        // the default title bar leaves the layout's own title view to carry the title.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirmation_saving);

        TextView promptTitle = (TextView) dialog.findViewById(R.id.title);
        promptTitle.setText(title);

        TextView promptMsg = (TextView) dialog.findViewById(R.id.text);
        promptMsg.setText(msg);

        TextView ok = (TextView) dialog.findViewById(R.id.btn_ok);
        // The OK view only dismisses the dialog and has no other action.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both request codes lead to the same camera launch. The three results are checked by
        // position, so the request must have asked for at least three permissions in a fixed
        // order.
        if(requestCode == 100 || requestCode == 102){
            // an interrupted request delivers empty results
            if(grantResults.length >= 3 &&
                    grantResults[0]== PackageManager.PERMISSION_GRANTED &&
                    grantResults[1]==PackageManager.PERMISSION_GRANTED &&
                    grantResults[2]==PackageManager.PERMISSION_GRANTED) {

                SharedPreferences chromakeyPrefs = this.getApplicationContext().getSharedPreferences("chromakey_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = chromakeyPrefs.edit();
                editor.putBoolean("isGreenScreenActivated", false);
                editor.putBoolean("isGreenScreenSelected", false);
                // commit writes synchronously, so both green-screen flags are already stored as
                // false when the camera activity is started below.
                editor.commit();

                // The camera mode comes from AppState.actionMode, the same value
                // showCurrentFragment passes.
                launchCamera(AppState.getInstance().actionMode);
            } else {
                // Any denial, or fewer than three results, shows the no-permission message instead
                // of launching.
                showMessageDialog(getResources().getString(R.string.error_camera_nopermission),
                        getResources().getString(R.string.noti_notification));
            }
        }
    }

    /**
     * API 21 and later use CameraActivity3, older devices CameraActivity. Both are tagged as
     * started from the start screen.
     */
    private void launchCamera(String mode){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent cameraIntent = new Intent(FragmentManagerActivity.this,
                    CameraActivity3.class);
            cameraIntent.putExtra("action_mode", mode);
            cameraIntent.putExtra("activity_source", "startup_activity");
            startActivity(cameraIntent);

        } else {
            Intent cameraIntent = new Intent(FragmentManagerActivity.this,
                    CameraActivity.class);
            cameraIntent.putExtra("action_mode", mode);
            cameraIntent.putExtra("activity_source", "startup_activity");
            startActivity(cameraIntent);

        }
    }

    private boolean isSoundEnabled(){
        SharedPreferences soundPrefs = getSharedPreferences("soundonoff_pref", Context.MODE_PRIVATE);
        // Returns false when the sound_status key has never been written.
        return soundPrefs.getBoolean("sound_status", false);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A pending MovieManagerFragment request takes priority over the stack top. It is reset to
        // an empty string so it is shown only once. Otherwise the stack top is shown as usual.
        if(AppState.getInstance().pendingScreen == "MovieManagerFragment"){
            MovieManagerFragment newFragment = new MovieManagerFragment();
            NavigationFragment homeFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            homeFragment.showFragment(newFragment, false);

            AppState.getInstance().pendingScreen = "";
        } else
            showCurrentFragment();
    }
}
