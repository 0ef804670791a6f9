package com.daldato.webview.util;

import android.content.Context;

import com.daldato.base.url.UrlParams;

/**
 * Adds the app's common query (UrlParams.build) to a URL.
 */
public class UrlUtils {

    public static String buildUrl(Context context, String url) {
        String query = UrlParams.build(context);
        if (url == null || query == null || query.length() == 0) {
            return url;
        }
        char last = url.charAt(url.length() - 1);
        if (url.indexOf('?') == -1) {
            return url + "?" + query;
        }
        return (last == '?' || last == '&') ? url + query : url + "&" + query;
    }
}
