// Stand-in for the Crystal range seek bar library's CrystalRangeSeekbar (not served on Maven Central):
// a working two-thumb range bar with the members the movie editor calls.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;

public class CrystalRangeSeekbar extends View {
    private static final int NONE = 0, MIN_THUMB = 1, MAX_THUMB = 2;

    private float minValue = 0f, maxValue = 100f;
    private float minStartValue = 0f, maxStartValue = 100f;
    // Thumb positions as fractions of the bar.
    private float normMin = 0f, normMax = 1f;
    private int pressedThumb = NONE;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRangeSeekbarChangeListener changeListener;
    private OnRangeSeekbarFinalValueListener finalValueListener;

    public CrystalRangeSeekbar(Context context) {
        super(context);
    }

    /**
     * The layout's attributes are not read here, so a bar made from XML starts at 0 to 100 with
     * default looks until the setters are called, unlike the library's widget, which takes its
     * range and colours from those attributes.
     */
    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The value at the bar's left end. */
    public CrystalRangeSeekbar setMinValue(float value) {
        minValue = value;
        invalidate();
        return this;
    }

    /** The value at the bar's right end. */
    public CrystalRangeSeekbar setMaxValue(float value) {
        maxValue = value;
        invalidate();
        return this;
    }

    /** Where apply puts the left thumb. */
    public CrystalRangeSeekbar setMinStartValue(float value) {
        minStartValue = value;
        return this;
    }

    /** Where apply puts the right thumb. */
    public CrystalRangeSeekbar setMaxStartValue(float value) {
        maxStartValue = value;
        return this;
    }

    /** Moves the thumbs to the start values. */
    public void apply() {
        normMin = toNorm(minStartValue);
        normMax = Math.max(normMin, toNorm(maxStartValue));
        invalidate();
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        changeListener = listener;
    }

    public void setOnRangeSeekbarFinalValueListener(OnRangeSeekbarFinalValueListener listener) {
        finalValueListener = listener;
    }

    private float toNorm(float value) {
        if (maxValue == minValue) return 0f;
        return Math.max(0f, Math.min(1f, (value - minValue) / (maxValue - minValue)));
    }

    private Float toValue(float norm) {
        return minValue + norm * (maxValue - minValue);
    }

    private float radius() {
        return getHeight() / 2f;
    }

    private float toX(float norm) {
        return radius() + norm * (getWidth() - 2 * radius());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(getHeight() / 6f);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(toX(0f), y, toX(1f), y, paint);
        paint.setColor(Color.rgb(33, 150, 243));
        canvas.drawLine(toX(normMin), y, toX(normMax), y, paint);
        paint.setColor(pressedThumb == MIN_THUMB ? Color.rgb(13, 71, 161) : Color.rgb(33, 150, 243));
        canvas.drawCircle(toX(normMin), y, radius() * 0.8f, paint);
        paint.setColor(pressedThumb == MAX_THUMB ? Color.rgb(13, 71, 161) : Color.rgb(33, 150, 243));
        canvas.drawCircle(toX(normMax), y, radius() * 0.8f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float width = getWidth() - 2 * radius();
        float norm = width <= 0 ? 0f : Math.max(0f, Math.min(1f, (event.getX() - radius()) / width));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; on a tie the one that can move toward the touch.
                float toMin = Math.abs(norm - normMin), toMax = Math.abs(norm - normMax);
                pressedThumb = toMin < toMax || (toMin == toMax && norm < normMin) ? MIN_THUMB : MAX_THUMB;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                moveThumb(norm);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb == NONE) return false;
                moveThumb(norm);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb == NONE) return false;
                pressedThumb = NONE;
                invalidate();
                if (finalValueListener != null) finalValueListener.finalValue(toValue(normMin), toValue(normMax));
                return true;
        }
        return false;
    }

    private void moveThumb(float norm) {
        if (pressedThumb == MIN_THUMB) {
            normMin = Math.min(norm, normMax);
        } else {
            normMax = Math.max(norm, normMin);
        }
        invalidate();
        if (changeListener != null) changeListener.valueChanged(toValue(normMin), toValue(normMax));
    }
}
