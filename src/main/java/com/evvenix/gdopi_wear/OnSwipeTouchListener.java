/*
 * Records where the finger goes down and ignores moves. On up, a short gesture is left to the
 * view, and a swipe goes to one of four methods that subclasses override.
 */
package com.evvenix.gdopi_wear;

import android.view.MotionEvent;
import android.view.View;

/**
 * Tells a swipe on a view from a tap. A swipe calls the method of its main direction (a finger
 * moving up is top), whose return says whether the gesture was taken; a tap is left to the view,
 * so its click still fires.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    // A finger that moves less than this many pixels makes a tap.
    private static final int SWIPE_THRESHOLD = 50;

    /**
     * Kept from a gesture's down event to its up event.
     */
    private float downX, downY;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            // False leaves the down event to the view, so it can still press and click.
            return false;
        }
        if (event.getActionMasked() != MotionEvent.ACTION_UP) return false;

        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        // Under 50 pixels both ways is a tap; a 120 pixel move up gives dy -120 and so onSwipeTop.
        if (Math.abs(dx) < SWIPE_THRESHOLD && Math.abs(dy) < SWIPE_THRESHOLD) return false;

        boolean taken;
        // Equal moves count as vertical.
        if (Math.abs(dx) > Math.abs(dy)) {
            taken = dx > 0 ? onSwipeRight() : onSwipeLeft();
        } else {
            taken = dy > 0 ? onSwipeBottom() : onSwipeTop();
        }

        if (taken) {
            // The view saw the finger go down: a cancel clears its pressed state without a click.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            v.onTouchEvent(cancel);
            cancel.recycle();
        }
        return taken;
    }

    /**
     * By default no direction is taken.
     */
    public boolean onSwipeTop() {
        return false;
    }

    public boolean onSwipeBottom() {
        return false;
    }

    public boolean onSwipeLeft() {
        return false;
    }

    public boolean onSwipeRight() {
        return false;
    }
}
