/*
 * Builds a vertical toolbar in code. The top row holds Cancel, a stroke-width SeekBar taking the
 * spare width, and Done. Below it is a row of five CircleButton colour swatches. Button and
 * SeekBar changes go straight to the ToolbarListener. Swatch presses come back through
 * onColorSelected, which moves the selection ring and forwards the colour. The current field holds
 * the ringed swatch, starting with the one that matches DrawingBoard's default colour.
 */
package com.lanviza.activities.feedback;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * The drawing panel's toolbar: Cancel, the stroke width and Done above the colour circles. The
 * circle of the current colour wears the ring; pressing another one moves the ring and the colour
 * to it.
 */
public class DrawingToolbar extends LinearLayout implements FeedbackListener {
    /**
     * current starts as the swatch equal to DrawingBoard.DEFAULT_COLOR, which is in this list, so
     * onColorSelected always has a swatch to un-ring.
     */
    private static final int[] COLORS = {Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE, Color.BLACK};

    private final ToolbarListener listener;
    private CircleButton current;

    public DrawingToolbar(Context context, final ToolbarListener listener) {
        super(context);
        this.listener = listener;
        setOrientation(VERTICAL);

        LinearLayout controls = new LinearLayout(context);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        Button cancel = new Button(context);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
            }
        });
        controls.addView(cancel);

        SeekBar stroke = new SeekBar(context);
        // The range is 0-40. The start value is set before the listener is attached, so no change
        // is reported for it.
        stroke.setMax(40);
        stroke.setProgress(DrawingBoard.DEFAULT_STROKE);
        stroke.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 is sent as 1 so a stroke never has zero width. For example, 0 gives 1
                // and 25 gives 25.
                listener.onStrokeChanged(Math.max(1, progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        controls.addView(stroke, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        Button done = new Button(context);
        done.setText("Done");
        done.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDone();
            }
        });
        controls.addView(done);
        addView(controls);

        LinearLayout circles = new LinearLayout(context);
        circles.setGravity(Gravity.CENTER_HORIZONTAL);
        // 36 dp in pixels: 108 px at density 3. Margins are a quarter of that (27) at the sides
        // and an eighth (13, truncated) above and below.
        int size = (int) (36 * getResources().getDisplayMetrics().density);
        for (int color : COLORS) {
            CircleButton circle = new CircleButton(context, color, color == DrawingBoard.DEFAULT_COLOR, this);
            if (color == DrawingBoard.DEFAULT_COLOR) current = circle;
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 4, size / 8, size / 4, size / 8);
            circles.addView(circle, params);
        }
        addView(circles);
    }

    @Override
    public void onColorSelected(CircleButton button, int color) {
        // The old swatch is un-ringed before the new one is ringed, so pressing the current swatch
        // again leaves it ringed.
        current.setColorSelected(false);
        button.setColorSelected(true);
        current = button;
        listener.onColorChanged(color);
    }
}
