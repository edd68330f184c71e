/*
 * Keeps per-pointer touch state for a fixed number of pointer slots, indexed by the pointer id
 * that MotionEvent reports. updatePointers() is the only writer. It records startPoints when a
 * pointer first appears, moves lastPoints and startPoints as the pointer moves, and clears both
 * slots when it lifts. The query methods only read those two arrays, so their answers reflect the
 * most recent updatePointers() call.
 */
package com.synolor.stikbot;

import android.view.MotionEvent;

/**
 * Tracks the positions of several touch pointers.
 * Call updatePointers() every time a touch event is detected.
 */
public class MultiTouchTracker {

    /**
     * Sizes both arrays, and pointer ids are used directly as indices, so an id at or above this
     * count makes updatePointers() throw ArrayIndexOutOfBoundsException.
     */
    private final int pointerCount;

    /** Stores original position of pointer during touch */
    private final Vector2D[] startPoints;

    /** Previous position of pointer */
    private final Vector2D[] lastPoints;

    public MultiTouchTracker(int pointerCount) {
        this.pointerCount = pointerCount;

        this.startPoints = new Vector2D[pointerCount];
        this.lastPoints = new Vector2D[pointerCount];
    }

    /**
     * Throws if either vector is null, so each pointer must be down before a vector between slots
     * is asked for.
     */
    private static Vector2D diff(Vector2D v1, Vector2D v2) {
        if (v1 == null || v2 == null) {
            throw new RuntimeException("can't do this on nulls");
        }
        return Vector2D.subtract(v2, v1);
    }

    /**
     * Counts slots with a non-null start point, the same test isPointerDown() uses.
     */
    public int countActivePointers() {
        int count = 0;
        for (Vector2D point : startPoints) {
            count += point != null ? 1 : 0;
        }
        return count;
    }

    public Vector2D getStartVector(int pointer1, int pointer2) {
        return diff(startPoints[pointer1], startPoints[pointer2]);
    }

    public void updatePointers(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP) {
            // The action bits above ACTION_POINTER_ID_SHIFT give the lifted pointer's index; its id
            // keys the slot to clear.
            int pointerId = event.getPointerId(event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT);
            this.lastPoints[pointerId] = null;
            this.startPoints[pointerId] = null;
        } else {
            for (int i = 0; i < pointerCount; i++) {
                if (i < event.getPointerCount()) {
                    int pi = event.getPointerId(i);
                    Vector2D pos = new Vector2D(event.getX(i), event.getY(i));

                    // The first sighting of an id only records its start; lastPoints stays null
                    // until the next event for that id.
                    if (this.startPoints[pi] == null) {
                        this.startPoints[pi] = pos;
                    } else {
                        if (this.lastPoints[pi] != null) {
                            // The start's value is saved into lastPoints before the start may
                            // move, so lastPoints holds the position from the previous event.
                            this.lastPoints[pi].set(this.startPoints[pi]);
                        } else {
                            // A separate object is created so that later set() calls on the start
                            // point do not also move the last point.
                            this.lastPoints[pi] = new Vector2D(pos);
                        }

                        float dist = Vector2D.subtract(this.startPoints[pi], pos).length();

                        // The start point follows the pointer only for steps shorter than 64. For
                        // example, a move from (0,0) to (30,40) is a step of 50, so start becomes
                        // (30,40). A jump from there to (100,40) is 70, so start stays at (30,40).
                        if (dist < 64.0F) {
                            this.startPoints[pi].set(pos);
                        }
                    }
                } else if (event.findPointerIndex(i) < 0) {
                    // Slots beyond the event's pointer count are cleared by position, unless that
                    // id is still down.
                    this.startPoints[i] = this.lastPoints[i] = null;
                }
            }
        }
    }

    public boolean isPointerDown(int pointer) {
        return this.startPoints[pointer] != null;
    }

    public Vector2D getMoveVector(int pointer) {
        if (isPointerDown(pointer)) {
            // A pointer seen in only one event has no lastPoints, so its start is used for both
            // ends of the difference.
            Vector2D last = this.lastPoints[pointer] != null ? this.lastPoints[pointer] : this.startPoints[pointer];
            return diff(last, this.startPoints[pointer]);
        } else {
            return new Vector2D();
        }
    }

    public Vector2D getCurrentVector(int pointer1, int pointer2) {
        Vector2D p1;
        Vector2D p2;

        // The last points are used only as a pair. If either is missing, both ends come from
        // startPoints, and diff() throws if either of those is null.
        if (this.lastPoints[pointer1] != null && this.lastPoints[pointer2] != null) {
            p1 = this.lastPoints[pointer1];
            p2 = this.lastPoints[pointer2];
        } else {
            p1 = this.startPoints[pointer1];
            p2 = this.startPoints[pointer2];
        }

        return diff(p1, p2);
    }

    /**
     * Returns the stored instance itself, so a later updatePointers() may change it in place. A
     * pointer that is up gets a fresh Vector2D instead.
     */
    public Vector2D getStartPoint(int pointer) {
        return this.startPoints[pointer] != null ? this.startPoints[pointer] : new Vector2D();
    }

}
