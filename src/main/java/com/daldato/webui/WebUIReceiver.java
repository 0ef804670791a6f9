package com.daldato.webui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered while the web UI is resumed: a changed wallpaper is state 2 (set).
 */
class WebUIReceiver extends BroadcastReceiver {
    /**
     * The fragment that registered this receiver and is told the wallpaper state.
     */
    final WebUIFragment host;

    WebUIReceiver(WebUIFragment host) {
        this.host = host;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action this receiver gets is ignored.
        if (Intent.ACTION_WALLPAPER_CHANGED.equals(intent.getAction())) {
            host.notifyWallpaperState(2);
        }
    }
}
