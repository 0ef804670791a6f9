/*
 * A ListView that draws a marker bitmap near the right edge of rows whose adapter positions were
 * recorded with markPosition. Positions accumulate in a list and are never removed. Each
 * dispatchDraw first lets the list draw its rows. Then, for each marked position that is currently
 * visible, it moves the canvas to that row's offset within the list and paints the bitmap. The
 * bitmap is decoded on attach and recycled on detach, so markers appear only while the view is
 * attached.
 */
package com.ixrolia.app.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixrolia.app.R;

import java.util.ArrayList;
import java.util.List;

public class NewStateListView extends ListView {
	/**
	 * Duplicate positions are kept, and each one is drawn again at the same spot.
	 */
	private List<Integer> markedPositions = new ArrayList<Integer>();
	private Bitmap markerBitmap = null;
	public NewStateListView(Context context,AttributeSet attrs) {
		super(context,attrs);
	}
	public NewStateListView(Context context,AttributeSet attrs,int defStyle) {
		super(context,attrs,defStyle);
	}
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
	}
	/**
	 * Marks the row at this adapter position; the marker shows on the next draw.
	 */
	public void markPosition(int position) {
		markedPositions.add(Integer.valueOf(position));
		invalidate();
	}
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// An empty list has no rows to mark, so only the list itself is drawn.
		if (getChildCount() == 0)
			return;

		int w = getWidth();
		int firstPosition = getFirstVisiblePosition();
		int lastPosition =  getLastVisiblePosition();
    
	    Rect firstRect = new Rect();
	    View first = getChildAt(0);
	    if (first == null)
	    	return;
	    first.getGlobalVisibleRect(firstRect);
	    // The second visible row gives the row height; with a single row, drawing stops without
	    // markers.
	    View  second = getChildAt(1);
	    getChildAt(lastPosition - firstPosition);
	    if (second == null)
	    	return;
	    // The second row's height stands for every row, and it is used only in the position-0
	    // offset below.
	    int height = second.getHeight();
		// get local window position (non-clipped).
	    int[] winpos = new int[2];
	    // The list's own window position turns each child's window y into a y relative to this
	    // list.
	    getLocationInWindow(winpos);

	    for (Integer index : markedPositions) {
	    	Log.d("test", "index is :" + index);
	    	// Example: with first visible position 5, marked position 7 maps to child 2, and
	    	// position 3 is skipped as off screen.
	    	int childIndex = index - firstPosition;
			if (childIndex < 0 || childIndex >= getChildCount())
				continue;
	    	View child = getChildAt(childIndex);
	    	// Markers sit at 80% of the list width, measured from the left.
	    	int x = (int)(0.8f*w),
	    	    y = 0;
	    	if (child != null) {
	    		child.getGlobalVisibleRect(new Rect());

	        	int[] pos = new int[2];
	            child.getLocationInWindow(pos);
	            y = pos[1];
	            // get y value relative to this list.
	            y -= winpos[1];
	            // Position 0 can only reach here when it is the first child. y becomes minus the
	            // part of the row hidden above: with row height 100 and 40 px visible, y = -(100 -
	            // 40) = -60.
	            if (index == 0) {
	            	float rate=(float)(firstRect.bottom - firstRect.top)/height;
	            	if (rate >= 1.0f) {
	            	}
	            	y = - (height-(firstRect.bottom - firstRect.top));
	            }
	            	
	            // save current canvas state
	            int saved = canvas.save();
			// draw marked item
	            canvas.translate(x, y);
	            // The bitmap is drawn 10 px below the translated row top.
	            if (null != markerBitmap && !markerBitmap.isRecycled())
	            	canvas.drawBitmap(markerBitmap, 0, 10, new Paint(Paint.FILTER_BITMAP_FLAG));

	            canvas.restoreToCount(saved);
	    		}
	    	}
	    	
	    }
	@Override
	 protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        Resources res = getResources();
        // Decoded again on every attach, which pairs with the recycle on detach.
        markerBitmap = BitmapFactory.decodeResource(res, R.drawable.lxb_menuexp_item_stared);
    }
	@Override
	    protected void onDetachedFromWindow() {
	        super.onDetachedFromWindow();

	        // Nulling after recycle makes dispatchDraw skip markers until the next attach.
	        if (null != markerBitmap && !markerBitmap.isRecycled()) {
	            markerBitmap.recycle();
	            markerBitmap = null;
	        }
	    }
}
