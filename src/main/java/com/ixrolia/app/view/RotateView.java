/*
 * A view that draws a drawable at its intrinsic size and, while spinning, rotates it about the
 * view's center by an angle that grows with elapsed time. startRotation sets the speed and
 * direction and starts the clock. Hiding the view stops the spin; showing it again restarts the
 * clock, so the angle starts over from zero. Each spinning frame calls invalidate, so drawing
 * repeats until the spin stops. setDrawable must be called before measuring or drawing, since both
 * read the drawable without a null check.
 */
package com.ixrolia.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Basic View that rotates a drawable.
 *
 */
public class RotateView extends View {

    private Drawable drawable;
    private long startTime;
    /**
     * Degrees per millisecond, because the angle is speed times elapsed milliseconds; a speed of
     * 0.36 gives one full turn per second.
     */
    private float speed;
    private boolean clockwise;
    private boolean spinning;

    public RotateView(Context context) {
        super(context);
    }

    public RotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public void startRotation(float speed, boolean clockwise) {
        this.speed = speed;
        this.clockwise = clockwise;
        spinning = true;
        startTime = System.currentTimeMillis();
        invalidate();
    }

    private void resumeSpin() {
        spinning = true;
        startTime = System.currentTimeMillis();
        invalidate();
    }

    private void stopSpin() {
        spinning = false;
        invalidate();
    }

    @Override
    public void setVisibility(int visibility) {
        // Acts only on a real change. Showing the view resumes spinning even before startRotation
        // is called; with the default speed of 0 the drawable stays still, but frames keep being
        // invalidated.
        if (getVisibility() != visibility) {
            super.setVisibility(visibility);
            if (visibility == View.GONE || visibility == View.INVISIBLE) {
                stopSpin();
            } else {
                resumeSpin();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (spinning) {
            canvas.save();
            // Elapsed milliseconds since the last start or resume.
            float timeDiff = (int) (System.currentTimeMillis() - startTime);
            float angle = speed * timeDiff;
            // Counter-clockwise mirrors the angle: with speed 0.1, after 900 ms the clockwise
            // angle is 90 and the counter-clockwise angle is 270.
            if (!clockwise)
                angle = 360 - angle;

            // Translating to the center, rotating, and translating back turns the drawing about
            // the view's center rather than its top-left corner.
            canvas.translate(getWidth() / 2, getHeight() / 2);
            canvas.rotate(angle);
            canvas.translate(-getWidth() / 2, -getHeight() / 2);
        }

        // The drawable is placed at the top-left at its intrinsic size, so it is centered under
        // the rotation only when the view matches that size.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        if (spinning) {
            // restore to previous state
            canvas.restore();
            // Requesting another frame while spinning keeps the animation running; once stopped, a
            // single redraw leaves the drawable at rest.
            invalidate();
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = measureWidth(widthMeasureSpec);
        int measuredHeight = measureHeight(heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * AT_MOST takes the smaller of the limit and the intrinsic width, EXACTLY takes the given
     * size, and UNSPECIFIED takes the intrinsic width. Example: AT_MOST 200 with an intrinsic
     * width of 48 gives 48.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int natural = drawable.getIntrinsicWidth();

        if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(specSize, natural);
        } else if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = natural;
        }
        return result;
    }

    /**
     * Applies the same three-mode rule as measureWidth, using the drawable's intrinsic height.
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int natural = drawable.getIntrinsicHeight();

        if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(specSize, natural);
        } else if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = natural;
        }
        return result;
    }
}
