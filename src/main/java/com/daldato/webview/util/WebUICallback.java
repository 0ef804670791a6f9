package com.daldato.webview.util;

import android.content.Context;
import android.webkit.WebView;

/**
 * The calls the page bridge makes on the web UI that hosts it.
 */
public interface WebUICallback {
    Context getHostContext();

    Context getContext();

    WebView getWebView();

    String getReferer();

    void handleMessage(String msg);

    void onDownloadProgress(String report);

    void notifyWallpaperState(int state);

    void showErrorMessage(int errorType);

    boolean isPermissionNeeded();

    void requestPermission();

    void onPageStarted(String data);

    void onSessionIdChanged(String sessionId);
}
