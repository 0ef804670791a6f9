package com.daldato.webview.util;

import android.util.Log;

/**
 * Logging of the web UI; debug, info and log output only while DebugConfig.enabled is set.
 */
public class Log2 {

    public static boolean isEnabled() {
        return DebugConfig.enabled;
    }

    public static void debug(String msg) {
        if (DebugConfig.enabled) {
            // valueOf lets a null message log as "null" rather than throw.
            Log.d(DebugConfig.TAG, String.valueOf(msg));
        }
    }

    public static void info(String msg) {
        if (DebugConfig.enabled) {
            Log.i(DebugConfig.TAG, String.valueOf(msg));
        }
    }

    public static void log(String msg) {
        if (DebugConfig.enabled) {
            Log.v(DebugConfig.TAG, String.valueOf(msg));
        }
    }

    public static void error(String msg) {
        // Errors are logged even while debugging is off.
        Log.e(DebugConfig.TAG, String.valueOf(msg));
    }
}
