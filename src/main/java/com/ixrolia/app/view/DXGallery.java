/*
 * A Gallery whose fling moves exactly one item instead of scrolling with the fling velocity: a
 * rightward swipe becomes a left D-pad key press, and any other swipe becomes a right key press.
 */
package com.ixrolia.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class DXGallery extends Gallery{
    public DXGallery(Context context,AttributeSet attrs) {
        super(context,attrs);
    }

    private boolean isSwipeRight(MotionEvent e1, MotionEvent e2) {
        return e2.getX() > e1.getX();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        int keyCode;
        if (isSwipeRight(e1, e2)) {
            keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
        } else {
            keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
        }
        onKeyDown(keyCode, null);
        return true;
    }
}
