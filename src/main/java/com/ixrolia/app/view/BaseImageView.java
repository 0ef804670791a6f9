/*
 * An ImageView with no behavior of its own: it only passes the XML-inflation constructors through
 * to ImageView, and ThumbView builds on it.
 */
package com.ixrolia.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BaseImageView extends ImageView {


    public BaseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
