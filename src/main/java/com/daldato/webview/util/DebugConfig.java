package com.daldato.webview.util;

import android.util.Log;

/**
 * Debug switch of the web UI: on when the log tag is set loggable at debug level
 * (adb shell setprop log.tag.DXWebUI DEBUG).
 */
public class DebugConfig {
    public static final String TAG = "DXWebUI";

    /**
     * Read once at class load, so a changed property applies to a new process; not final, so code
     * can also set it.
     */
    public static boolean enabled = Log.isLoggable(TAG, Log.DEBUG);
}
