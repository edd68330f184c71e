package com.lanviza.activities.feedback;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import com.lanviza.Session;

/**
 * The feedback screen: the feedback panel over a screenshot of the screen it was opened from.
 * Closes once the feedback is sent.
 */
public class FeedbackActivity extends Activity implements PanelListener {
    private static final String DRAFTS = "lanviza.feedback";

    private static Session session;
    private static Bitmap screenshot;
    private FeedbackPanel panel;

    /**
     * Takes a screenshot of the activity and opens the feedback screen over it.
     */
    public static void open(Activity activity, Session session) {
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        FeedbackActivity.session = session;
        FeedbackActivity.screenshot = shot;
        activity.startActivity(new Intent(activity, FeedbackActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (session == null) {
            finish();
            return;
        }
        // About the height of a soft keyboard.
        int keyboardHeight = getResources().getDisplayMetrics().heightPixels / 3;
        panel = new FeedbackPanel(this, session, DRAFTS, screenshot, this, keyboardHeight, session.getOptions().isFeedbackFooterDisabled());
        setContentView(panel);
        panel.refreshInput();
    }

    @Override
    public void onDraw() {
        panel.showAll();
    }

    @Override
    public void onDone() {
        panel.captureScreenshot();
    }

    @Override
    public void onCancel() {
        panel.restoreScreenshot();
    }

    @Override
    public void onSent() {
        finish();
    }
}
