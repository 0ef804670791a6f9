/*
 * Adds a loading spinner and a last-URL tip on top of the base web UI, and drives the host
 * activity's top bar from the page's URL parameters. Page start, progress and finish callbacks
 * share state: timeoutTask, pageLoaded, forcedReload, level and manager. On the home page, a 30 s
 * timeout is set while loading; it is cleared by a script "success" signal through onPageStarted,
 * by the page finishing, or by the next page start. Back presses, downloads, forced reloads,
 * permission requests and error toasts are handled here too.
 */
package com.ixrolia.app.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.daldato.webview.bridge.JsInvoker;
import com.daldato.webui.WebUIFragment;
import com.daldato.webview.util.Log2;
import com.ixrolia.app.R;
import com.ixrolia.app.activity.IxroLiaActivity;
import com.ixrolia.app.config.AppConfig;
import com.ixrolia.app.util.SharedPrefs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Fragment that hosts the web UI, adds a rotating loading indicator and an optional "open last
 * URL" tip, and reports the page's level, title and manager to the hosting IxroLiaActivity top bar.
 */
public class WebViewFragment extends WebUIFragment {
    private View loadingView;
    /**
     * Loaded in onCreate and used by both tip listeners when they hide the tip.
     */
    Animation fadeAnimation;
    /**
     * Set by reloadPage and consumed by the next onPageLoadFinished, which hides the top bar once
     * and clears it.
     */
    private boolean forcedReload;

    /**
     * Once requestPermission has sent its broadcast, isPermissionNeeded reports false for the rest
     * of this fragment's life.
     */
    private boolean permissionRequested;

    /**
     * True after the page script reports "success". While true, handleProgress sets no timeout and
     * LoadTimeoutTask shows no error. A finished home page clears it again.
     */
    boolean pageLoaded;

    /**
     * level and manager keep their last values when a later page lacks those URL parameters,
     * because reportPageInfo only overwrites a value whose key is present.
     */
    int level = 0;

    String manager = "";

    private LoadTimeoutTask timeoutTask;

