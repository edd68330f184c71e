package com.synolor.stikbot.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The mode hint label that fades out over the camera and sound screens. Its callers use it as a
 * plain TextView (setText, startAnimation, getAlpha, setVisibility), inflated from layouts.
 */
public class MagicTextView extends TextView {

    public MagicTextView(Context context) {
        super(context);
    }

    public MagicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
