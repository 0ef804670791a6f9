package com.ixrolia.app.util;

import android.content.res.TypedArray;

import com.ixrolia.app.IxroLiaApplication;

/**
 * Colour of the platform's notification title text, for custom notification layouts.
 */
public class NotificationStyle {
    private static int textColor;

    /**
     * Returns 0 when the platform style has no colour (callers then keep the layout's own).
     */
    public static int getTextColor() {
        if (textColor == 0 && IxroLiaApplication.appContext != null) {
            TypedArray a = IxroLiaApplication.appContext.obtainStyledAttributes(
                    android.R.style.TextAppearance_StatusBar_EventContent_Title,
                    new int[] { android.R.attr.textColor });
            textColor = a.getColor(0, 0);
            a.recycle();
        }
        return textColor;
    }
}
