/*
 * Shows a grid of backdrop thumbnails for the green-screen camera and sends the user back to the
 * camera with the chosen backdrop name. onCreate sets the layout, reads action_mode from the
 * intent and attaches BackdropAdapter. Its getView draws the thumbnail for a position and its
 * getItem supplies the matching name. A grid tap, the header back button and the system back key
 * all go through launchCamera. That method chooses the camera activity by platform level, passes
 * the name (empty when going back) and finishes this activity. A help button toggles an overlay.
 */
package com.synolor.stikbot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

public class CameraGreenScreenImagesActivity extends Activity
{
    MovieDatabase database = new MovieDatabase(this);
    /**
     * Feeds the grid by position: getView maps a position to a thumbnail drawable and getItem maps
     * it to a name string. The French or the default pair of arrays is chosen by the current
     * locale language. Each pair holds 37 entries in matching order, so a position names the
     * thumbnail it shows.
     */
    public class BackdropAdapter extends BaseAdapter {
        private Context context;

        public BackdropAdapter(Context c)
        {
            context = c;
        }

        /**
         * Both arrays have the same length, so the count is 37 whichever language is active.
         */
        public int getCount()
        {
            if(Locale.getDefault().getLanguage().equals("fr")) return thumbIdsFr.length;
            else return thumbIds.length;
        }

        /**
         * Returns the name at the position. The click listener sends this name to launchCamera as
         * the bitmap_id extra.
         */
        public Object getItem(int position)
        {
            if(Locale.getDefault().getLanguage().equals("fr")){
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int width = metrics.widthPixels;
                int height = metrics.heightPixels;
                if(width > height){

                }
                return namesFr[position];
            }
            else return names[position];
        }

        /**
         * Every item reports id 0, so the click handler goes by position rather than by id.
         */
        public long getItemId(int position)
        {
            return 0;
        }

        // returns the thumbnail view for each item, reusing convertView when possible
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ThumbHolder holder = null;
            View row = convertView;
            // A row is inflated and tagged with a new ThumbHolder only when no recycled view is
            // given. Recycled rows reuse the tagged holder, so findViewById runs once per row.
            if(row == null)
            {
                // The cast needs the adapter's context to be an Activity; onCreate passes this
                // activity.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(R.layout.image_adapter, parent, false);
                holder = new ThumbHolder();
                holder.thumb = (ImageView) row.findViewById(R.id.image_thumb);
                row.setTag(holder);
            }
            else
            {
                holder = (ThumbHolder) row.getTag();
            }
            // The image is set on every call, because a recycled row still shows the thumbnail of
            // its previous position.
            if(Locale.getDefault().getLanguage().equals("fr")) holder.thumb.setImageResource(thumbIdsFr[position]);
            else holder.thumb.setImageResource(thumbIds[position]);
            return row;
        }

        /**
         * Caches the row's ImageView so recycled rows skip the lookup.
         */
        class ThumbHolder
        {
            ImageView thumb;
        }

        // references to our images
        public Integer[] thumbIdsFr = {
                R.drawable.stikbot_stack7_thumb,
                R.drawable.stikbot_stack8_thumb,
                R.drawable.stikbot_stack9_thumb,
                R.drawable.stikbot_stack10_thumb,
                R.drawable.stikbot_stack11_thumb,
                R.drawable.stikbot_stack12_thumb,
                R.drawable.stikbot_stack13_thumb,
                R.drawable.stikbot_stack14_thumb,
                R.drawable.stikbot_stack15_thumb,
                R.drawable.stikbot_stack16_thumb,
                R.drawable.stikbot_stack17_thumb,
                R.drawable.stikbot_stack18_thumb,
                R.drawable.stikbot_stack19_thumb,
                R.drawable.stikbot_stack20_thumb,
                R.drawable.stikbot_stack21_thumb,
                R.drawable.stikbot_stack22_thumb,
                R.drawable.stikbot_stack23_thumb,
                R.drawable.stikbot_stack24_thumb,
                R.drawable.stikbot_stack25_thumb,
                R.drawable.stikbot_stack1_thumb,
                R.drawable.stikbot_stack2_thumb,
                R.drawable.stikbot_stack3_thumb,
                R.drawable.stikbot_stack4_thumb,
                R.drawable.stikbot_stack5_thumb,
                R.drawable.stikbot_stack6_thumb,
                R.drawable.cave_thumb,
                R.drawable.dancing_thumb,
                R.drawable.desert_1_thumb,
                R.drawable.desert_2_thumb,
                R.drawable.desert_3_thumb,
                R.drawable.forest_thumb,
                R.drawable.france_thumb,
                R.drawable.ocean_thumb,
                R.drawable.park_1_thumb,
                R.drawable.park_2_thumb,
                R.drawable.park_3_thumb,
                R.drawable.wilderness_thumb
        };

