/*
 * Hosts two tabbed pages, each with its own container, list view and an h view built from a
 * request object holding a page-specific id string. onCreate wires both tab click listeners, shows
 * and loads the first page at once, and leaves the second page hidden and unloaded. The tab
 * listeners read and write the package-private containers, second list view, second h view and
 * secondLoaded flag: they switch visibility and load the second page the first time it is
 * selected.
 */
package com.ixrolia.app.recommend;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.ixrolia.app.R;
import com.ixrolia.app.config.AppConfig;
import com.es.view.h;

/**
 * 友盟自推广Activity
 */
public class UmengRecommendActivity extends Activity {

    /** 第1页Container */
    ViewGroup firstContainer;
    /** 第1页ListView */
    private ListView firstListView;

    /** 第1页面推广View */
    private h firstRecommendView;

    /** 第2页Container */
    ViewGroup secondContainer;
    /** 第2页ListView */
    ListView secondListView;

    /** 第2页界面推广View */
    h secondRecommendView;

    /** tab1按钮 */
    private Button firstTabButton;
    /** tab2按钮 */
    private Button secondTabButton;

    /** 第2页是否已经初始化加载数据 */
    boolean secondLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.umeng_recommend_list);

        if (AppConfig.DEBUG) {
            // Debug-only log of the two id strings passed to the request objects below.
            Log.v("DXHOT3", "ADVERTISE_ID_LEFT : 40603 ADVERTISE_ID_RIGHT : 40604");
        }

        // 设置第1个按钮的点击事件，并默认选中（按钮互斥）
        View firstTab = findViewById(R.id.smart_theme_tabRg);
        // The first tab starts selected so the first page is the one
        // shown at launch.
        firstTab.setOnClickListener(new FirstTabClickListener(this));
        firstTab.setSelected(true);

        // 设置第2个按钮的点击事件
        View secondTab = findViewById(R.id.umeng_ads_tabRg);
        // The second tab's listener loads the second page lazily on
        // first click.
        secondTab.setOnClickListener(new SecondTabClickListener(this));

        // The listeners above dereference these fields when clicked, which works because clicks
        // are only delivered after onCreate has returned and assigned them.
        firstContainer = (ViewGroup) findViewById(R.id.umeng_ads1_container);
        firstListView = (ListView) findViewById(R.id.umeng_ads_list1);
        // 第1页的ADVERTISE_ID
        com.es.b.b firstAdRequest = new com.es.b.b(
                "40603");
        // 初始化
        firstRecommendView = new h(
                this, firstAdRequest);
        // 显示第一页的推广View
        firstContainer.setVisibility(View.VISIBLE);
        // 加载
        firstRecommendView.a(firstContainer, firstListView);

        // 推广页设置
        secondContainer = (ViewGroup) findViewById(R.id.umeng_ads2_container);
        // Must be assigned here even though nothing loads it yet, because SecondTabClickListener
        // passes it to secondRecommendView.a on the first tab-2 click.
        secondListView = (ListView) findViewById(R.id.umeng_ads_list2);

        // 隐藏第2页的推广View
        secondContainer.setVisibility(View.GONE);
        // 第2页的ADVERTISE_ID
        com.es.b.b secondAdRequest = new com.es.b.b(
                "40604");
        // 初始化第2页推广View
        secondRecommendView = new h(
                this, secondAdRequest);

        // 获取两个tab按钮
        firstTabButton = (Button) findViewById(R.id.smart_theme_tabRg);
        secondTabButton = (Button) findViewById(R.id.umeng_ads_tabRg);
    }

}
