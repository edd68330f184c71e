/*
 * Hosts the feedback form and the drawing panel stacked in one frame, both built from the same
 * screenshot, with an optional footer below. The screenshot field is the one shared image:
 * captureScreenshot replaces it with the annotated render and pushes it to both views, while
 * restoreScreenshot clears the strokes and pushes the stored image back. Both of these then hide
 * both views.
 */
package com.lanviza.activities.feedback;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.Session;

public class FeedbackPanel extends LinearLayout {

    private ExpandableSoundAdapter inputView;
    private final DrawingPanel boardView;
    private Bitmap screenshot;

    public EditText getTitleInput() {
        return inputView.getTitleInput();
    }

    public EditText getMessageInput() {
        return inputView.getMessageInput();
    }

    public void showAll() {
        boardView.show();
        inputView.show();
    }

    public void hideAll() {
        inputView.hide();
        boardView.hide();
    }

    public FeedbackPanel(Context context, Session session, String sharedPreferencesId, Bitmap screenshot, PanelListener listener, int keyboardHeight, Boolean feedbackFooterDisabled) {
        super(context);

        this.screenshot = screenshot;

        setOrientation(LinearLayout.VERTICAL);

        inputView = new ExpandableSoundAdapter(context, sharedPreferencesId, session, this.screenshot, listener, keyboardHeight);
        boardView = new DrawingPanel(context, this.screenshot, listener);

        FrameLayout canvas = new FrameLayout(context);
        canvas.addView(inputView);
        // The drawing panel is added last, so it lies above the input view when both are visible.
        canvas.addView(boardView);
        // Touches are dropped while another window covers this frame.
        canvas.setFilterTouchesWhenObscured(true);

        LayoutParams canvasParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        canvasParams.weight = 0.90f;

        addView(canvas, canvasParams);

        if (!feedbackFooterDisabled) {
            TextView footer = new TextView(context);
            footer.setText("Powered by LanviZa");
            footer.setGravity(Gravity.CENTER_HORIZONTAL);
            this.addView(footer);
        }
    }

    public void restoreScreenshot() {
        // This goes back to the stored screenshot, so after an earlier captureScreenshot it
        // restores that annotated image, not the first one.
        boardView.clearDrawing();
        boardView.setImage(this.screenshot);
        inputView.setScreenshot(this.screenshot);
        hideAll();
    }

    public void captureScreenshot() {
        // The new screenshot is the frame render with strokes; the board is not cleared here, so
        // its strokes stay drawn over an image that already contains them.
        this.screenshot = boardView.captureBitmap();
        boardView.setImage(this.screenshot);
        inputView.setScreenshot(this.screenshot);
        hideAll();
    }

    public boolean isBoardShown() {
        return this.boardView.getVisibility() == VISIBLE;
    }

    public Bitmap getScreenshot() {
        return this.screenshot;
    }

    public void enableInput() {
        this.inputView.enableInput();
    }

    public void disableInput() {
        this.inputView.disableInput();
    }

    public boolean isInputEnabled() {
        return this.inputView.isInputEnabled();
    }

    public void refreshInput() {
        this.inputView.refreshInput();
    }
}
