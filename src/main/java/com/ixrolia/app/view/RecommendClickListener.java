/*
 * Click handler for the top bar's recommend button. It passes an event to StatReporter.report,
 * then starts the recommend activity from the bar's current activity, which must be attached when
 * the click arrives.
 */
package com.ixrolia.app.view;

import android.content.Intent;
import android.view.View;

import com.daldato.webview.stat.StatReporter;
import com.ixrolia.app.recommend.UmengRecommendActivity;

class RecommendClickListener implements View.OnClickListener {

    final DXHotTopBar bar;

    RecommendClickListener(DXHotTopBar bar) {
        this.bar = bar;
    }

    @Override
    public void onClick(View v) {
        StatReporter.report("DXHOT3", "recomm", 1);
        Intent intent = new Intent(bar.getContext(),UmengRecommendActivity.class);
        bar.activity.startActivity(intent);
    }
}
