package com.daldato.d.g;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stand-in for the update library's network helper: a() answers whether a network is up.
 */
public class ab {
    private static Context context;

    public static void a(Context c) {
        context = c;
    }

    public static boolean a() {
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
