package com.ixrolia.app.view;

import android.view.View;

import com.ixrolia.app.activity.IxroLiaActivity;

class TopBarBackClickListener implements View.OnClickListener {

    final DXHotTopBar bar;

    TopBarBackClickListener(DXHotTopBar bar) {
        this.bar = bar;
    }
    /*
     * Pages opened from a notification or from home, whose web view cannot go back,
     * return to the main activity; otherwise the web view handles back first.
     */
    @Override
    public void onClick(View v) {

        // Only IxroLiaActivity hosts the web view fragment; other hosts ignore the back click.
        if (bar.activity == null || !(bar.activity instanceof IxroLiaActivity))
            return;
        IxroLiaActivity mactivity = (IxroLiaActivity) bar.activity;
        WebViewFragment fragment = mactivity.getWebViewFragment();
        if (null != fragment) {
            boolean b_notification = (fragment.getLevelParam() == 1);
            boolean b_start_notification = (mactivity.getIntent().getBooleanExtra("activity_start_from_notification", false));
            boolean b_start_home = (mactivity.getIntent().getBooleanExtra("activity_start_from_home", false));
            boolean b_from_notification_back = b_notification || b_start_notification || b_start_home;
            // The web view gets back first unless the page came from a notification or home and
            // cannot go back.
            if ((!b_from_notification_back) || fragment.getWebView().canGoBack()) {
                if(!fragment.handleBack()){
                    // When the fragment does not handle back, a notification or home launch
                    // reopens the main activity before this one finishes.
                    if (b_notification || b_start_notification || b_start_home) {
                        bar.openMainActivity(mactivity);
                    }
                    bar.activity.finish();
                }
            } else {
                bar.openMainActivity(mactivity);
                mactivity.finish();
            }
        }
    }
}
