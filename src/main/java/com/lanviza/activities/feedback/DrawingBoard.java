/*
 * Draws finger strokes. A touch-down starts a Path with the current colour and width, moves extend
 * it, and onDraw shows it live over the bitmap of finished strokes. Lifting the finger paints the
 * path into that bitmap. Before setSize there is no bitmap, and finished strokes are dropped. One
 * Paint serves both live and finished strokes.
 */
package com.lanviza.activities.feedback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * A transparent board a finger draws strokes on, each in the colour and width set when it starts.
 * Finished strokes go into a bitmap of the size given by setSize.
 */
public class DrawingBoard extends View {
    static final int DEFAULT_COLOR = Color.RED;
    static final int DEFAULT_STROKE = 10;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = DEFAULT_COLOR;
    private int strokeWidth = DEFAULT_STROKE;
    private Path path;
    private Bitmap strokes;
    private Canvas strokesCanvas;

    public DrawingBoard(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setSize(int width, int height) {
        // Replaces the bitmap, so strokes drawn before a resize are lost.
        strokes = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        strokesCanvas = new Canvas(strokes);
    }

    public void clear() {
        if (strokes != null) strokes.eraseColor(Color.TRANSPARENT);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Colour and width are read here, not in the setters, so a change made mid-stroke
                // applies from the next touch-down.
                paint.setColor(color);
                paint.setStrokeWidth(strokeWidth);
                path = new Path();
                path.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(event.getX(), event.getY());
                if (strokesCanvas != null) strokesCanvas.drawPath(path, paint);
                path = null;
                break;
            // A cancelled stroke is dropped without reaching the bitmap.
            case MotionEvent.ACTION_CANCEL:
                path = null;
                break;
        }
        invalidate();
        // Returning true claims the gesture, so the view keeps getting the move and up events.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (strokes != null) canvas.drawBitmap(strokes, 0, 0, null);
        if (path != null) canvas.drawPath(path, paint);
    }
}
