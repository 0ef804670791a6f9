package com.daldato.downloadmgr;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Holds the application context for the download manager and tells whether apks can be
 * installed without the system installer.
 */
public class DownloadInitializer {

    private static ContextWrapper context;

    public static void init(Context ctx) {
        Context app = ctx.getApplicationContext();
        // Falls back to ctx itself when it has no application context.
        if (app == null) {
            app = ctx;
        }
        // Stored as a ContextWrapper either way, so getContext has one type.
        context = app instanceof ContextWrapper ? (ContextWrapper) app : new ContextWrapper(app);
        // Downloads left running when the process died are queued again.
        DownloadRecords.getInstance().rescanDownloads();
    }

    public static ContextWrapper getContext() {
        return context;
    }

    // An ordinary app cannot install packages silently, so the installer screen is always used.
    public static boolean canInstallSilently(boolean checkRoot) {
        // checkRoot does not change the result.
        return false;
    }
}
