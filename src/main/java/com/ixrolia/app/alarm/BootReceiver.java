/*
 * Reacts to boot completion and to the app's notify and delayed-notify broadcasts by asking
 * DxNotificationManager to fetch config or to replay a held message. It then schedules a check
 * that ends the process if no fetch is pending. refCount is shared with
 * DxNotificationManager.startFetch, which increments it, and with ReleaseKillTask, which
 * decrements it.
 */
package com.ixrolia.app.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.daldato.webview.util.NetworkUtils;

public class BootReceiver extends BroadcastReceiver {
    // Number of pending config fetches; the process is killed once it is back to zero
    public static volatile int refCount = 0; 
    
    private Handler handler = new Handler();
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        
        String action = intent.getAction();
        // Fetches only when a network is up and at least INTERVAL has passed since the last
        // successful config.
        if ((Intent.ACTION_BOOT_COMPLETED.equals(action) 
                || "com.daldato.dxhot.intent.NOTIFY".equals(action)) 
                && NetworkUtils.isNetworkAvailable() 
                && DxNotificationManager.getInstance(context).shouldNotify()) {
                DxNotificationManager.getInstance(context).fetchConfig();    
        }
        
        if ("com.daldato.dxhome.intent.DELAYED_NOTIFY".equals(action)) {
            DxNotificationManager.getInstance(context).resendDelayedNotify();                    
        } 
        
        // Runs for every broadcast, even one that matched nothing above: after 2 s, KillCheckTask
        // kills the process if refCount is still 0.
        handler.postDelayed(new KillCheckTask(this), 2*1000);
    }
}
