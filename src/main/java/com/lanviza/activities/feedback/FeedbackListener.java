package com.lanviza.activities.feedback;

/**
 * Told which colour circle was pressed.
 */
public interface FeedbackListener {
    void onColorSelected(CircleButton button, int color);
}
