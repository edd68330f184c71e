/*
 * Shows the gallery of saved movies and photos in a grid and lets the user open, rename, delete or
 * create them. onActivityCreated pushes screen names onto the shared AppState stack. It then calls
 * initViews, which wires the grid and buttons and calls loadItems. loadItems rebuilds allItems
 * from MovieDatabase and copies it into visibleItems, the list the adapter draws. A long press
 * records the cell in selectedIndex, which the rename and delete dialogs read afterwards, and the
 * add buttons go through openCamera, which starts the camera only when the needed permissions are
 * already granted.
 */
package com.synolor.stikbot;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.synolor.stikbot.navigation.AppState;
import com.synolor.stikbot.navigation.NavigationFragment;
import com.synolor.stikbot.model.ClipItem;
import com.synolor.stikbot.model.MovieItem;

import java.io.File;
import java.util.ArrayList;

public class MovieManagerFragment extends Fragment {

    ImageButton helpButton;
    RelativeLayout helpPanel;
    ImageButton helpIcon;
    boolean helpVisible = false;

    GridView gridView;
    ArrayList<MovieItem> items;
    /**
     * The list handed to the adapter; after each load or delete it is refilled in place rather
     * than replaced, so the adapter keeps the same list object.
     */
    ArrayList<MovieItem> visibleItems;
    /**
     * Every entry in database order; click and dialog handlers index it with grid positions, which
     * works because visibleItems is always a full copy of it in the same order.
     */
    ArrayList<MovieItem> allItems;
    ThumbnailAdapter2 adapter;
    /**
     * Position of the last long-pressed cell, set by showItemOptions and read later by the rename
     * and delete dialogs.
     */
    int selectedIndex = 0;
    boolean refreshPending = false;

    ImageButton addVideoButton;
    ImageButton addPhotoButton;

    private FirebaseAnalytics analytics;

    private void initViews(View layout)
    {
        Log.d("movie", "movie fragment");
        visibleItems = new ArrayList<>();
        allItems = new ArrayList<>();
        items = new ArrayList<MovieItem>();
        if (visibleItems == null) {
            return;
        }

        this.gridView = (GridView) layout.findViewById(R.id.gridview);
        // The adapter draws visibleItems, which stays empty until loadItems at the end of this
        // method fills it.
        adapter = new ThumbnailAdapter2(getActivity(), R.layout.gridview_item_cell, visibleItems);
        gridView.setAdapter(adapter);

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view,
                                           int position, long id) {
                // Returning true consumes the long press, so the ordinary click listener does not
                // also fire for it.
                showItemOptions(position);
                return true;
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "05");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Select thumbnail from gallery");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                Intent intent;
                // Photos are opened with action_mode set to PHOTO, while movies get no action_mode
                // but a selected_index of 0; both pass the entry's database id as movie_id.
                if (allItems.get(position).type.equals(ActionModes.PHOTO)){
                    intent = new Intent(getActivity(), MovieManagerSelected.class);
                    intent.putExtra("action_mode",ActionModes.PHOTO);
                    intent.putExtra("movie_id", allItems.get(position).id);
                }else{
                    intent = new Intent(getActivity(), MovieManagerSelected.class);
                    intent.putExtra("movie_id", allItems.get(position).id);
                    intent.putExtra("selected_index", 0);
                }

