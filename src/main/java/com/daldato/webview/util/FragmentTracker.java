/*
 * Keeps a static list of listeners and one broadcast receiver, registered on the first listener's
 * context while the list is non-empty. Connectivity changes and SD card mount, unmount and removal
 * broadcasts are forwarded to each listener. getNetworkType, getNetworkSubtype and getSpeedClass
 * turn the active network into a coarse class.
 */
package com.daldato.webview.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

/**
 * Registry of the shown web UIs: while one is registered it listens for network and SD card
 * changes and hands them to every registered one. Also names the current network.
 */
public class FragmentTracker {
    private static final ArrayList<NetworkListener> listeners = new ArrayList<NetworkListener>();
    /**
     * Context the receiver is registered on; null while no listener is registered.
     */
    private static Context context;
    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                // Listeners are called on a copy, so one that registers or unregisters in its
                // callback does not break the loop, and no lock is held during the calls.
                for (NetworkListener l : snapshot()) {
                    l.onNetworkChanged(info);
                }
            } else {
                // Only the mount action counts as mounted; unmounted and removed both pass false.
                boolean mounted = Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction());
                for (NetworkListener l : snapshot()) {
                    l.onSdCardStateChanged(mounted);
                }
            }
        }
    };

    private static synchronized ArrayList<NetworkListener> snapshot() {
        return new ArrayList<NetworkListener>(listeners);
    }

    public static synchronized void register(NetworkListener listener) {
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        if (listeners.size() == 1) {
            // The listener must also be a WebUICallback, or this cast throws; the first listener's
            // context serves every later one.
            context = ((WebUICallback) listener).getHostContext();
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            IntentFilter sd = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            sd.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            sd.addAction(Intent.ACTION_MEDIA_REMOVED);
            // Media broadcasts carry a file: URI as data, so the filter needs this scheme to match
            // them.
            sd.addDataScheme("file");
            context.registerReceiver(receiver, sd);
        }
    }

    public static synchronized void unregister(NetworkListener listener) {
        // A listener that was never registered changes nothing; removing the last one unregisters
        // the receiver from both filters.
        if (listeners.remove(listener) && listeners.isEmpty() && context != null) {
            context.unregisterReceiver(receiver);
            context = null;
        }
    }

    /**
     * "wifi", "2g", "3g", "mobile" (another mobile type) or "none".
     */
    public static String getNetworkType() {
        // When connected with no known class (code 0), the result is "mobile".
        if (!NetworkUtils.isNetworkAvailable()) {
            return "none";
        }
        switch (getNetworkSubtype()) {
            case 3:
                return "wifi";
            case 2:
                return "3g";
            case 1:
                return "2g";
            default:
                return "mobile";
        }
    }

    /**
     * 0 = none or unknown, 1 = 2G, 2 = 3G or faster, 3 = wifi (the codes NetworkStateTask sends).
     */
    public static int getNetworkSubtype() {
        // Any network that is not connected counts as none, even when it is the active one.
        NetworkInfo info = NetworkUtils.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 3;
        }
        return getSpeedClass(info.getSubtype());
    }

    /**
     * A mobile network type (TelephonyManager.NETWORK_TYPE_*) as 1 = 2G, 2 = 3G or faster, else 0.
     */
    public static int getSpeedClass(int networkType) {
        // LTE is counted with 3G as class 2; types not listed, such as an unknown type, give 0.
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return 1;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 2;
            default:
                return 0;
        }
    }
}
