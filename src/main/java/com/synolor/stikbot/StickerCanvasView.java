/*
 * Draws a pack's stickers, both bitmaps and text labels, and lets the user drag, scale and rotate
 * the selected one by touch. The constructor loads the list from MovieDatabase, and text entries
 * get their paint, typeface, saved size and layout at that point. saveStickers writes the list
 * back by replacing every stored row for the pack. List order is draw order, so later entries
 * appear on top, and bringToFront and sendToBack reorder it. onTouch acts only after
 * setIsEditable(true); it keeps selectedIndex on the touched sticker and changes that sticker's
 * center, scale or rotation before each redraw.
 */
package com.synolor.stikbot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.synolor.stikbot.model.PhotoObject;
import com.synolor.stikbot.navigation.AppState;

import java.util.ArrayList;

public class StickerCanvasView extends View implements View.OnTouchListener
{
    /**
     * Sentinel meaning no sticker is selected; it is checked before selectedIndex is used to index
     * the list.
     */
    private static int NO_SELECTION = 999999;
    private static int DEFAULT_SIZE = 200;

    private Context context;
    private int packId;
    private int viewWidth;
    private int viewHeight;

    Paint paint;
    private Rect touchBounds;
    /**
     * Fed every touch event in onTouch; its start points, move vectors and pointer vectors drive
     * dragging, scaling and rotation.
     */
    private MultiTouchTracker pointerTracker = new MultiTouchTracker(2);
    private boolean dragging = false;

    ArrayList<PhotoObject> stickers = new ArrayList<PhotoObject>();
    /**
     * Starts at 0, so before any touch the first sticker counts as selected and, if it is a
     * bitmap, is drawn with its highlighted resource.
     */
    int selectedIndex = 0;

    /**
     * Reset to null at the start of every touch event and refilled from the tracker's start
     * points.
     */
    private Vector2D primaryPointer = null;
    private Vector2D secondaryPointer = null;

    /**
     * False until setIsEditable(true); while it is false, onTouch returns false and does not
     * consume touches.
     */
    private boolean editable;

    /******************************
     * CONSTRUCTORS
     ******************************/

    public StickerCanvasView(Context context, int packId, int width, int height)
    {
        super(context);

        this.context = context;
        this.packId = packId;
        this.viewHeight = height;
        this.viewWidth = width;
        this.paint = new Paint();

        // Registering itself as listener routes every touch on the view through onTouch.
        setOnTouchListener(this);

        // show any photo objects (embedded bitmaps and text objects) currently saved for this pack
        loadStickers();
    }

    /******************************
     * HELPERS
     ******************************/

    private static float toDegrees(float radians)
    {
        // For example, PI/2 radians becomes 90 degrees, the unit Matrix.postRotate expects.
        return (float)(radians * 180.0 / Math.PI);
    }

    /**
     * Hit-tests against each sticker's unrotated box, which reaches width*scale/2 and
     * height*scale/2 from its center. The loop keeps overwriting result, so where boxes overlap
     * the last, topmost sticker wins, and no hit gives NO_SELECTION. A 100x60 sticker at scale 2
     * centered at (300,200) matches x from 200 to 400 and y from 140 to 260.
     */
    private void selectStickerAt(float x, float y)
    {
        int result = NO_SELECTION;

        for (int i = 0; i < stickers.size(); i++)
        {
            float width = stickers.get(i).width * stickers.get(i).scale / 2f;
            float height = stickers.get(i).height * stickers.get(i).scale / 2f;

            if (stickers.get(i).center.getX() + width >= x &&
                    stickers.get(i).center.getX() - width <= x &&
                    stickers.get(i).center.getY() + height >= y &&
                    stickers.get(i).center.getY() - height <= y)
            {
                result = i;
            }
        }
        selectedIndex = result;
    }

    private boolean getIsEditable()
    {
        return editable;
    }

    /******************************
     * LOAD/SAVE STICKERS
     ******************************/

