/*
 * Draws a button as a filled circle in its color, rings it in green while it is marked selected,
 * and reports its color to a FeedbackListener when a press starts on an unselected button.
 */
package com.lanviza.activities.feedback;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.Button;

public class CircleButton extends Button {

    private final FeedbackListener listener;
    private final int color;
    private GradientDrawable circle = null;
    private boolean selected;

    public CircleButton(Context context, int color, boolean selected, FeedbackListener listener) {
        super(context);
        this.listener = listener;
        this.selected = selected;
        this.color = color;

        // The circle drawable exists only on API 16 and up; below that circle stays null and
        // updateStroke skips all its work under the same version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            circle = new GradientDrawable();
            circle.setShape(GradientDrawable.RECTANGLE);
            // The large corner radius rounds the rectangle into a circle or pill, depending on the
            // button's bounds.
            circle.setCornerRadius(500);
            circle.setColor(color);
            circle.setSize(500, 500);
            circle.setStroke(8, Color.GREEN);
            setBackground(circle);
            updateStroke();
        }
    }

    public void updateStroke() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // A selected button gets an 8 pixel green ring, and a width of 0 removes the ring.
            if (isColorSelected()) {
                circle.setStroke(8, Color.GREEN);
            } else {
                circle.setStroke(0, Color.GREEN);
            }
        }
    }

    public void setColorSelected(boolean selected) {
        this.selected = selected;
        updateStroke();
    }

    public boolean isColorSelected() {
        return selected;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);

        // Only the press-down edge notifies the listener, and only while the button is not the
        // selected one.
        if (!pressed) {
            return;
        }

        if (!selected) {
            listener.onColorSelected(this, color);
        }
    }
}