                startActivity(intent);
            }
        });

        // back button
        ImageButton backButton = (ImageButton) layout.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // This screen is removed before peekScreen is read, so the check looks at the
                // entry pushed before it. onActivityCreated() pushes CameraActivity beneath this screen when an
                // action was pending.
                AppState.getInstance().removeScreen("MovieManagerFragment");
                if(AppState.getInstance().peekScreen().equals("CameraActivity")){
                    startCamera(AppState.getInstance().actionMode);
                }else{

                    // With no camera entry below, back returns to the start screen through the
                    // parent fragment, which must be a NavigationFragment or the cast throws.
                    StartupFragment fragment = new StartupFragment();
                    NavigationFragment frag = (NavigationFragment) getParentFragment();
                    frag.showFragment(fragment, false);

                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "06");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Back from gallery");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }
            }
        });

        addVideoButton = (ImageButton) layout.findViewById(R.id.button_addvideo);
        addVideoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "07");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Create Movie from gallery");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                openCamera(ActionModes.MOVIE);
            }
        });

        addPhotoButton = (ImageButton) layout.findViewById(R.id.button_addphoto);
        addPhotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "08");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Capture Photo from gallery");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                openCamera(ActionModes.PHOTO);
            }
        });
        // Loading comes last so the adapter already exists when loadItems calls setItems on it.
        loadItems();
    }

    /**
     * Opens a title-less option dialog for the long-pressed cell. The position is saved in
     * selectedIndex first because the handlers below, and the dialogs they open, read that field
     * rather than the argument.
     */
    private void showItemOptions(int position) {
        this.selectedIndex = position;

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.moviemanager_select_option);

        LinearLayout editTitle = (LinearLayout) dialog.findViewById(R.id.edit_title);
        LinearLayout delete = (LinearLayout) dialog.findViewById(R.id.delete);

        editTitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "09");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Edit Title from gallery");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                dialog.dismiss();
                showEditTitleDialog(getResources().getString(R.string.moviemanager_edittitle), allItems.get(selectedIndex).title);
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "10");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Attempt to delete from gallery");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                dialog.dismiss();
                confirmDelete("Are you sure you want to delete this");
            }
        });
        dialog.show();
    }

    /**
     * Shows a text input dialog for renaming the entry at selectedIndex. On OK an empty input is
     * ignored; otherwise the new title goes into the MovieItem and the database, and
     * notifyDataSetChanged redraws the grid. allItems and visibleItems hold the same MovieItem
     * objects because addAll copies references, so setting item.title here is what the adapter
     * shows.
     */
    private void showEditTitleDialog(String title, String initText)
    {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_input, null);
        // A title of "-" appears as an empty field; initText must not be null or equals throws.
        if (initText.equals("-"))
            initText = "";
        ((EditText) dialogView.findViewById(R.id.txtInput)).setText(initText);
        new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setTitle(title)
                .setNegativeButton(getResources().getString(R.string.button_cancel), null)
                .setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        EditText editText = (EditText) dialogView.findViewById(R.id.txtInput);
                        if (editText.getText().toString().length() > 0) {
                            MovieDatabase dbHelper = new MovieDatabase(getActivity());
                            MovieItem item =allItems.get(selectedIndex);

                            item.title = editText.getText().toString();
                            dbHelper.updateMovieTitle(item.id, editText.getText().toString());

                            adapter.notifyDataSetChanged();
                        }
                    }
                })
                .show();
    }


    /**
     * Turns a frame count and frame rate into h:mm:ss text, rounding partial seconds up. frate
     * must be above zero, or the division throws ArithmeticException. Example: 25 frames at 12 fps
     * give (25 + 11) / 12 = 3 seconds, shown as "00:03"; 3700 seconds give 1 hour, 1 minute and 40
     * seconds, shown as "01:01:40".
     */
    private String formatDuration(int frate, int numframes) {
        int durSec = (numframes + frate - 1) / frate;
        int durHour = durSec / 3600;
        durSec -= durHour * 3600;
        int durMin = durSec / 60;
        durSec -= durMin * 60;
        // durMin is under 60 after the subtraction above, so durMin / 60 is 0 and durSecInt equals
        // durSec.
        int durSecInt = durSec - durMin / 60;
        if (durSec - durSecInt > 0) durSecInt ++;

        String durStr = "";
        // The hour part appears only when there is at least one hour; minutes and seconds are
        // always padded to two digits.
        if (durHour > 0) durStr += (durHour < 10? "0" : "" ) + durHour + ":";
        durStr += (durMin < 10? "0" : "" ) + durMin + ":";
        durStr += (durSecInt < 10? "0" : "" ) + durSecInt;
        return durStr;
    }


    /**
     * Lollipop (API 21) and later get CameraActivity3, older devices CameraActivity; both receive
     * the action mode and a fixed activity_source extra.
     */
    private void startCamera(String action) {
        AppState.getInstance().removeScreen("CameraActivity");

        Intent intent;
        // open camera activity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            intent = new Intent(getActivity(), CameraActivity3.class);
        } else {
            intent = new Intent(getActivity(), CameraActivity.class);
        }

        intent.putExtra("action_mode", action);
        intent.putExtra("activity_source", "filemanager_activity");
        startActivity(intent);
    }

    /**
     * Asks before deleting the entry at selectedIndex, with the message chosen by the entry's
     * type. On OK it deletes the files of each image of the entry, then its database rows, then
     * the list entry, and redraws the grid.
     */
    private void confirmDelete(String msg){

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirmation_delete);

        TextView text = (TextView) dialog.findViewById(R.id.text);
        text.setText(
                (allItems.get(selectedIndex).type.equals(ActionModes.PHOTO) ) ?
                        getResources().getString(R.string.confirm_delete_photo) :
                        getResources().getString(R.string.confirm_delete_movie) );

        TextView btnOk = (TextView) dialog.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MovieDatabase dbHelper = new MovieDatabase(getActivity());
                MovieItem item = allItems.get(selectedIndex);
                // Image paths are read before deleteImagesByMovie below, since after that call the
                // rows holding them are gone.
                ArrayList<ClipItem> lstClips = dbHelper.getImages(item.id);
                for (int i = 0; i < lstClips.size(); i++)
                {
                    ClipItem clip = lstClips.get(i);
                    File file = new File(clip.path);
                    if(file.exists())
                        file.delete();

                    // A thumbnail sits beside its image with _thumb.jpg in place of .jpg, e.g.
                    // clip1.jpg becomes clip1_thumb.jpg; replace changes every ".jpg" in the path,
                    // not only the ending.
                    String thumbPath = clip.path.replace(".jpg", "_thumb.jpg");
                    File thumbFile = new File(thumbPath);
                    if(thumbFile.exists())
                        thumbFile.delete();
                }

                dbHelper.deleteMovieFile(item.id);
                dbHelper.deletePhotoObjects(item.id);
                dbHelper.deletePhotoInfo(item.id);
                dbHelper.deleteSoundsByMovie(item.id);
                dbHelper.deleteImagesByMovie(item.id);
                dbHelper.deleteFrameRates(item.id);
                dbHelper.deleteGreenscreenInfo(item.id, 2);
                // Removing by position shifts later entries down by one; visibleItems is rebuilt
                // right after so grid positions match allItems again.
                allItems.remove(selectedIndex);

                visibleItems.clear();
                visibleItems.addAll(allItems);
                adapter.setItems(visibleItems);

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "12");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Delete from gallery");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                dialog.dismiss();
            }
        });

        TextView btnNo = (TextView) dialog.findViewById(R.id.btn_no);
        btnNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "13");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Cancel delete from gallery");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_moviemanager_v3, container, false);
    }

    public void openCamera(String action) {

        // Stored before the permission check; the back button later reads this value from AppState
        // when it reopens the camera.
        AppState.getInstance().actionMode = action;

        // All three permissions must already be granted. If any is missing, all three are
        // requested with code 102, a first_time_use preference is set to true, and this method
        // does not start the camera.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            startCamera(action);

        }else{
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 102);
            SharedPreferences.Editor editor = getActivity().getSharedPreferences("first_time_use", getActivity().MODE_PRIVATE).edit();
            editor.putBoolean("value",true);
            editor.apply();
        }

        // Logged on both branches, whether or not the camera started.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "11");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Start camera from gallery");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

    }

    /**
     * Toggles the help overlay unless helpButton is selected. INVISIBLE keeps each view's layout
     * space, so swapping panel and icon does not shift other views.
     */
    public void buttonHelpDidClicked(){
        if(helpButton.isSelected()){
            return;
        }
        helpVisible = !helpVisible;

        if(helpVisible){
            helpPanel.setVisibility(View.VISIBLE);
            helpIcon.setVisibility(View.INVISIBLE);
        }else{
            helpPanel.setVisibility(View.INVISIBLE);
            helpIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds allItems from the database. An entry is a photo when it has a photo_info row (an id
     * above zero), and photos keep an empty duration. Otherwise it is a movie, and its duration
     * comes from its image count and frame rate. Timestamp and thumbnail path come from the
     * entry's first image.
     */
    public void loadItems() {

        MovieDatabase dbHelper = new MovieDatabase(getActivity());
        allItems.clear();
        ArrayList<MovieItem> lstMovies = dbHelper.getAllMovieFiles();
        for (int i = 0; i < lstMovies.size(); i++) {
            MovieItem item = lstMovies.get(i);
            // Each entry needs a first image: its timestamp and path feed the cell, and the path
            // locates the thumbnail file the adapter loads.
            ClipItem firstClip = dbHelper.getFirstImage(item.id);
            item.timestamp = firstClip.timestamp;
            item.firstClipPath = firstClip.path;

            String duration = "";
            if (dbHelper.getPhotoInfo(item.id).id > 0) {
                item.type = ActionModes.PHOTO;
            } else {
                item.type = ActionModes.MOVIE;
                ArrayList<ClipItem> lstClips = dbHelper.getImages(item.id);
                // Example: 36 images at 12 fps give (36 + 11) / 12 = 3 seconds, shown as "00:03".
                int frameRate = dbHelper.getFrameRate(item.id);
                duration = formatDuration(frameRate, lstClips.size());
            }
            item.duration = duration;

            allItems.add(item);
        }
        visibleItems.clear();
        visibleItems.addAll(allItems);
        adapter.setItems(visibleItems);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The flag is cleared after pushing, so CameraActivity goes beneath this screen only once
        // per pending action.
        if (AppState.getInstance().actionPending){
            AppState.getInstance().pushScreen("CameraActivity");
            AppState.getInstance().actionPending = false;
        }
        AppState.getInstance().pushScreen("MovieManagerFragment");
        initViews(getView());

        // Set after initViews, but the listeners read analytics only on a click, which comes after
        // this method returns.
        analytics = FirebaseAnalytics.getInstance(getActivity());

    }
}
