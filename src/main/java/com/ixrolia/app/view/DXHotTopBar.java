/*
 * A top bar that shows either a home icon with the app name or a back button with the page title,
 * plus a recommend button when a stored preference allows it. attachActivity must run after the
 * bar's children are inflated, because initViews finds them by id and wires the back and recommend
 * listeners. Those listeners read the activity field held here. updateBar is called for each page
 * and switches the bar between its home and page states. After detachActivity, the back listener
 * ignores clicks.
 */
package com.ixrolia.app.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrolia.app.R;
import com.ixrolia.app.activity.IxroLiaActivity;
import com.ixrolia.app.config.AppConfig;
import com.ixrolia.app.util.SharedPrefs;

public class DXHotTopBar extends RelativeLayout {
    private ImageView homeIcon;
    private TextView titleView;
    private Button backButton;
    /**
     * Package-visible so that HotButtonAnimator can swap its background.
     */
    Button recommendButton;
    private TextView badgeView;

    private int level;
    private String type;
    /**
     * Package-visible so that the click listeners can start and finish activities through it.
     */
    Activity activity;

    public DXHotTopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public void attachActivity(Activity activity) {
        this.activity = activity;
        initViews();

    }

    public void detachActivity() {
        this.activity = null;
    }

    private void initViews() {
        homeIcon = (ImageView) findViewById(R.id.main_home_icon);
        backButton = (Button) findViewById(R.id.main_back_button);
        titleView = (TextView) findViewById(R.id.main_title);
        recommendButton = (Button) findViewById(R.id.main_recommend_button);

        backButton.setOnClickListener(new TopBarBackClickListener(this));
        badgeView = (TextView) findViewById(R.id.main_dot);

        // The first setup passes smooth as true, so the recommend animation starts about one
        // second later.
        updateRecommendButton(true);
    }

    /**
     * Of its arguments, only smooth is used: each bar update re-checks the recommend preference.
     */
    private void refreshState(int level, String title, String type, boolean smooth) {
        updateRecommendButton(smooth);
    }

    private void updateRecommendButton(boolean smooth) {
        // The preference defaults to false when it is absent. This method only shows the button
        // and never hides it, so a false value leaves the current visibility as it is.
        boolean showRecommend = SharedPrefs.getBoolean(getContext(), AppConfig.SHOW_RECOMMEND_KEY, false);

        if (showRecommend) {
            recommendButton.setVisibility(View.VISIBLE);
            // Every call installs a new listener, which replaces the previous one.
            recommendButton.setOnClickListener(new RecommendClickListener(this));
            if (smooth)
                scheduleButtonAnimation(true);
        }
    }

    private void scheduleButtonAnimation(boolean isFirstTime) {
        HotButtonAnimator animator = new HotButtonAnimator(this);
        // The delay is 1000 ms for the first run and 10 ms otherwise; every caller here passes
        // true.
        postDelayed(animator, (isFirstTime) ? 1000 : 10);
    }

    public void updateBar(int level, String title, String type, String url, boolean smooth) {
        this.level = level;
        this.type = type;
        Log.d("test", "level is : " + level + " title is : " + title + " type is : " + type + " url is : " + url +"\n is homepage :" + AppConfig.isHomePage(url));
        // The home state hides the back button and shows the app name in place of the page title.
        if(AppConfig.isHomePage(url)) {
            homeIcon.setVisibility(VISIBLE);
            backButton.setVisibility(GONE);
            titleView.setText(R.string.app_name);
        } else {
            homeIcon.setVisibility(GONE);
            backButton.setVisibility(VISIBLE);
            titleView.setText(title);
        }
        refreshState(level, title, type, smooth);
    }
    public void setBadgeVisible(boolean visible) {
        if(visible)
            badgeView.setVisibility(View.VISIBLE);
        else
            badgeView.setVisibility(View.GONE);
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP brings an existing main activity to the front and removes
     * the activities above it, instead of stacking a new instance. The need_plash extra is set to
     * false.
     */
    void openMainActivity(Context packageContext) {
        Intent intent = new Intent();
        intent.setClass(packageContext, IxroLiaActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("need_plash", false);
        packageContext.startActivity(intent);
    }
}
