package com.daldato.webui;

import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.daldato.webview.bridge.JsInvoker;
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
                if (networkInfo != null && networkInfo.isConnected()) {
                    if (networkInfo.getType() == 1) {
                        networkState = 3;
                    } else {
                        TelephonyManager tm = (TelephonyManager) (host.getHostContext()
                                .getSystemService("phone"));
                        if (NetworkUtils.isNetworkAvailable()) {
                            int networkType = tm.getNetworkType();
                            switch (networkType) {
                                case 3:
                                case 5:
                                case 6:
                                case 8:
                                case 9:
                                case 10:
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                    networkState = 2;
                                    break;
                                case 1:
                                case 2:
                                case 4:
                                case 7:
                                    networkState = 1;
                                    break;
                            }
                        }
                    }
                }
                JsInvoker.fireNetworkChanged(host.webView, networkState);
            }
            host.webView.getSettings().setCacheMode(0);
            host.webView.setNetworkAvailable(NetworkUtils.isNetworkAvailable());
        }
    }
}
