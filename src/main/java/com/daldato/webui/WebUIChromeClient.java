/*
 * Hands the web view's progress and title changes to the hosting WebUIFragment.
 */
package com.daldato.webui;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class WebUIChromeClient extends WebChromeClient {
    final WebUIFragment host;

    WebUIChromeClient(WebUIFragment host) {
        this.host = host;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        host.handleProgress(newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        host.onPageUpdate(view, title);
    }
}
