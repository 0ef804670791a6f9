/*
 * Cancels a download from the progress screen: calls d() on updateManager, removes notifications 1
 * and 2, clears UpdateChecker.downloading so checks and notifications are no longer blocked, then
 * closes the activity.
 */
package com.ixrolia.app.update;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

class CancelProgressClickListener implements View.OnClickListener {
    final DownloadProgressActivity owner;

    CancelProgressClickListener(DownloadProgressActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.updateManager.d();
        NotificationManager nm = (NotificationManager) owner.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(2);
        nm.cancel(1);
        UpdateChecker.downloading = false;
        owner.finish();
    }

}
