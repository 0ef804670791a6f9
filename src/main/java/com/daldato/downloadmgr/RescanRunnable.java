/*
 * Turns every running row (192) back into a queued one (190), since no transfer survives the
 * process. It then starts the service only if at least one queued row exists.
 */
package com.daldato.downloadmgr;

import android.content.ContentValues;

import com.daldato.downloadmgr.provider.DownloadUris;

/** Queues again the downloads that were running when the process ended. */
class RescanRunnable implements Runnable {

    final DownloadRecords manager;

    RescanRunnable(DownloadRecords manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        ContentValues v = new ContentValues();
        v.put("status", 190);
        DownloadInitializer.getContext().getContentResolver().update(DownloadUris.CONTENT_URI, v,
                "status=?", new String[] { "192" });
        if (manager.database.queryIds("status=?", new String[] { "190" }).length > 0) {
            manager.database.startService();
        }
    }
}
