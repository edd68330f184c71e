package com.lanviza.activities.feedback;

/**
 * Told by the feedback panel's parts what the user did: drew and pressed Cancel or Done, tapped the
 * screenshot to draw on it, or sent the feedback.
 */
public interface PanelListener {
    void onCancel();

    void onDone();

    void onDraw();

    void onSent();
}
