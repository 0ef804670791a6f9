/*
 * Runnable that reports a network change to the page in the host fragment's WebView, then updates
 * that WebView's cache mode and network-available flag. The constructor captures the fragment and
 * a NetworkInfo snapshot. run() reads the fragment's webView and networkEnabled fields when it
 * runs, not when the task is created.
 */
package com.daldato.webui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;

import com.daldato.webview.bridge.JsInvoker;
import com.daldato.webview.util.FragmentTracker;
import com.daldato.webview.util.NetworkUtils;

class NetworkStateTask implements Runnable {
    final NetworkInfo networkInfo;
    final WebUIFragment host;

    NetworkStateTask(WebUIFragment webUIFragment, NetworkInfo info) {
        host = webUIFragment;
        this.networkInfo = info;
    }

    @Override
    public void run() {
        if (host.webView != null) {
            if (host.webView.getUrl() != null && host.networkEnabled) {
                // 0 = none or unknown, 1 = 2G, 2 = 3G or faster, 3 = wifi
                int networkState = 0;
                // A null or disconnected NetworkInfo still notifies the page, with state 0.
                if (networkInfo != null && networkInfo.isConnected()) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        networkState = 3;
                    } else {
                        TelephonyManager tm = (TelephonyManager) (host.getHostContext()
                                .getSystemService(Context.TELEPHONY_SERVICE));
                        if (NetworkUtils.isNetworkAvailable()) {
                            // The cellular speed class comes from the telephony network type; it
                            // stays 0 when NetworkUtils reports no network.
                            networkState = FragmentTracker.getSpeedClass(tm.getNetworkType());
                        }
                    }
                }
                JsInvoker.fireNetworkChanged(host.webView, networkState);
            }
            // This runs even when the page is not notified (no URL yet, or networkEnabled false),
            // so cache mode and the network flag follow every change.
            host.webView.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
            host.webView.setNetworkAvailable(NetworkUtils.isNetworkAvailable());
        }
    }
}
