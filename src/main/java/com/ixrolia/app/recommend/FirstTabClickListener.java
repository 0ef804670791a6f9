/*
 * Click handler for the first tab that marks it selected, clears the second tab's selection, shows
 * the first page and hides the second, so only the first page stays visible.
 */
package com.ixrolia.app.recommend;

import android.view.View;

import com.ixrolia.app.R;

class FirstTabClickListener implements View.OnClickListener {
    private final UmengRecommendActivity activity;

    FirstTabClickListener(UmengRecommendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.findViewById(R.id.smart_theme_tabRg).setSelected(true);
        activity.findViewById(R.id.umeng_ads_tabRg).setSelected(false);
        // 点击后，第一页显示推广页
        activity.firstContainer.setVisibility(View.VISIBLE);
        // 点击后，第二页隐藏推广页
        activity.secondContainer.setVisibility(View.GONE);
    }
}