    /**
     * 30 * 1000 = 30000 ms, passed to handler.postDelayed.
     */
    static final int HOME_LOAD_TIMEOUT = 30 * 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so the animation exists before any tip listener is
        // created.
        fadeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        // The overlays are added only when the base root is a FrameLayout. Otherwise loadingView
        // stays null and showLoading and hideLoading do nothing.
        if (root instanceof FrameLayout) {
            // Inflating with a parent attaches the layout to root and returns root, so the lookups
            // below search the whole tree.
            View layout = getActivity().getLayoutInflater().inflate(R.layout.custom_webui_layout, (ViewGroup) root);

            // Add an animated-loading-view, which will be shown when loading web content.
            loadingView = layout.findViewById(R.id.animated_loading_view);
            ((RotateView) loadingView).setDrawable(getActivity().getResources().getDrawable(R.drawable.icon_loading));
            ((RotateView) loadingView).startRotation(0.5f, true);
            // Kept hidden until handlePageStart or setLoadingVisible(true) shows it.
            loadingView.setVisibility(View.GONE);

            if (SharedPrefs.getBoolean(getActivity(), AppConfig.PREF_SHOW_LAST_URL, false)) {
                // Add a hint-view to tip user to open last-open urls.
                showLastUrlPrompt(root);
            }
        }
        return root;
    }

    private void showLastUrlPrompt(View root) {
        // The tip appears only when a saved URL exists and differs from the current one; a null or
        // identical URL adds nothing.
        String lastUrl = SharedPrefs.getString(getActivity(), AppConfig.PREF_LAST_URL, null);
        if (AppConfig.DEBUG) {
            Log.d("DXHOT3", "URL IS : "+lastUrl + " getLastURL() is : "+getCurrentUrl());
        }
        if (lastUrl != null && !lastUrl.equals(getCurrentUrl())) {
            View layout = getActivity().getLayoutInflater().inflate(R.layout.webview_lasturl_tip, (ViewGroup) root);
            final View hintView = layout.findViewById(R.id.lasturl_hint_view);

            TextView open = (TextView) layout.findViewById(R.id.textview_open_url);
            // Both buttons hide the same hintView; only the open button also loads the URL and
            // clears the saved preference.
            open.setOnClickListener(new OpenLastUrlListener(this, lastUrl, hintView));

            TextView hide = (TextView) layout.findViewById(R.id.textview_hide_tip);
            hide.setOnClickListener(new HideTipListener(this, hintView));
        }
    }

    @Override
    public boolean handleBack() {
        // A false result tells the caller the back press was not consumed. A level of "0" blocks
        // native back even when history exists. On the error page, going back two entries skips
        // the error page. With only two entries there is nothing two steps back, so false is
        // returned.
        String currentUrl = webView.getUrl();
        boolean canBack = true;
        // Once the page registered for back (native state 10), back handling is delegated to the
        // page's script and true is returned without navigating natively.
        if (currentUrl != null && backEnabled) {
            JsInvoker.fireBackPressed(webView);
        } else if (webView.canGoBack()) {
            if (String.valueOf(0).equals(urlParams.get("level"))) {
                canBack = false;
            } else {
                WebBackForwardList list = webView.copyBackForwardList();
                if (isErrorPageUrl(currentUrl)) {
                    if (list.getSize() == 2) {
                        canBack = false;
                    } else {
                        webView.goBackOrForward(-2);
                    }
                } else {
                    webView.goBack();
                }
            }
        } else {
            canBack = false;
        }
        return canBack;
    }

    @Override
    protected void handlePageStart(String url) {
        super.handlePageStart(url);
        // Clears any timeout left from the previous load. Together with the null check in
        // startHomeTimeout, this keeps at most one timeout per load.
        cancelHomeTimeout();
        // Reported at once, so the top bar shows the new page's level and manager before loading
        // ends.
        reportPageInfo(getWebView(), getWebView().getTitle());

        // No spinner for level "2" pages or the error page.
        if (!String.valueOf(2).equals(
                urlParams.get("level")) && !isErrorPageUrl(url)) {
            showLoading();
        }
    }

    /**
     * Arms the 408 timeout once per load: a home page that neither finishes nor signals success
     * within HOME_LOAD_TIMEOUT shows the error page.
     */
    private void startHomeTimeout() {
        if (timeoutTask == null) {
            timeoutTask = new LoadTimeoutTask();
            timeoutTask.fragment = this;
            // handler comes from the base class and runs LoadTimeoutTask.run on it after 30000 ms.
            handler.postDelayed(timeoutTask, HOME_LOAD_TIMEOUT);
        }
    }

    /**
     * Removes the armed timeout; the next load arms a new one.
     */
    private void cancelHomeTimeout() {
        handler.removeCallbacks(timeoutTask);
        // Clearing the reference lets startHomeTimeout set a new timeout for the next load.
        timeoutTask = null;
    }

    @Override
    protected void handleProgress(int progress) {
        // progress ==100 means the web page is finished (either success loaded, or the
        // content of in-frame is loaded)
        super.handleProgress(progress);
        // Example: progress 40 on the home page with pageLoaded false sets the timeout, and
        // progress 70 finds timeoutTask set and adds none. Progress 100 runs the finish path,
        // which can then run again from handlePageFinished.
        if (progress == 100) {
            onPageLoadFinished();
        } else if (isHomePageUrl(getCurrentUrl())) {
            // if we've not got the Result when the home is finished, or to setup a timeout
            if (Log2.isEnabled()) {
                Log.d("DXHOT3", "isHomePage Start Check Timeout");
            }
            if (pageLoaded) {
                return;
            }
            startHomeTimeout();
        }
    }

    private void setTopBarVisible(boolean visible) {
        if (webView != null) {
            IxroLiaActivity activity = (IxroLiaActivity) getActivity();
            try {
                // If the activity call throws, the top bar is reset to level 0 with the empty
                // title.
                activity.setTopBarVisible(visible);
            } catch (Exception e) {
                activity.updateTopBar(0, getString(R.string.empty_title), "", "");
                Log.w("DXWebViewFragment", e);
            }
        }
    }

    private void reportPageInfo(WebView webView, String title) {
        if (webView != null) {
            IxroLiaActivity activity = (IxroLiaActivity) getActivity();
            try {
                // Integer.valueOf throws NumberFormatException on a non-numeric level. The catch
                // then reports the current level, the page title or empty_title, and an empty
                // manager and URL.
                if(urlParams.containsKey("level")){
                    level = Integer.valueOf(urlParams.get("level"));
                }

                if(urlParams.containsKey("manager")){
                    manager = urlParams.get("manager");
                }
                // handlePageStart passes the web view's current title; onPageUpdate passes the
                // title it receives.
                activity.updateTopBar(level, title, manager,webView.getUrl());
            } catch (Exception e) {
                activity.updateTopBar(level, webView.getTitle() == null ? getString(R.string.empty_title) : webView.getTitle(),
                        "", "");
                Log.w("DXWebViewFragment", e);
            }
        }
    }

    @Override
    protected void onPageUpdate(WebView view, String title) {
        reportPageInfo(view, title);
    }

    @Override
    protected void handlePageFinished(String url) {
        super.handlePageFinished(url);
        // Progress 100 also calls onPageLoadFinished, so it can run more than once for one load.
        onPageLoadFinished();
    }

    private void onPageLoadFinished() {
        hideLoading();
        // Clearing pageLoaded once the home page finishes makes the next home load wait for its
        // own success signal.
        if (isHomePageUrl(webView.getUrl())) {
            // if we've got the result when the home is finished, just cancel the timeout
            if (Log2.isEnabled()) {
                Log.d("DXHOT3", "isHomePage onLoadFinished stop Check Timeout");
            }
            cancelHomeTimeout();
            pageLoaded = false;
        }
        WebSettings settings = webView.getSettings();
        // reloadPage switches to LOAD_NO_CACHE. Normal caching is restored after the load, and a
        // redraw is posted one second (1000 ms) later.
        if (settings.getCacheMode() != WebSettings.LOAD_NORMAL) {
            settings.setCacheMode(WebSettings.LOAD_NORMAL);
            webView.postInvalidateDelayed(DateUtils.SECOND_IN_MILLIS);
            // Below API 15, the non-public postSync method declared on the settings' runtime class
            // is called by reflection. Any failure is ignored, leaving only the setCacheMode call.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                try {
                    Class<?> c = settings.getClass();
                    Method m = c.getDeclaredMethod("postSync");
                    m.setAccessible(true);
                    m.invoke(settings, (Object[]) null);
                    Log2.info("WebSettings postSync done.");
                } catch (SecurityException | IllegalArgumentException | NoSuchMethodException
                        | IllegalAccessException | InvocationTargetException e) {

                }
            }
        }
        // A forced reload hides the top bar once after it finishes.
        if (forcedReload) {
            setTopBarVisible(false);
            forcedReload = false;
        }
    }

    @Override
    public void setDownloadHandler(WebView webView) {
        webView.setDownloadListener(new DownloadStartListener(this));
    }

    final void updateTopBarUrl(String url) {
        // Uses the stored level and manager with the current title and the given URL; any
        // exception is only printed.
        try {
            ((IxroLiaActivity) getActivity()).updateTopBar(level, webView.getTitle(), manager, url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLoadingVisible(boolean visible) {
        if (visible) {
            showLoading();
        } else {
            hideLoading();
        }
    }

    private void showLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showErrorMessage(int errorType) {
        int errorStringRes = 0;

        // Error types 1 to 3 map to message resources. Any other value leaves 0, so no toast is
        // shown.
        switch (errorType) {
            case 1:
                errorStringRes = R.string.message_permission_silence_install_denied;
                break;
            case 2:
                errorStringRes = R.string.message_permission_silence_install_restrict;
                break;
            case 3:
                errorStringRes = R.string.message_permission_silence_install_unsupported;
                break;
            default:
                break;
        }

        if (errorStringRes != 0) {
            showLongToast(getActivity().getResources().getString(errorStringRes));
        }
    }

    public int getLevelParam(){
        // Returns -1 when urlParams is null or has no level. A non-numeric level throws
        // NumberFormatException out of this method.
        int level = -1;
        if(urlParams!=null){
            String value = urlParams.get("level");
            if(value!=null){
                level = Integer.valueOf(value);
            }
        }
        return level;
    }

    @Override
    public void reloadPage() {
        // Set before loading starts, so the finish path sees it and hides the top bar.
        forcedReload = true;
        String url = webView.getUrl();
        // A normal page reloads with the cache bypassed; the error page is handed to the base
        // class's reload. A null URL is not equal to errorPageUrl, so it takes the first branch.
        if(!errorPageUrl.equals(url)) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.reload();
        } else {
            super.reloadPage();
        }
    }

    @Override
    protected boolean isHomePageUrl(String url) {
        // The error page never counts as home, even if AppConfig matches it, so it never sets or
        // clears the home timeout.
        return AppConfig.isHomePage(url) && !isErrorPageUrl(url);
    }

    @Override
    public boolean isPermissionNeeded() {
        return super.isPermissionNeeded() && !permissionRequested;
    }

    @Override
    public void requestPermission() {
        // setPackage keeps the broadcast inside this app, and the permissionRequested flag stops
        // the request from being sent again.
        Intent i = new Intent("com.daldato.dxhot.intent.PRELOAD");
        i.setPackage(getActivity().getPackageName());
        i.putExtra("load_now", true);
        getActivity().sendBroadcast(i);
        permissionRequested = true;

        if (AppConfig.DEBUG) {
            Log.d("DXHOT3", "need getPermission");
        }

    }

    @Override
    public void onPageStarted(String jsonData) {

        if (Log2.isEnabled()) {
            Log.d("DXHOT3", "webOnPageStarted jsonis :"+jsonData);
        }

        // Only the exact string "success" counts; null or any other value leaves the timeout
        // running.
        if(jsonData != null && jsonData.equals("success")) {
            pageLoaded = true;
            cancelHomeTimeout();
        }
    }
}
