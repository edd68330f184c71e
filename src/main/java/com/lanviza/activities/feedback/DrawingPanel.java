/*
 * Builds the screenshot annotation screen: a DrawingToolbar on top and, below it, a frame that
 * stacks the screenshot image under a DrawingBoard. Toolbar stroke and color changes go straight
 * to the board, while cancel and done are forwarded to the PanelListener. The panel starts hidden
 * and is toggled with show and hide. captureBitmap renders the whole frame, so its result holds
 * the image with the strokes drawn over it.
 */
package com.lanviza.activities.feedback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanviza.Constants;

public class DrawingPanel extends LinearLayout {

    private DrawingBoard drawingBoard;
    private final FrameLayout canvasFrame;
    private final ImageView imageView;
    private final DrawingToolbar toolbar;

    public DrawingPanel(Context context, Bitmap screenshot, final PanelListener listener) {
        super(context);

        setOrientation(LinearLayout.VERTICAL);

        // These callbacks read drawingBoard when they run, not when they are created, so the board
        // assigned further down must exist before the toolbar fires any stroke or color change.
        toolbar = new DrawingToolbar(context, new ToolbarListener() {
            @Override
            public void onCancel() {
               listener.onCancel();
            }

            @Override
            public void onStrokeChanged(int stroke) {
                drawingBoard.setStrokeWidth(stroke);
            }

            @Override
            public void onColorChanged(int color) {
                drawingBoard.setColor(color);
            }

            @Override
            public void onDone() {
                listener.onDone();
            }

        });

        addView(toolbar);

        canvasFrame = new FrameLayout(context);
        canvasFrame.setContentDescription( "drawing_board" );

        imageView = new ImageView(context);
        imageView.setImageBitmap(screenshot);

        imageView.setAdjustViewBounds(false);

        LayoutParams imageLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        imageLayoutParams.gravity = Gravity.CENTER;

        canvasFrame.addView(imageView, imageLayoutParams);

        setBackgroundColor(Color.GRAY);
        // The panel is created hidden, and callers make it visible through show.
        hide();

        drawingBoard = new DrawingBoard(context);

        // Added after the image, so the FrameLayout draws the board on top of the screenshot.
        canvasFrame.addView(drawingBoard);

        // Resize the drawing board to the image once the image is first laid out.
        OnLayoutChangeListener onLayoutChangeListener = new View.OnLayoutChangeListener() {
            boolean firstLayout = true;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                final int width = v.getWidth();
                final int height = v.getHeight();

                // Sizing happens once, on the first layout where the image has a nonzero size;
                // later layouts, or ones with a width or height of 0, leave the board as it is.
                if (firstLayout == true && width > 0 && height > 0) {

                    firstLayout = false;

                    drawingBoard.setSize(width, height);

                    // Posting defers the new layout params and requestLayout until after this
                    // callback returns, instead of changing them during the current layout change.
                    drawingBoard.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(Constants.TAG, "run: set new LayoutParams");

                            drawingBoard.getLayoutParams().width = width;
                            drawingBoard.getLayoutParams().height = height;

                            drawingBoard.requestLayout();
                        }
                    });
                }
            }
        };

        imageView.addOnLayoutChangeListener(onLayoutChangeListener);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.setMargins(25, 25, 25, 25);

        addView(canvasFrame, layoutParams);
    }

    public void hide() {
        this.setVisibility(GONE);
    }

    public void setImage(Bitmap screenshot) {
        imageView.setImageBitmap(screenshot);
    }

    public Bitmap captureBitmap() {
        // Dropping the old cache first makes the build render the frame as it looks now, strokes
        // included.
        canvasFrame.destroyDrawingCache();
        canvasFrame.buildDrawingCache();
        return Bitmap.createBitmap(canvasFrame.getDrawingCache());
    }

    public void show() {
        this.setVisibility(VISIBLE);
    }

    public void clearDrawing() {
        drawingBoard.clear();
    }
}
