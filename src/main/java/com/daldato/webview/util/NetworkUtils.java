/*
 * Reads the active network from the system connectivity service through the context
 * DownloadInitializer holds. isNetworkAvailable is true only for a connected active network.
 */
package com.daldato.webview.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.daldato.downloadmgr.DownloadInitializer;

/**
 * The one network check: is the active network connected.
 */
public class NetworkUtils {

    public static NetworkInfo getActiveNetworkInfo() {
        Context context = DownloadInitializer.getContext();
        // Before DownloadInitializer has a context there is no network information, so every check
        // reports no network.
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