    public void loadStickers()
    {
        if (stickers.size() > 0) {
            stickers.clear();
        }

        // load the photo objects currently saved for this pack
        MovieDatabase db = new MovieDatabase(this.context);
        // The list returned by the database becomes the working list, and its text entries are
        // prepared below.
        stickers = db.getPhotoObjects(this.packId);

        for(int i = 0; i < stickers.size(); i ++)
        {
            // Only text longer than one character gets a paint and layout, and onDraw draws text
            // under the same length test.
            if (stickers.get(i).text.length() > 1) {
                // set up the Paint object for this text
                stickers.get(i).textPaint = new TextPaint();
                stickers.get(i).textPaint.setColor(Color.parseColor(stickers.get(i).textColorId));
                // fontSize is treated as dp and converted to pixels for this display, then
                // truncated to a whole pixel: 20dp at density 2.625 gives 52.5, which becomes 52.
                stickers.get(i).textPaint.setTextSize(1.0f * (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, stickers.get(i).fontSize, getResources().getDisplayMetrics()));

                // Each known font name maps to a font slot in AppState; any other name leaves the
                // paint's default typeface.
                if (stickers.get(i).fontName.equals("generous")) {
                    stickers.get(i).textPaint.setTypeface(AppState.getInstance().loadFont(getContext(), 0));
                }
                else if (stickers.get(i).fontName.equals("grotes sans")) {
                    stickers.get(i).textPaint.setTypeface(AppState.getInstance().loadFont(getContext(), 1));
                }
                else if (stickers.get(i).fontName.equals("lobster")) {
                    stickers.get(i).textPaint.setTypeface(AppState.getInstance().loadFont(getContext(), 2));
                }
                else if (stickers.get(i).fontName.equals("pfeffermediaeval")) {
                    stickers.get(i).textPaint.setTypeface(AppState.getInstance().loadFont(getContext(), 3));
                }
                else if (stickers.get(i).fontName.equals("repetition")) {
                    stickers.get(i).textPaint.setTypeface(AppState.getInstance().loadFont(getContext(), 4));
                }
                else if (stickers.get(i).fontName.equals("sudegnak")) {
                    stickers.get(i).textPaint.setTypeface(AppState.getInstance().loadFont(getContext(), 5));
                }
                
                // load the saved size of the text object
                stickers.get(i).size = db.getPhotoObjectSize(stickers.get(i).id);
                stickers.get(i).width = stickers.get(i).size.width;
                stickers.get(i).height = stickers.get(i).size.height;

                Log.e("Preview Text", "w = " + stickers.get(i).size.width + " h = " + stickers.get(i).size.height);

                // create the label text "draw object"
                stickers.get(i).textLayout = new DynamicLayout(stickers.get(i).text, stickers.get(i).textPaint, (int) stickers.get(i).width, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.75f, true);
            }
        }

        invalidate();
    }

    public void saveStickers()
    {
        // get the StikbotDb helper object
        MovieDatabase db = new MovieDatabase(this.context);

        // delete the photo objects currently saved for this pack
        db.deletePhotoObjects(this.packId);

        for(int i = 0; i < stickers.size(); i ++)
        {
            // add a new PhotoObject to the pack
            int objectId = (int)db.insertPhotoObject(stickers.get(i));

            // if there is text for this sticker, link its saved size to the new row
            if(stickers.get(i).text.length() > 0)
            {
                // The size row is re-linked to the newly inserted row's id, the id
                // getPhotoObjectSize looks it up by on the next load.
                db.updatePhotoObjectId(stickers.get(i).size.id, objectId);
            }
        }
    }

    /******************************
     * STICKER TOOLS
     ******************************/

    public void bringToFront()
    {
        // Moving the selected sticker to the end of the list draws it last, on top, and
        // selectedIndex follows it to its new slot.
        if(selectedIndex != NO_SELECTION && stickers.size() > 0 && stickers != null)
        {
            PhotoObject sticker = stickers.get(selectedIndex);
            stickers.remove(selectedIndex);
            stickers.add(sticker);
            selectedIndex = stickers.size() - 1;
            invalidate();
        }
    }

    public void sendToBack()
    {
        // Index 0 is drawn first, so the sticker ends up beneath all others.
        if(selectedIndex != NO_SELECTION && stickers.size() > 0 && stickers != null)
        {
            PhotoObject sticker = stickers.get(selectedIndex);
            stickers.remove(selectedIndex);
            stickers.add(0, sticker);
            selectedIndex = 0;
            invalidate();
        }
    }

    public void removeSelected()
    {
        if(selectedIndex != NO_SELECTION && stickers.size() > 0 && stickers != null)
        {
            // The selection is cleared because the old index now names a different sticker or
            // none.
            stickers.remove(selectedIndex);
            this.selectedIndex = NO_SELECTION;
            invalidate();
        }
    }


    public void clearSelection()
    {
        this.selectedIndex = NO_SELECTION;
        invalidate();
    }

