/*
 * Runnable that loads one URL or javascript: string into a WebView when run, and does nothing if
 * the view or the URL is null.
 */
package com.daldato.webview.bridge;

import android.webkit.WebView;

import com.daldato.webview.util.Log2;

final class LoadUrlTask implements Runnable {
    final String url;
    final WebView view;

    LoadUrlTask(WebView webView, String url) {
        this.view = webView;
        this.url = url;
    }

    @Override
    public void run() {
        if ((view != null) && (url != null)) {
            // Any Exception from loadUrl is logged with its message and swallowed instead of
            // propagating out of run().
            try {
                view.loadUrl(url);
                return;
            } catch (Exception exception) {
                Log2.log("loadUrl failed:" + exception.getMessage());
            }
        }
    }
}
