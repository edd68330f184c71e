/*
 * Lists the saved movies from MovieDatabase in a grid and lets the user open, rename, favorite or
 * delete them, start the camera, or share an exported video. Each movie loaded from the database
 * gets its first clip, a PHOTO or MOVIE type and a duration text before it is added to the list.
 * The movies list holds every movie, favoriteMovies holds the favorites view, and allMovies is the
 * list given to the adapter; it is refilled from whichever list is shown. Long-press options store
 * the chosen position in selectedIndex, and the follow-up dialogs read it back from movies.
 * onResume reloads everything and clears the favorites filter, and busy blocks a second camera
 * launch until the screen resumes.
 */
package com.synolor.stikbot;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synolor.stikbot.model.ClipItem;
import com.synolor.stikbot.model.MovieItem;

import java.io.File;
import java.util.ArrayList;

public class MovieManagerActivity extends FragmentActivity implements EncodeListener, DialogListener {

    /**
     * Kept so the listener inner classes can create a MovieDatabase without referring to the outer
     * activity.
     */
    Context context;

    /**
     * Built in onCreate over allMovies; every change to the shown list is followed by setItems or
     * notifyDataSetChanged on it.
     */
    ThumbnailAdapter2 adapter;

    GridView gridView;
    ArrayList<MovieItem> movies;
    ArrayList<MovieItem> favoriteMovies;

    /**
     * List handed to the adapter constructor, refilled from movies or favoriteMovies each time the
     * view switches, and also after a delete.
     */
    ArrayList<MovieItem> allMovies;

    ImageButton favoritesButton;

    boolean favoritesOnly = false;
    /**
     * Set by startCamera and cleared in onResume; while true, camera launches and the favorites
     * and help toggles are ignored.
     */
    boolean busy = false;

    private MediaPlayer mediaPlayer;

    RelativeLayout helpPanel;
    ImageButton helpButton;
    boolean helpVisible = false;

    private String pendingCameraAction;

    /**
     * Position from the last long-press; it indexes movies, because long-press does nothing while
     * the favorites view is shown.
     */
    int selectedIndex = 0;

    String sourceActivity = "";
    private String mode;
    private static int MODE_SHARE= 1;
    private static int MODE_PREVIEW= 2;
    private static int MODE_NORMAL= 3;
    private static int MODE_EDIT= 4;


    /**
     * Read only by onEncodeFinished to choose between showing the encoder message and sharing the
     * exported file.
     */
    private int exportMode = MODE_NORMAL;

    /**
     * Turns a frame count into "mm:ss", or "hh:mm:ss" when there is at least one hour; frameRate
     * must be positive because it is a divisor.
     */
    private String formatDuration(int frameRate, int numberOfImages) {

        // each image is displayed for 1 / frameRate seconds
        int videoDuration = (numberOfImages + frameRate - 1) / frameRate;

        // Splits the whole seconds; for example, 3725 s gives 1 hour, 125 s left, 2 minutes and 5
        // seconds, which formats as "01:02:05".
        int hours = videoDuration / 3600;
        float minuteSec = videoDuration - (hours * 3600);
        int minutes = (int) (minuteSec / 60);
        float secondsSec = minuteSec - (minutes * 60);
        int seconds = (int) (secondsSec - minutes / 60);
        if (secondsSec - seconds > 0) {
            seconds += 1;
        }
        String strSeconds = "";
        String strHours = "";
        // The hours part and its colon are left out when hours is zero, so 3 seconds formats as
        // "00:03".
        if (hours > 0) {
            strHours = (hours < 10 ? "0" : "") + hours + ":";
        }
        String strMinutes = "" + (minutes < 10 ? "0" : "") + minutes;
        strSeconds = (seconds < 10 ? "0" : "") + seconds;
        String strVideoTime = strHours + strMinutes + ":" + strSeconds; // hh + ":" + mm + ":" + ss
        return strVideoTime;
    }

