/*
 * Shows the sticker choices in a grid, and on a tap stores the chosen sticker file name as a new
 * object of the movie at the center of the screen, then closes. The photo editor saves its canvas
 * before opening this screen and reloads the stickers when it resumes, so the new sticker appears
 * there.
 */
package com.synolor.stikbot;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class PhotoEditorAddClipartActivity extends Activity {
    /**
     * Receives the picked sticker; the editor reads stickers back from the same database.
     */
    MovieDatabase movieStore = new MovieDatabase(this);
    /**
     * Taken from the movie_id extra; stays 0 when no extras are passed.
     */
    int movieId = 0;
    boolean helpShown = false;
    RelativeLayout helpPanel;
    ImageButton helpButton;


    /**
     * Button handle for showing the quick help dialog.
     * @param view clicked view
     */
    public void buttonHelpDidClicked(View view) {

        // Flips between the help panel and the help button, as the editor does.
        helpShown = !helpShown;
        if (helpShown) {
            helpPanel.setVisibility(View.VISIBLE);
            helpButton.setVisibility(View.INVISIBLE);
        } else {
            helpPanel.setVisibility(View.INVISIBLE);
            helpButton.setVisibility(View.VISIBLE);
        }
    }

    public void buttonBackDidClicked(View view) {

        // The back button and the back key both close the screen without adding anything.
        finish();
    }

    @Override
    public void onBackPressed() {

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoeditor_addclipart);
        helpPanel = (RelativeLayout) findViewById(R.id.help_panel);
        helpButton = (ImageButton) findViewById(R.id.button_help);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            movieId = extras.getInt("movie_id");
        }

        final GridView gridView = (GridView) findViewById(R.id.grid_view);
        gridView.setAdapter(new StickerImageAdapter(this));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // Screen center from the display size; for example, 1920×1080 gives (960, 540).
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;
                // Each grid item is the sticker's file name as a String.
                String stickerFileName = (String) gridView.getItemAtPosition(position);
                movieStore.insertPhotoObject(movieId, width / 2, height / 2, stickerFileName);
                finish();
            }
        });
    }
}
