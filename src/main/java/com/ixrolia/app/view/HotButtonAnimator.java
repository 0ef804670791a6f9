/*
 * Runnable posted by DXHotTopBar that sets the recommend button's background to an animation
 * resource and starts it. The cast requires that resource to inflate as an AnimationDrawable.
 */
package com.ixrolia.app.view;

import android.graphics.drawable.AnimationDrawable;

import com.ixrolia.app.R;

class HotButtonAnimator implements Runnable {

    final DXHotTopBar bar;

    HotButtonAnimator(DXHotTopBar bar) {
        this.bar = bar;
    }
    @Override
    public void run() {
        bar.recommendButton.setBackgroundResource(R.drawable.hot_recommend_animator);
        ((AnimationDrawable)(bar.recommendButton.getBackground())).start();
    }
}
