/*
 * A TextureView that can be given a width-to-height ratio; once both parts are non-zero, measuring
 * shrinks one side of the space offered so the view keeps that ratio. setAspectRatio stores the
 * ratio and requests a new layout, which leads to onMeasure running again.
 */
package com.synolor.stikbot;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AutoFitTextureView extends TextureView {

    private int ratioWidth = 0;
    private int ratioHeight = 0;
    private AutoFitListener listener;

    public AutoFitTextureView(final Context context) {
        this (context, null);
    }

    public AutoFitTextureView(final Context context, final AttributeSet attrs) {
        this (context, attrs, 0);
    }

    public AutoFitTextureView(final Context context, final AttributeSet attrs, final int defStyle) {
        super (context, attrs, defStyle);
    }

    public void setAspectRatio(final int width, final int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException ("Size cannot be negative.");
        }
        this.ratioWidth = width;
        this.ratioHeight = height;
        requestLayout ();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure (widthMeasureSpec, heightMeasureSpec);
        final int width = MeasureSpec.getSize (widthMeasureSpec);
        final int height = MeasureSpec.getSize (heightMeasureSpec);
        // A ratio part of 0, the starting value and still accepted by setAspectRatio, means no
        // ratio, so the offered size is used as it is.
        if (0 == ratioWidth || 0 == ratioHeight) {
            setMeasuredDimension (width, height);
        } else {
            // With a 4:3 ratio and 1000x900 offered, 900*4/3 = 1200 is more than 1000, so the
            // width is kept and the height becomes 1000*3/4 = 750 (integer division truncates).
            if (width < height * ratioWidth / ratioHeight) {
                setMeasuredDimension (width, width * ratioHeight / ratioWidth);
            } else {
                setMeasuredDimension (height * ratioWidth / ratioHeight, height);
            }
        }
    }

    public void setAutoFitTextureViewListener(AutoFitListener listener){
        this.listener=listener;
    }
}
