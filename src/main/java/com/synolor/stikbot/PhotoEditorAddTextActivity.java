/*
 * Lets the user type a text sticker, choose one of six fonts from a list, one of five colors and a
 * size, and stores it for the movie. Typing is mirrored into previewText, and font and size
 * changes go to both the input and the preview. On accept, the text, font name, size and color are
 * inserted with insertTextObject. An object size derived from the preview's measured size is
 * stored under the returned row id, and the screen closes whether or not anything was stored.
 */
package com.synolor.stikbot;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.synolor.stikbot.navigation.AppState;

public class PhotoEditorAddTextActivity extends Activity {
    Context context;
    ImageButton redButton;
    ImageButton blackButton;
    ImageButton whiteButton;
    ImageButton greenButton;
    ImageButton blueButton;
    EditText textInput;
    RelativeLayout helpPanel;
    ImageButton helpButton;
    boolean helpShown = false;
    /**
     * Receives the text object and its size; the editor reloads its stickers from this database on
     * resume.
     */
    MovieDatabase movieStore = new MovieDatabase(this);
    int movieId = 0;
    SeekBar sizeSeekBar;
    TextView sizeLabel;
    private TextView previewText;
    private String[] fontStyles = {
            "normal", "normal bold", "sans", "serif", "monospace"
    };

    private String[] fontSizes = {
            "12pt", "14pt", "18pt", "21pt", "36pt", "40pt"
    };

    private String[] placeNames = {
            "Andra Pradesh",
            "Arunachal Pradesh", "Assam", "Bihar", "Haryana", "Himachal Pradesh",
            "Jammu and Kashmir", "Jharkhand", "Karnataka", "Kerala", "Tamil Nadu",
    };

    /**
     * Until a font is chosen, fontStyle holds fontStyles[0]; applyFont then replaces it with the
     * chosen font's name.
     */
    private String fontStyle = fontStyles[0];
    /**
     * Starts at 20, the smallest size the seek bar sets.
     */
    private int textSize = 20;
    /**
     * Hex string read by Color.parseColor; stays black until a color button is pressed.
     */
    private String textColor = "#000000";