        /**
         * Indexed with the same position as thumbIdsFr: entry i names the backdrop whose thumbnail
         * is thumbIdsFr[i]. For example, position 0 gives "stikbot_stack7".
         */
        public String[] namesFr={
            "stikbot_stack7",
            "stikbot_stack8",
            "stikbot_stack9",
            "stikbot_stack10",
            "stikbot_stack11",
            "stikbot_stack12",
            "stikbot_stack13",
            "stikbot_stack14",
            "stikbot_stack15",
            "stikbot_stack16",
            "stikbot_stack17",
            "stikbot_stack18",
            "stikbot_stack19",
            "stikbot_stack20",
            "stikbot_stack21",
            "stikbot_stack22",
            "stikbot_stack23",
            "stikbot_stack24",
            "stikbot_stack25",
            "stikbot_stack1",
            "stikbot_stack2",
            "stikbot_stack3",
            "stikbot_stack4",
            "stikbot_stack5",
            "stikbot_stack6",
            "cave",
            "dancing",
            "desert_1",
            "desert_2",
            "desert_3",
            "forest",
            "france",
            "ocean",
            "park_1",
            "park_2",
            "park_3",
            "wilderness"

        };

        // references to our images
        public Integer[] thumbIds = {
                R.drawable.stikbot_stack7_thumb,
                R.drawable.stikbot_stack8_thumb,
                R.drawable.stikbot_stack9_thumb,
                R.drawable.stikbot_stack10_thumb,
                R.drawable.stikbot_stack11_thumb,
                R.drawable.stikbot_stack12_thumb,
                R.drawable.stikbot_stack13_thumb,
                R.drawable.stikbot_stack14_thumb,
                R.drawable.stikbot_stack15_thumb,
                R.drawable.stikbot_stack16_thumb,
                R.drawable.stikbot_stack17_thumb,
                R.drawable.stikbot_stack18_thumb,
                R.drawable.stikbot_stack19_thumb,
                R.drawable.stikbot_stack20_thumb,
                R.drawable.stikbot_stack21_thumb,
                R.drawable.stikbot_stack22_thumb,
                R.drawable.stikbot_stack23_thumb,
                R.drawable.stikbot_stack24_thumb,
                R.drawable.stikbot_stack25_thumb,
                R.drawable.stikbot_stack1_thumb,
                R.drawable.stikbot_stack2_thumb,
                R.drawable.stikbot_stack3_thumb,
                R.drawable.stikbot_stack4_thumb,
                R.drawable.stikbot_stack5_thumb,
                R.drawable.stikbot_stack6_thumb,
                R.drawable.cave_thumb,
                R.drawable.dancing_thumb,
                R.drawable.desert_1_thumb,
                R.drawable.desert_2_thumb,
                R.drawable.desert_3_thumb,
                R.drawable.forest_thumb,
                R.drawable.france_thumb,
                R.drawable.ocean_thumb,
                R.drawable.park_1_thumb,
                R.drawable.park_2_thumb,
                R.drawable.park_3_thumb,
                R.drawable.wilderness_thumb
        };
        /**
         * Must keep the length and order of thumbIds. getCount uses thumbIds.length and getItem
         * indexes this array with the same position, so a shorter array would throw
         * ArrayIndexOutOfBoundsException.
         */
        public String[] names={
                "stikbot_stack7",
                "stikbot_stack8",
                "stikbot_stack9",
                "stikbot_stack10",
                "stikbot_stack11",
                "stikbot_stack12",
                "stikbot_stack13",
                "stikbot_stack14",
                "stikbot_stack15",
                "stikbot_stack16",
                "stikbot_stack17",
                "stikbot_stack18",
                "stikbot_stack19",
                "stikbot_stack20",
                "stikbot_stack21",
                "stikbot_stack22",
                "stikbot_stack23",
                "stikbot_stack24",
                "stikbot_stack25",
                "stikbot_stack1",
                "stikbot_stack2",
                "stikbot_stack3",
                "stikbot_stack4",
                "stikbot_stack5",
                "stikbot_stack6",
                "cave",
                "dancing",
                "desert_1",
                "desert_2",
                "desert_3",
                "forest",
                "france",
                "ocean",
                "park_1",
                "park_2",
                "park_3",
                "wilderness"

        };
    }
    RelativeLayout helpOverlay;
    ImageButton helpToggleButton;
    /**
     * Tracks whether the help overlay is showing; buttonHelpDidClicked flips it.
     */
    boolean helpVisible = false;
    /**
     * Starts empty, but onCreate replaces it with null when the intent has extras without
     * action_mode. The value goes on unchanged to the camera activity.
     */
    String actionMode = "";
    boolean active = false;
    /**
     * Starts CameraActivity3 on Lollipop and later, and CameraActivity below that. It then
     * finishes, so this selection screen does not stay in the back stack.
     */
    private void launchCamera(String bitmapName){
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent = new Intent(this, CameraActivity3.class);
        }
        else {
            intent = new Intent(this, CameraActivity.class);
        }
        // CameraActivity3 restores the stored movie and its source only for this source value, and only
        // when the green screen is activated.
        intent.putExtra("activity_source", "camera_selectchromaimage_activity");
        intent.putExtra("action_mode", actionMode);
        // An empty name, as sent by both back paths, makes CameraActivity3 fall back to the
        // bitmap_id stored in preferences.
        intent.putExtra("bitmap_id", bitmapName);
        startActivity(intent);
        finish();
    }
    /**
     * Going back chooses no new backdrop, so the camera keeps the stored one.
     */
    public void buttonBackDidClicked(View view){
        launchCamera("");
    }

    public void buttonHelpDidClicked(View view){
        // XOR with true flips the flag. This method then shows exactly one of the overlay and the
        // toggle button.
        helpVisible = helpVisible ^ true;
        if(helpVisible){
            helpOverlay.setVisibility(View.VISIBLE);
            helpToggleButton.setVisibility(View.INVISIBLE);
        }
        else {
            helpOverlay.setVisibility(View.INVISIBLE);
            helpToggleButton.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onBackPressed(){
        // The system back key behaves like the header back button and returns to the camera rather
        // than just closing.
        launchCamera("");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_selectbackdrop);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getString returns null when the key is absent, which replaces the empty
            // default.
            actionMode = extras.getString("action_mode");
        }

        GridView gridview = (GridView) findViewById(R.id.grid_view);
        // The adapter gets this activity as its context, which getView casts to Activity for
        // inflating rows.
        gridview.setAdapter(new BackdropAdapter(this));

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // The item at the position is the name string from getItem.
                String name = (String)gridview.getItemAtPosition(position);
                launchCamera(name);

            }
        });
        // Both views must be assigned here, before any help click reaches buttonHelpDidClicked.
        helpOverlay = (RelativeLayout) findViewById(R.id.layout_help);
        helpToggleButton = (ImageButton) findViewById(R.id.button_help);
        TextView header_title = (TextView)findViewById(R.id.header_title);
        // The shared header layout takes its title text from code.
        header_title.setText(R.string.backdrop);
    }
}
