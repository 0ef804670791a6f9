/*
 * Passes page start, finish and load errors to the hosting WebUIFragment, and lets it decide which
 * URLs to handle itself.
 */
package com.daldato.webui;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class WebUIViewClient extends WebViewClient {
    final WebUIFragment host;

    WebUIViewClient(WebUIFragment host) {
        this.host = host;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        host.handlePageStart(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        host.handlePageFinished(url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        host.showErrorPage(errorCode);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // True means the host handled the URL and the web view does not load it itself.
        return host.handleSpecialUrl(view, url);
    }
}