    private void startCamera(String actionMode) {

        // The guard stops a second tap from starting another camera activity before this one has
        // finished.
        if(busy)
            return;
        busy = true;

        releasePlayer();

        Intent intent = null;
        // CameraActivity3 is used from API 21 on, and CameraActivity on older devices; both
        // receive the same two extras.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            intent = new Intent(this,CameraActivity3.class);
        }else{
            intent = new Intent(this,CameraActivity.class);
        }
        intent.putExtra("action_mode",actionMode);
        intent.putExtra("activity_source","filemanager_activity");
        startActivity(intent);
        // The manager closes itself, so it is rebuilt from the database the next time it is
        // opened.
        finish();
    }

    private void showEditTitleDialog(String title, String value) {

        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_input, null);

        // A title of "-" counts as unset, so the input box starts empty instead of showing the
        // dash.
        if(value.equals("-")) {
            value = "";
        }
        ((EditText)dialogView.findViewById(R.id.txtInput)).setText(value);

        new AlertDialog.Builder(this)
                .setView(dialogView)
                .setTitle(title)
                .setNegativeButton(getResources().getString(R.string.button_cancel), null)
                .setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        EditText edTxt = ((EditText)dialogView.findViewById(R.id.txtInput));

                        // An empty entry is ignored and the title stays as it was. Otherwise the
                        // in-memory item and the database row are both updated, so the grid and
                        // later reloads agree.
                        if(edTxt.getText().toString().length() > 0) {
                            MovieDatabase db = new MovieDatabase(context);
                            MovieItem movie = movies.get(selectedIndex);
                            movie.title = edTxt.getText().toString();

                            db.updateMovieTitle(movie.id, edTxt.getText().toString());

                            adapter.notifyDataSetChanged();

                        }
                    }
                })
                .show();
    }

    private void showMessage(String message) {

        final Dialog dialog = new Dialog(this);
        dialog.setTitle(R.string.noti_notification);
        dialog.setContentView(R.layout.dialog_notification);
        ((TextView) dialog.findViewById(R.id.message)).setText(message);
        ((Button) dialog.findViewById(R.id.noti_button_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showItemOptions(int position) {

        // Stored before the dialog opens, because each option's listener runs later and reads the
        // item again through this index.
        selectedIndex = position;

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_moviemanager_manage_item);
        LinearLayout btn = (LinearLayout) dialog.findViewById(R.id.delete);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();

                MovieDatabase db = new MovieDatabase(context);
                MovieItem movie = movies.get(selectedIndex);
                // The localized confirmation text contains "%s", which is replaced by the movie
                // title before the confirm dialog is shown.
                String msg = getResources().getString(R.string.confirm_delete);
                msg = msg.replace("%s", movie.title);
                showDeleteConfirm(msg);
            }
        });

        MovieItem movie = movies.get(selectedIndex);

        TextView txtFav = ((TextView)dialog.findViewById(R.id.addtofavoritestitle));
        // The label shows the action the tap will perform: remove when the movie is a favorite,
        // add otherwise.
        if(movie.isFavorite > 0)
            txtFav.setText(R.string.moviemanager_removefav);
        else
            txtFav.setText(R.string.moviemanager_addfav);

        btn = (LinearLayout) dialog.findViewById(R.id.addtofavorites);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();

                MovieDatabase db = new MovieDatabase(context);
                MovieItem movie = movies.get(selectedIndex);

                int fav = 0;
                String msg;
                // isFavorite > 0 means favorite. The toggle always stores 0 or 1.
                if(movie.isFavorite > 0) {
                    msg = movie.title + " " +  getResources().getString(R.string.noti_movie_removed_on_fav);
                }
                else {
                    msg = movie.title + " " + getResources().getString(R.string.noti_movie_added_on_fav);
                    fav = 1;
                }

                showMessage(msg);


                // The item is updated in memory as well as in the database, so the cell refreshes
                // without a reload.
                movie.isFavorite = fav;
                db.setFavorite(movie.id, fav);

                adapter.notifyDataSetChanged();
            }
        });

        btn = (LinearLayout) dialog.findViewById(R.id.edittitle);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                MovieItem movie = movies.get(selectedIndex);

                showEditTitleDialog(getResources().getString(R.string.moviemanager_edittitle), movie.title);
            }
        });

        dialog.show();
    }

    /**
     * Shows a confirm dialog. Cancel only closes it; OK deletes the movie at selectedIndex,
     * including files, rows and list entry.
     */
    private void showDeleteConfirm(String message) {

        final Dialog dialog = new Dialog(this);
        dialog.setTitle(R.string.noti_confirmation);
        dialog.setContentView(R.layout.dialog_confirmation);
        ((TextView) dialog.findViewById(R.id.message)).setText(message);
        ((Button) dialog.findViewById(R.id.noti_button_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                MovieDatabase db = new MovieDatabase(context);
                MovieItem movie = movies.get(selectedIndex);

                // Each clip's image file and its thumbnail are removed from disk before the
                // database rows that hold their paths are deleted.
                ArrayList<ClipItem> clips = db.getImages(movie.id);
                for(int i = 0; i < clips.size(); i++) {
                    ClipItem clip = clips.get(i);
                    File fileToDelete = new File(clip.path);
                    if(fileToDelete.exists())
                        fileToDelete.delete();

                    // The thumbnail path is the image path with ".jpg" replaced by "_thumb.jpg",
                    // so "a/b.jpg" becomes "a/b_thumb.jpg".
                    String thumbnailPath = clip.path.replace(".jpg", "_thumb.jpg");

                    fileToDelete = new File(thumbnailPath);
                    if(fileToDelete.exists())
                        fileToDelete.delete();
                }

                // Removes every table entry tied to this movie id, ending with the movie record
                // itself.
                db.deleteImagesByMovie(movie.id);
                db.deleteSoundsByMovie(movie.id);
                db.deleteSoundsByMovie(movie.id);
                db.deletePhotoInfo(movie.id);
                db.deleteGreenscreenInfo(movie.id, 2);
                db.deletePhotoObjects(movie.id);
                db.deleteFrameRates(movie.id);
                db.deleteMovieFile(movie.id);

                // The entry is dropped from movies and allMovies is rebuilt from it, so the
                // adapter's list and the index-based lookups stay aligned.
                movies.remove(selectedIndex);

                allMovies.clear();
                allMovies.addAll(movies);

                adapter.setItems(movies);
                dialog.dismiss();
            }
        });
        ((Button) dialog.findViewById(R.id.noti_button_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Reset, release and null in that order; because of the null check, repeat calls from pause,
     * destroy and navigation do nothing.
     */
    private void releasePlayer() {

        if (mediaPlayer != null) {

            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Back does not leave at once; the activity finishes only if the user confirms.
     */
    public void onBackPressed() {

        confirmExit();
    }

    private void confirmExit() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.noti_notification);
        // Not cancelable, so the user must pick yes or no; no just closes the dialog.
        builder.setMessage(R.string.confirm_exit)
                .setCancelable(false)
                .setNegativeButton(R.string.alert_no, null)
                .setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {

                            finish();

                    }
                });

        builder.create().show();
    }

    /**
     * Reads the exported file name and then clears every key in this preferences file, so the name
     * is used once and a second call returns "".
     */
    private String getOutputFileName() {
        String output_file = "";

        SharedPreferences sharedPref = getApplicationContext()
                .getSharedPreferences("MyApplicationPreferences",
                        Context.MODE_PRIVATE);

        output_file = sharedPref.getString("output_file", null);
        if(output_file == null) {
            output_file= "";
        }
        // apply() writes the cleared values in the background; the name already read is still
        // returned.
        sharedPref.edit().clear().apply();

        return output_file;
    }

    private void shareVideo() {

        // The file name is resolved against the external storage root and shared only if that path
        // exists; otherwise a not-found message is shown.
        String videoFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        videoFilePath = videoFilePath + getOutputFileName();
        File file = new File(videoFilePath);
        if(file.exists()){
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("video/mp4");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "#stikbot");
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            startActivity(Intent.createChooser(shareIntent, "Send email..."));
        }else{
            showMessage(getResources().getString(R.string.notify_error_movienotfound));
        }
    }

    /**
     * EncodeListener interface : callback on export
     * @param result : return true if there was no error.
     * @param sysMsg
     */
    @Override
    public void onEncodeFinished(final boolean result, final String sysMsg) {
        // In normal mode the encoder message is shown whether or not the export worked. In share
        // mode, success opens the share chooser and failure shows the message. Other modes do
        // nothing.
        if(exportMode==MODE_NORMAL) {
            showMessage(sysMsg);
        } else if(exportMode==MODE_SHARE) {
            if(result) {
                shareVideo();
            } else {
                showMessage(sysMsg);
            }
        }

    }

    @Override
    public void onResult(final boolean result, final String sysMsg, final int code) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 102 is the request code passed in buttonCameraStartClicked, and pendingCameraAction
        // holds the action saved before the permission prompt.
        if (requestCode == 102 ) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                startCamera(pendingCameraAction);
            }else{
                // permission denied
                showMessage(getResources().getString(R.string.error_camera_nopermission));
            }
        }
    }

    public void backToHome(View view){
        Intent intent= new Intent(this,FragmentManagerActivity.class);
        startActivity(intent);
        finish();
    }

    public void buttonCameraStartClicked(View view){
        // Camera launches are ignored while the favorites view is shown.
        if(favoritesButton.isSelected())
            return;
        // The clicked view's tag supplies the action mode. It is saved so the permission callback
        // can resume the same action after the user grants access.
        pendingCameraAction = view.getTag().toString();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 102);
        }else {
            startCamera(pendingCameraAction);
        }
    }

    public void buttonFavoritesDidClicked(View view) {
        if(busy)
            return;

        // Each call flips the filter. Turning it on reloads favorites from the database; turning
        // it off shows the in-memory movies list again without a reload.
        favoritesOnly = favoritesOnly?false:true;
        if(favoritesOnly) {

            MovieDatabase db = new MovieDatabase(this);

            // Cleared first so repeated toggles do not stack duplicate entries.
            favoriteMovies.clear();

            ArrayList<MovieItem> favorites = db.getFavoriteMovies();

            for(int j = 0; j < favorites.size(); j++) {

                MovieItem movie = favorites.get(j);
                ClipItem clip = db.getFirstImage(movie.id);
                movie.firstClipName = clip.name;
                movie.firstClipPath = clip.path;

                String duration = "";

                // A movie with a photo-info row above id 0 counts as a photo and keeps an empty
                // duration; all others are movies, timed from their frame count and frame rate.
                if(db.getPhotoInfo(movie.id).id > 0) {
                    movie.type = ActionModes.PHOTO;
                } else {
                    movie.type = ActionModes.MOVIE;

                    // get duration
                    ArrayList<ClipItem> clips = db.getImages(movie.id);
                    int frameRate = db.getFrameRate(movie.id);

                    duration = formatDuration(frameRate, clips.size());
                }

                movie.duration = duration;
                favoriteMovies.add(movie);
                Log.e("Data", movie.duration);
            }

            allMovies.clear();
            allMovies.addAll(favoriteMovies);

            adapter.setItems(favoriteMovies);

            favoritesButton.setSelected(true);
        }
        else {
            allMovies.clear();
            allMovies.addAll(movies);

            adapter.setItems(movies);
            favoritesButton.setSelected(false);
        }

    }

    public void buttonHelpDidClicked(View view) {
        // Help is ignored while the favorites view is shown or a camera launch is pending.
        if(favoritesButton.isSelected())
            return;

        if(busy)
            return;

        // The panel and the help button swap visibility, so only one of them is visible at a time.
        helpVisible = helpVisible?false:true;

        if(helpVisible) {
            helpPanel.setVisibility(View.VISIBLE);
            helpButton.setVisibility(View.INVISIBLE);
        }
        else {
            helpPanel.setVisibility(View.INVISIBLE);
            helpButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set up layout
        setContentView(R.layout.activity_moviemanager_v2);

        context = this;

        //** Get Parameters **//
        Bundle extras = getIntent().getExtras();
        // The extras can be absent, and then sourceActivity keeps its default "" and mode stays
        // null.
        if(extras != null) {
            sourceActivity = extras.getString("activity_source");
            this.mode = extras.getString("action_mode");
        }

        // get movies from database
        MovieDatabase db = new MovieDatabase(this);
        movies = new ArrayList<>();

        ArrayList<MovieItem> moviesInDb = db.getAllMovieFiles();

        for(int i = 0; i < moviesInDb.size(); i++) {
            MovieItem movie = moviesInDb.get(i);

            // get first clip
            ClipItem clip = db.getFirstImage(movie.id);
            movie.firstClipName = clip.name;
            movie.firstClipPath = clip.path;

            String duration = "";

            if(db.getPhotoInfo(movie.id).id > 0) {
                movie.type = ActionModes.PHOTO;
            }
            else {
                movie.type = ActionModes.MOVIE;

                // get duration
                ArrayList<ClipItem> clips = db.getImages(movie.id);
                int frameRate = db.getFrameRate(movie.id);

                // This first load shows whole seconds and leftover frames, e.g. 30 images at 12
                // fps give "2:06". onResume rebuilds the list right after with formatDuration
                // text.
                int sec = clips.size() / frameRate;
                int fr = clips.size() % frameRate;

                duration = "" + sec + ":" + (fr > 9 ? "" : "0") + fr;
            }
            movie.duration = duration;

            movies.add(movie);
        }

        // favoriteMovies starts empty and is filled only when the favorites view is switched on.
        favoriteMovies = new ArrayList<>();

        allMovies = new ArrayList<>();
        allMovies.addAll(movies);

        favoritesButton = (ImageButton) findViewById(R.id.button_favorites);
        helpPanel = (RelativeLayout) findViewById(R.id.help_panel);
        helpButton = (ImageButton) findViewById(R.id.button_help);

        //************ GRIDVIEW *************//
        gridView = (GridView) findViewById(R.id.gridview);
        adapter = new ThumbnailAdapter2(this, R.layout.gridview_item_cell, allMovies);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                releasePlayer();

                Intent intentMovie;

                // position indexes the list currently shown, so it is looked up in favoriteMovies
                // or movies according to the button state.
                if(favoritesButton.isSelected()) {
                    // Anything not typed PHOTO opens the movie editor at frame 0; photos open the
                    // photo editor with only the movie id.
                    if(!favoriteMovies.get(position).type.equals(ActionModes.PHOTO)) {
                        intentMovie = new Intent(MovieManagerActivity.this, MovieEditorActivity.class);
                        intentMovie.putExtra("movie_id", favoriteMovies.get(position).id);
                        intentMovie.putExtra("selected_index", 0);
                    }
                    else {
                        intentMovie = new Intent(MovieManagerActivity.this, PhotoEditorActivity.class);
                        intentMovie.putExtra("movie_id", favoriteMovies.get(position).id);
                    }
                }
                else {
                    if(!movies.get(position).type.equals(ActionModes.PHOTO)) {
                        intentMovie = new Intent(MovieManagerActivity.this, MovieEditorActivity.class);
                        intentMovie.putExtra("movie_id", movies.get(position).id);
                        intentMovie.putExtra("selected_index", 0);
                    }
                    else {
                        intentMovie = new Intent(MovieManagerActivity.this, PhotoEditorActivity.class);
                        intentMovie.putExtra("movie_id", movies.get(position).id);
                    }
                }

                MovieManagerActivity.this.startActivity(intentMovie);
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

                // Returning true consumes the long-press, so no options dialog opens while the
                // favorites view is shown.
                if(favoritesButton.isSelected())
                    return true;

                showItemOptions(position);
                return true;
            }
        });

    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared here so the camera and toggles work again once the screen is back in front.
        busy = false;

        // get movies from database
        MovieDatabase db = new MovieDatabase(this);
        // The list is rebuilt from the database every time, so renames, deletes and edits made in
        // other screens show up.
        movies.clear();

        ArrayList<MovieItem> moviesInDb = db.getAllMovieFiles();

        for(int i = 0; i < moviesInDb.size(); i++) {
            MovieItem movie = moviesInDb.get(i);

            // get first clip
            ClipItem clip = db.getFirstImage(movie.id);
            movie.firstClipName = clip.name;
            movie.firstClipPath = clip.path;

            String duration = "";

            if(db.getPhotoInfo(movie.id).id > 0) {
                movie.type = ActionModes.PHOTO;
            }
            else {
                movie.type = ActionModes.MOVIE;

                // get duration
                ArrayList<ClipItem> clips = db.getImages(movie.id);
                int frameRate = db.getFrameRate(movie.id);

                duration = formatDuration(frameRate, clips.size());
            }
            movie.duration = duration;

            movies.add(movie);
        }

        // The adapter counts allMovies, and the whole list shows again, without the filter.
        allMovies.clear();
        allMovies.addAll(movies);
        // The filter flag and the button state are reset together, because several handlers check
        // the button's selected state instead of the flag.
        favoritesOnly = false;
        favoritesButton.setSelected(false);
        adapter.setItems(movies);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The player is released on pause and again on destroy; the null check in releasePlayer
        // makes the second call harmless.
        releasePlayer();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        releasePlayer();

    }
}