    /******************************
     * RENDER
     ******************************/

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        for(int i = 0; i < stickers.size(); i ++)
        {
            // decide whether this bitmap object is a PhotoObject (bitmap sticker)
            // or a text object (label with no bitmap images)
            if(stickers.get(i).bitmapId.length() > 1) {
                // this is a sticker

                // get sticker draw metadata
                Matrix drawMatrix = stickers.get(i).matrix;

                Bitmap drawBitmap = null;
                // The selected bitmap sticker is drawn from a drawable named bitmapId plus "_h",
                // decoded on every draw; the others use their stored bitmap.
                if (i == selectedIndex) {
                    String resourceName = stickers.get(i).bitmapId + "_h";
                    int resourceID = this.context.getResources().getIdentifier(resourceName, "drawable", this.context.getPackageName());
                    drawBitmap = BitmapFactory.decodeResource(this.context.getResources(), resourceID);
                } else {
                    drawBitmap = stickers.get(i).bitmap;
                }

                Vector2D center = stickers.get(i).center;
                float rotation = stickers.get(i).rotation;
                float scale = stickers.get(i).scale;

                // Reset the matrix
                drawMatrix.reset();
                // Move center of bitmap to (0,0)
                drawMatrix.postTranslate(-drawBitmap.getWidth() / 2.0f, -drawBitmap.getHeight() / 2.0f);
                // Rotate about (0,0)
                drawMatrix.postRotate(toDegrees(rotation));
                // Scale about (0,0)
                drawMatrix.postScale(scale, scale);
                // Translate to correct position
                drawMatrix.postTranslate(center.getX(), center.getY());

                //draw the bitmap using the Matrix transformations
                canvas.drawBitmap(drawBitmap, drawMatrix, paint);
            }
            else if(stickers.get(i).text.length() > 1)
            {
                /**
                 * if the sticker has a text caption, draw the text
                 */
                canvas.save();
                //draw the label text at the calculated location
                canvas.translate(stickers.get(i).center.getX() - stickers.get(i).width / 2, stickers.get(i).center.getY() - stickers.get(i).height / 2);
                // The translation puts the layout's origin at the top-left of a width by height
                // box centered on the sticker; the sticker's scale and rotation are not applied to
                // text.
                stickers.get(i).textLayout.draw(canvas);
                canvas.restore();
            }
        }
    }

    /******************************
     * TOUCH HANDLER
     ******************************/

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (!getIsEditable())
        {
            // Returning false leaves the event unconsumed for other handlers.
            return false;
        }

        primaryPointer = null;
        secondaryPointer = null;

        DisplayMetrics metrics = new DisplayMetrics();
        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;

        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // ACTION_DOWN records the view's bounds in parent coordinates, and later events are
            // checked against them.
            touchBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        }
        else
        {
            if(touchBounds != null)
            {
                // Event coordinates are relative to the view, so adding its left and top puts them
                // in the same parent coordinates as touchBounds.
                int eventX = v.getLeft() + (int)event.getX();
                int eventY = v.getTop() + (int)event.getY();

                // ignore touches that leave the bounds recorded on ACTION_DOWN
                if(!touchBounds.contains(eventX, eventY))
                {
                    Log.e("touched", "it goes here");
                    // A touch outside the recorded bounds returns before the tracker update, so no
                    // sticker changes.
                    return false;
                }
            }
        }

        // Handle touch events

        try
        {
            // The tracker is updated before pointers are counted, so the counts and vectors
            // reflect this event.
            pointerTracker.updatePointers(event);

            if (pointerTracker.countActivePointers() == 1)
            {
                // If one finger, move the sticker

                // That finger is the second one (slot 1) when the first lifted before it.
                int pointer = pointerTracker.isPointerDown(0) ? 0 : 1;
                primaryPointer = pointerTracker.getStartPoint(pointer);

                if (stickers.size() > 0 )
                {
                    if(event.getAction() == MotionEvent.ACTION_MOVE)
                    {
                        float pointerX = event.getX();
                        float pointerY = event.getY();

                        Log.e("touched", "it goes here");

                    }
                    // Selection is re-evaluated on every event from the pointer's start point, so
                    // a drag keeps the sticker found where the finger went down, and a start
                    // outside every sticker selects nothing.
                    selectStickerAt(pointerTracker.getStartPoint(pointer).getX(),  pointerTracker.getStartPoint(pointer).getY());

                    if (selectedIndex != NO_SELECTION)
                    {
                        // Adds the tracker's move vector for that pointer to the sticker's center
                        // in place.
                        stickers.get(selectedIndex).center.add(pointerTracker.getMoveVector(pointer));
                    }
                }
            }
            else if (pointerTracker.countActivePointers() == 2)
            {
                // If two fingers, scale or rotate the sticker

                primaryPointer = pointerTracker.getStartPoint(0);
                secondaryPointer = pointerTracker.getStartPoint(1);
                Vector2D initialVector = pointerTracker.getStartVector(0, 1);
                Vector2D currentVector = pointerTracker.getCurrentVector(0, 1);

                float initialLength = initialVector.length();
                float currentLength = currentVector.length();

                if (stickers.size() > 0 && selectedIndex != NO_SELECTION)
                {
                    float currentRotation = stickers.get(selectedIndex).rotation;
                    float currentScale = stickers.get(selectedIndex).scale;

                    // Calculate scaling
                    if (currentLength != 0.0f)
                    {
                        // The factor is initial span over current span and multiplies the existing
                        // scale: spans of 100 and 200 give 0.5, so a scale of 1.0 becomes 0.5. A
                        // zero current span skips this step and avoids a division by zero.
                        float scaleFactor = initialLength / currentLength;
                        stickers.get(selectedIndex).scale = currentScale * scaleFactor;
                    }

                    // Calculate rotation
                    float angle = Vector2D.angleBetween(initialVector, currentVector);
                    // The angle between the start and current finger vectors is subtracted from
                    // the stored rotation, which stays in radians until onDraw converts it.
                    float rotation = currentRotation - angle;

                    stickers.get(selectedIndex).rotation = rotation;
                }
            }

            invalidate();  //re-draw
        }
        catch (Throwable e)
        {
            // Any Throwable during the update is logged, and the event is still reported as
            // handled.
            Log.e("SANDBOX", e.toString());
        }

        return true;
    }

    public void setIsEditable(boolean editable)
    {
        this.editable = editable;
    }
}
