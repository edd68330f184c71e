package com.synolor.stikbot.model;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.Layout;
import android.text.TextPaint;

import com.synolor.stikbot.Vector2D;

/** A sticker or a text placed on a photo (a row of photo_objects). */
public class PhotoObject {
    public int id;
    public int movieId;
    public float scale = 1f;
    /** Radians. */
    public float rotation;
    public Vector2D center = new Vector2D();
    /** The sticker's drawable name without its "_o"/"_h" ending; "" for a text. */
    public String bitmapId = "";
    public String text = "";
    public String fontName = "";
    public int fontSize;
    public String textColorId = "";

    public Bitmap bitmap;
    public float width;
    public float height;
    public ObjectSize size;
    public Matrix matrix = new Matrix();
    public TextPaint textPaint;
    public Layout textLayout;
}
