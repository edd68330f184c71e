/*
 * Hosts a CameraFragment and works out, from intent extras and the "chromakey_pref" shared
 * preferences, which movie, frame grouping and green-screen settings to hand it. onCreate builds
 * those values and adds the fragment only on a fresh start. pickImage opens the gallery, and
 * onActivityResult passes the chosen image URI to the fragment in R.id.container. backToHome,
 * which the back key also calls, returns to the movie editor, opens FragmentManagerActivity or
 * shows a saving dialog, depending on the source and on AppState. backToHome, activitySource,
 * lensFacingFront and bitmapId are saved and restored across recreation.
 */
package com.synolor.stikbot;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.synolor.stikbot.navigation.AppState;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CameraActivity3 extends Activity {

    private static int PICK_IMAGE_REQUEST = 99;
    String actionMode;
    /**
     * Set by the first backToHome call so that later calls return at once. It is kept in the
     * instance state, so it survives recreation.
     */
    boolean backToHome;
    /**
     * Compared with "movieeditor_activity" to decide where leaving the camera goes.
     */
    String activitySource = "startup_activity";
    int movieId = 0;
    int frameCounter = 0;
    private static int DEFAULT_IMAGE_COUNT = 10;
    String bitmapId;
    boolean lensFacingFront = false;

    /**
     * Queries the DATA column for the URI and returns the first row's value. It returns null when
     * the query gives no cursor, when the column is missing or when there are no rows.
     */
    private String getPathFromUri(Uri uri){
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) return null;
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        String filePath = null;
        if(column_index >= 0 && cursor.moveToFirst()){
            filePath = cursor.getString(column_index);// This is your Image Path.
        }
        cursor.close();
        return filePath;
    }

    /**
     * The dialog can't be closed by touching outside it. OK dismisses it, reopens
     * MovieEditorActivity with the movie id and a frame counter of 0 when the camera came from the
     * editor, clears the AppState foreground flag and finishes.
     */
    private void showSavingDialog(){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature((Window.FEATURE_NO_TITLE));
        dialog.setContentView(R.layout.dialog_confirmation_saving);
        TextView saveButton = (TextView) dialog.findViewById(R.id.btn_ok);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(activitySource.equals("movieeditor_activity")){
                    Intent intent = new Intent(CameraActivity3.this, MovieEditorActivity.class);
                    intent.putExtra("movie_id", movieId);
                    intent.putExtra("frameCounterME", 0);
                    startActivity(intent);
                }
                AppState.getInstance().setInForeground((false));
                finish();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void close(){
        finish();
    }
    /**
     * Keeps the lens facing so onActivityResult can pass it on with the chosen image. The picker
     * starts only if some activity handles ACTION_PICK; otherwise nothing happens.
     */
    public void pickImage(boolean isLensFacingFront){
        lensFacingFront = isLensFacingFront;
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, PICK_IMAGE_REQUEST);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with Calligraphy lets its custom fonts apply to views inflated
        // by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void backToHome(View view){
        if(backToHome){
            return;
        }
        Log.e("backToHome", "Called");
        backToHome = true;
        if(activitySource.equals("movieeditor_activity")){
            // While AppState reports foreground, the dialog takes over and the activity stays open
            // until OK is pressed.
            if(AppState.getInstance().getInForeground()) {
                showSavingDialog();
                return;
            }
            Intent intent = new Intent(CameraActivity3.this, MovieEditorActivity.class);
            intent.putExtra("movie_id", movieId);
            intent.putExtra("frameCounterME", 0);
            startActivity(intent);

            AppState.getInstance().setInForeground(false);
        }
        else {
            // When AppState is not enabled, FragmentManagerActivity is started and the activity
            // then finishes.
            if(!AppState.getInstance().enabled) {
                startActivity(new Intent(this, FragmentManagerActivity.class));
            }
                else {
                if(actionMode != null) {
                    if (actionMode.equals(ActionModes.CLOSE_ON_BACK)) {
                        // finish() does not return, so the foreground check below still runs after
                        // it.
                        finish();
                    }
                }
                if(AppState.getInstance().getInForeground()) {
                    showSavingDialog();
                    return;
                }
                AppState.getInstance().setInForeground(false);
            }
        }
        finish();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick for PICK_IMAGE_REQUEST that carries a data URI is handled; a
        // cancelled pick leaves the fragment unchanged.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK) {
            if (data != null && data.getData() != null) {
                Uri uri = data.getData();
                getPathFromUri(uri);
                // The container holds the CameraFragment that onCreate added.
                CameraFragment fragment = (CameraFragment)getFragmentManager().findFragmentById(R.id.container);
                fragment.setBackdropSource(uri, lensFacingFront);
            }
        }
    }

    @Override
    public void onBackPressed(){
        backToHome(null);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera3);
        backToHome = false;
        // This default lasts only when the intent has no extras.
        actionMode = ActionModes.DEFAULT_MODE;


        int image_count = 0;
        int group_index = 0;
        int group_count = 1;
        int frame_rate = ActionModes.DEFAULT_FRAME_RATE;
        boolean greenScreenActivated = false;
        bitmapId="";
        int chromaSensitivity = 0;
        float chromaIsGreen = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getString returns null for an absent action_mode, replacing the default, which is
            // why actionMode is null-checked later; an absent activity_source keeps its default.
            actionMode = extras.getString("action_mode");
            activitySource = extras.getString("activity_source", activitySource);
            Context context = getApplicationContext();
            SharedPreferences sharedPreferences = context.getSharedPreferences("chromakey_pref", Context.MODE_PRIVATE);
            greenScreenActivated = sharedPreferences.getBoolean("isGreenScreenActivated", false);

            // frame_rate comes from the stored movie and must be non-zero, since it divides
            // image_count. With image_count 25 and frame_rate 12: 25/12 = 2, so group_count = 3
            // and group_index = 25 - 24 = 1, the position inside the current group.
            if(activitySource != null && activitySource.equals("movieeditor_activity")){
                activitySource = "movieeditor_activity";
                movieId =  extras.getInt("movie_id");
                frameCounter = extras.getInt("frameCounterME");
                MovieDatabase stikbotDbHelper = new MovieDatabase(this);
                frame_rate = stikbotDbHelper.getFrameRate(movieId);
                image_count = extras.getInt("image_count");
                group_index = image_count / frame_rate;
                group_count = 1 + group_index;
                group_index = image_count - (group_index * frame_rate);
            }
            else if(activitySource != null && activitySource.equals("camera_selectchromaimage_activity")){
                if(greenScreenActivated) {
                    movieId =  sharedPreferences.getInt("movie_id", 0);
                    MovieDatabase stikbotDbHelper = new MovieDatabase(this);
                    frame_rate = stikbotDbHelper.getFrameRate(movieId);
                    image_count = sharedPreferences.getInt("image_count", 0);
                    group_index = image_count / frame_rate;
                    // This is the same remainder-and-count arithmetic as the editor branch, in a
                    // different order, so it gives the same values.
                    group_index = image_count - (group_index * frame_rate);
                    group_count = 1 + (image_count/frame_rate);
                    lensFacingFront = sharedPreferences.getBoolean("isLensFacingFront", false);
                    activitySource = sharedPreferences.getString("prev_action_request", activitySource);
                    chromaIsGreen = sharedPreferences.getFloat("chroma_isgreen", 0);
                    chromaSensitivity = sharedPreferences.getInt("chroma_sensitivity", 3);
                    String storedBitmapId = sharedPreferences.getString("bitmap_id", "");
                    String newBitmapId = extras.getString("bitmap_id");
                    // A non-empty bitmap_id extra wins over the stored one. The chosen id is
                    // written back with commit, which writes at once, so the next launch can fall
                    // back to it.
                    if(newBitmapId != null && newBitmapId.length() > 0){
                        bitmapId = newBitmapId;
                    }
                    else{
                        bitmapId = storedBitmapId;
                    }
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("bitmap_id", bitmapId);
                    editor.commit();
                }
            }
            // This runs for any source while the green screen is activated. For the
            // backdrop-selection source these reads and the write repeat with the same result,
            // because the stored id now equals bitmapId.
            if(greenScreenActivated){
                lensFacingFront = sharedPreferences.getBoolean("isLensFacingFront", false);
                chromaIsGreen = sharedPreferences.getFloat("chroma_isgreen", 0);
                chromaSensitivity = sharedPreferences.getInt("chroma_sensitivity", 3);
                String storedBitmapId = sharedPreferences.getString("bitmap_id", "");
                String newBitmapId = extras.getString("bitmap_id");
                if(newBitmapId != null && newBitmapId.length() > 0){
                    bitmapId = newBitmapId;
                }
                else{
                    bitmapId = storedBitmapId;
                }
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("bitmap_id", bitmapId);
                editor.commit();
            }
        }
        // On recreation the framework restores the existing fragment, so a new one is added only
        // on a fresh start, and the values worked out above are not passed again.
        if (null == savedInstanceState) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, CameraFragment.newInstance(activitySource, actionMode, movieId, image_count, group_index, group_count, frame_rate, greenScreenActivated, bitmapId, chromaSensitivity, chromaIsGreen, lensFacingFront, frameCounter))
                    .commit();
            Log.d("saved_instance", "it's here");
        }
    }
    /**
     * These keys are read back in onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("backToHome", backToHome);
        outState.putString("actionRequestSource", activitySource);
        outState.putBoolean("isLensFacingFront", lensFacingFront);
        outState.putString("bitmap_id", bitmapId);

    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        backToHome = savedInstanceState.getBoolean("backToHome");
        // onRestoreInstanceState runs after onCreate, so these values overwrite the ones onCreate
        // derived from the extras.
        activitySource = savedInstanceState.getString("actionRequestSource");
        lensFacingFront = savedInstanceState.getBoolean("isLensFacingFront");
        bitmapId = savedInstanceState.getString("bitmap_id");
    }
}
