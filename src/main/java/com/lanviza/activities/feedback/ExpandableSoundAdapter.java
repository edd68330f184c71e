/*
 * Lays out the feedback form in code and saves the title and message drafts to SharedPreferences
 * on every edit, so refreshInput can bring them back. Tapping the screenshot calls the
 * PanelListener's onDraw, and setScreenshot swaps in the drawn image. Send disables all input,
 * encodes the current screenshot as Base64 PNG and posts it with the session token and both texts.
 * Success clears the drafts and calls onSent. Failure shows a toast and re-enables the form.
 * Network replies are posted back to the view's thread before views or listeners are touched.
 */
package com.lanviza.activities.feedback;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanviza.Session;
import com.lanviza.network.request.RequestParams;
import com.lanviza.network.request.ResponseHandler;

import java.io.ByteArrayOutputStream;

/**
 * The feedback form: title, message, the screenshot (tapped, it opens the drawing panel) and Send,
 * which posts all three through the session. The fields' drafts are kept in the SharedPreferences
 * named sharedPreferencesId until they are sent.
 */
public class ExpandableSoundAdapter extends LinearLayout {

    /**
     * Keys are title and message. They are written on each text change and cleared only after a
     * successful send.
     */
    private final SharedPreferences drafts;
    private final Session session;
    private final PanelListener listener;
    /**
     * The bottom padding that show applies to make room for the keyboard.
     */
    private final int keyboardHeight;
    private final EditText titleInput;
    private final EditText messageInput;
    private final ImageView screenshotView;
    private final Button sendButton;
    /**
     * The bitmap that send encodes. setScreenshot replaces it after drawing.
     */
    private Bitmap screenshot;

    public ExpandableSoundAdapter(Context context, String sharedPreferencesId, Session session, Bitmap screenshot, final PanelListener listener, int keyboardHeight) {
        super(context);
        this.drafts = context.getSharedPreferences(sharedPreferencesId, Context.MODE_PRIVATE);
        this.session = session;
        this.listener = listener;
        this.keyboardHeight = keyboardHeight;
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);

        titleInput = addField(context, "title", "Title", 1);
        messageInput = addField(context, "message", "Message", 3);

        TextView hint = new TextView(context);
        hint.setText("Tap the screenshot to draw on it");
        addView(hint);

        screenshotView = new ImageView(context);
        screenshotView.setContentDescription("screenshot");
        screenshotView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDraw();
            }
        });
        // Weight 1 with zero height gives the screenshot whatever height the fields, hint and
        // button leave.
        addView(screenshotView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        sendButton = new Button(context);
        sendButton.setText("Send");
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        addView(sendButton);

        setScreenshot(screenshot);
    }

    private EditText addField(Context context, final String key, String hint, int lines) {
        EditText field = new EditText(context);
        field.setHint(hint);
        // Set before the draft is kept: a single line sets the text again.
        field.setSingleLine(lines == 1);
        field.setMinLines(lines);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // apply writes in the background. The setText calls in refreshInput also land here
                // and save the same text again.
                drafts.edit().putString(key, s.toString()).apply();
            }
        });
        addView(field);
        return field;
    }

    private void send() {
        // Disabled first, so a second tap cannot send again while the request is out.
        disableInput();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality argument.
        screenshot.compress(Bitmap.CompressFormat.PNG, 100, png);
        RequestParams params = new RequestParams();
        // The token is null when no session is recording.
        params.put("sessionToken", session.getRecorder() != null ? session.getRecorder().getToken() : null);
        params.put("title", titleInput.getText().toString());
        params.put("message", messageInput.getText().toString());
        // NO_WRAP stops Base64 from inserting line breaks into the encoded text.
        params.put("screenshot", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        session.getClient().sendFeedback(params, new ResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String body) {
                // post moves the reply onto the view's thread before views are touched.
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Drafts are cleared only on success, so a failed send keeps them.
                        drafts.edit().clear().apply();
                        listener.onSent();
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), "Feedback not sent", Toast.LENGTH_SHORT).show();
                        enableInput();
                    }
                });
            }
        });
    }

    public EditText getTitleInput() {
        return titleInput;
    }

    public EditText getMessageInput() {
        return messageInput;
    }

    /**
     * Leaves room for the soft keyboard below the form.
     */
    public void show() {
        // Padding of keyboardHeight pixels keeps the form's content above the area the keyboard
        // covers. hide sets it back to zero.
        setPadding(0, 0, 0, keyboardHeight);
    }

    /**
     * Closes the soft keyboard and takes its room back.
     */
    public void hide() {
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);
        setPadding(0, 0, 0, 0);
    }

    public void setScreenshot(Bitmap screenshot) {
        this.screenshot = screenshot;
        screenshotView.setImageBitmap(screenshot);
    }

    public void enableInput() {
        setInputEnabled(true);
    }

    public void disableInput() {
        setInputEnabled(false);
    }

    private void setInputEnabled(boolean enabled) {
        titleInput.setEnabled(enabled);
        messageInput.setEnabled(enabled);
        screenshotView.setEnabled(enabled);
        sendButton.setEnabled(enabled);
    }

    public boolean isInputEnabled() {
        // setInputEnabled always changes all four inputs together, so the Send button stands for
        // all of them.
        return sendButton.isEnabled();
    }

    /**
     * Fills the fields with their kept drafts.
     */
    public void refreshInput() {
        // A missing draft gives empty text.
        titleInput.setText(drafts.getString("title", ""));
        messageInput.setText(drafts.getString("message", ""));
    }
}
