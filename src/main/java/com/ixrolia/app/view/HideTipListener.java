/*
 * Click handler for the last-URL tip's hide button; it hides the stored tip view and runs the
 * fragment's fade animation on it.
 */
package com.ixrolia.app.view;

import android.view.View;

class HideTipListener implements View.OnClickListener{
    final WebViewFragment fragment;
    final View view;

    HideTipListener(WebViewFragment fragment, View view){
        this.fragment = fragment;
        this.view = view;
    }
    @Override
    public void onClick(View view) {
        this.view .setVisibility(View.GONE);
        this.view .startAnimation(this.fragment.fadeAnimation);
    }

}
