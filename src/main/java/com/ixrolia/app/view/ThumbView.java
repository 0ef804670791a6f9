/*
 * An image view that, after drawing its image, paints a black rectangle over the canvas clip
 * bounds, inset by the vertical padding. The rectangle is a faint outline normally and a darker
 * filled layer while the view is selected or pressed.
 */
package com.ixrolia.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

public class ThumbView extends BaseImageView {

    private Paint paint;

    private Rect clipRect;

    public ThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public ThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // draw black layer
        clipRect = canvas.getClipBounds();
        // Example: with 4 px top and bottom padding, the rectangle runs from clip top + 3 to clip
        // bottom - 5, and ends 1 px inside the right edge.
        clipRect.top += getPaddingTop() - 1;
        clipRect.bottom -= getPaddingBottom() + 1;
        clipRect.right -= 1;
        paint.setColor(Color.BLACK);
        // Both branches invalidate, so the view redraws on every frame and picks up changes in
        // selected or pressed state.
        if (isSelected() || isPressed()) {
            paint.setAlpha(107);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            invalidate();
        } else {
            paint.setAlpha(23);
            paint.setStyle(Paint.Style.STROKE);
            invalidate();
        }
        canvas.drawRect(clipRect, paint);
    }
}
