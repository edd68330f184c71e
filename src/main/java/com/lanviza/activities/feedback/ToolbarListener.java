package com.lanviza.activities.feedback;

/**
 * Told what the drawing toolbar's controls were set to.
 */
public interface ToolbarListener {
    void onCancel();

    void onStrokeChanged(int stroke);

    void onColorChanged(int color);

    void onDone();
}
