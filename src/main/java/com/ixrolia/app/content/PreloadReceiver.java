package com.ixrolia.app.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixrolia.app.alarm.BootReceiver;

/**
 * Receives com.daldato.dxhot.intent.PRELOAD (the 6-hourly alarm, network changes, and the web
 * page's permission request with load_now) and starts PreloadService.
 */
public class PreloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        // Counted like a pending config fetch; ServiceStopCallback lowers it when the preload ends.
        BootReceiver.refCount++;
        context.startService(new Intent(context, PreloadService.class));
    }
}
