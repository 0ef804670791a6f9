package com.daldato.webview.content;

import android.webkit.WebView;

/**
 * Loads the page bundled with the app for a content type: assets/&lt;type&gt;.html.
 */
public class ContentLoader {

    public static void load(WebView webView, String type) {
        // type goes into the path as it is: "about" loads assets/about.html, and a value with "/"
        // reaches a subfolder.
        webView.loadUrl("file:///android_asset/" + type + ".html");
    }
}
