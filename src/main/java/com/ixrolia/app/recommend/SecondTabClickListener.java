/*
 * Click handler for the second tab that mirrors the first tab's handler and also triggers the
 * second page's loading once, using the activity's secondLoaded flag, which persists across
 * clicks.
 */
package com.ixrolia.app.recommend;

import android.view.View;

import com.ixrolia.app.R;

class SecondTabClickListener implements View.OnClickListener {
    private final UmengRecommendActivity activity;

    SecondTabClickListener(UmengRecommendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.findViewById(R.id.smart_theme_tabRg).setSelected(false);
        activity.findViewById(R.id.umeng_ads_tabRg).setSelected(true);
        // 点击后，第一页隐藏推广页
        activity.firstContainer.setVisibility(View.GONE);
        // 点击后，第二页显示推广页
        activity.secondContainer.setVisibility(View.VISIBLE);

        // 第一次点击tab2的时候才加载
        if (!activity.secondLoaded) {
            activity.secondRecommendView.a(activity.secondContainer, activity.secondListView);
        }
        // Set unconditionally after the check, so every later click only toggles visibility and
        // never repeats the secondRecommendView.a call.
        activity.secondLoaded = true;

    }
}