    private void setupSizeSeekBar() {

        sizeSeekBar = (SeekBar) findViewById(R.id.sk_size);
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Progress of 19 or less is raised to 20, so sizes start at 20: progress 7 gives
                // 20, and progress 35 gives 35.
                int size = progress;
                if (sizeSeekBar.getProgress() <= 19) {
                    size = 20;
                }
                sizeLabel = (TextView) findViewById(R.id.txtView_size);
                sizeLabel.setText(String.valueOf(size));
                textSize = size;
                // TextView.setTextSize with one argument takes scaled pixels; the preview gets the
                // same value, so its measured size follows.
                textInput.setTextSize(textSize);
                previewText.setTextSize(textSize);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Each of the six list positions loads the typeface with the same index from AppState and
     * records a lowercase font name in fontStyle, which acceptButtonDidClick stores. Any other
     * position leaves both unchanged, and the preview copies the input's current typeface in every
     * case.
     */
    private void applyFont (int position) {

        switch (position) {
            case 0:
                textInput.setTypeface(AppState.getInstance().loadFont(this, position));
                fontStyle = "generous";
                break;
            case 1:
                textInput.setTypeface(AppState.getInstance().loadFont(this, position));
                fontStyle = "grotes sans";
                break;
            case 2:
                textInput.setTypeface(AppState.getInstance().loadFont(this, position));
                fontStyle = "lobster";
                break;
            case 3:
                textInput.setTypeface(AppState.getInstance().loadFont(this, position));
                fontStyle = "pfeffermediaeval";
                break;
            case 4:
                textInput.setTypeface(AppState.getInstance().loadFont(this, position));
                fontStyle = "repetition";
                break;
            case 5:
                textInput.setTypeface(AppState.getInstance().loadFont(this, position));
                fontStyle = "sudegnak";
                break;
        }
        previewText.setTypeface(textInput.getTypeface());
    }

    private void applyColor(String color) {

        // The hex string is kept for storage, and the color is shown in the input field.
        textColor = color;
        textInput.setTextColor(Color.parseColor(textColor));
    }

    /**
     * Marks only the given button as selected and clears the other four; setupColorButtons must
     * have looked up all five buttons first.
     */
    private void selectColorButton(ImageButton button) {

        ImageButton[] buttons = {redButton, whiteButton, greenButton, blackButton, blueButton};
        for (ImageButton b : buttons) {


            if (b != button) {

                b.setSelected(false);
            } else {

                button.setSelected(true);
            }
        }
    }

    private void setupColorButtons() {

        redButton = (ImageButton) findViewById(R.id.btn_red);
        blackButton = (ImageButton) findViewById(R.id.btn_black);
        blueButton = (ImageButton) findViewById(R.id.btn_blue);
        whiteButton = (ImageButton) findViewById(R.id.btn_white);
        greenButton = (ImageButton) findViewById(R.id.btn_green);
        // Each color button sets its color and then updates the selection marks.
        redButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                applyColor("#FF2C41");
                selectColorButton(redButton);
            }
        });

        blackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                applyColor("#313131");
                selectColorButton(blackButton);
            }
        });

        whiteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                applyColor("#FFFFFF");
                selectColorButton(whiteButton);
            }
        });

        greenButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                applyColor("#8CC63F");
                selectColorButton(greenButton);
            }
        });

        blueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                applyColor("#74BBF9");
                selectColorButton(blueButton);
            }
        });
    }

    public void acceptButtonDidClick(View view) {

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        Log.e("Text Preview", "w = " + previewText.getWidth() + " h = " + previewText.getHeight());

        String input = textInput.getText().toString();
        // Text of zero or one character is not stored.
        if (input.length() > 1) {

            // The object is placed at the screen center, for example (960, 540) on 1920×1080, and
            // the returned row id links the size record.
            int rowId = (int) movieStore.insertTextObject(movieId, width / 2, height / 2, input, fontStyle, textSize, textColor);
            // The stored size is 2.5 times the preview's measured size, truncated: a 200×40
            // preview gives 500×100.
            movieStore.insertObjectSize((int) (previewText.getWidth() * 2.5), (int) (previewText.getHeight() * 2.5), rowId);
        }

        finish();
    }

    public void buttonBackDidClick(View view) {

        finish();
    }

    /**
     * Button handle for showing the quick help dialog.
     * @param view clicked view
     */
    public void buttonHelpDidClicked(View view) {

        // Flips between the help panel and the help button.
        helpShown = !helpShown;
        if (helpShown) {
            helpPanel.setVisibility(View.VISIBLE);
            helpButton.setVisibility(View.INVISIBLE);
        } else {
            helpPanel.setVisibility(View.INVISIBLE);
            helpButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {

        // Leaves without storing anything, like buttonBackDidClick.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoeditor_addtext);

        // Asks for the soft keyboard to be shown when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        context = this;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            movieId = extras.getInt("movie_id");
        }

        //TextPreview
        previewText = (TextView) findViewById(R.id.text_preview);
        helpPanel = (RelativeLayout) findViewById(R.id.help_panel);
        helpButton = (ImageButton) findViewById(R.id.button_help);

        //Font List
        String[] fontNames = {"Generous", "Grotes Sans", "Lobster", "Pfeffer", "Repetition", "SudegnakNo"};
        // The six names follow the order applyFont expects, so list position n loads font n.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.listview_fonts, fontNames);
        ListView listView = (ListView) findViewById(R.id.font_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                applyFont(position);
            }
        });

        //Text Input
        textInput = (EditText) findViewById(R.id.editText1);
        // Keeps the entry on one line, with Done as the keyboard action.
        textInput.setSingleLine(true);
        textInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        textInput.setText("");
        textInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                // Copies each change into the preview, whose measured size acceptButtonDidClick
                // uses.
                previewText.setText(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        //Font-size
        textInput.setTextSize(textSize);

        //Font-color
        textInput.setTextColor(Color.parseColor(textColor));

        //Setup Size Seek-bar
        setupSizeSeekBar();

        //Setup Color Button
        setupColorButtons();
    }

}
