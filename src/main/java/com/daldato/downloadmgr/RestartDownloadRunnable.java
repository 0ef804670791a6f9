/*
 * Makes the entry the observer of its own download, then requeues the row. The mime type is resent
 * only when the entry has a type; type 0 keeps the stored one.
 */
package com.daldato.downloadmgr;

import com.daldato.downloadmgr.model.ApkInfoEntry;

class RestartDownloadRunnable implements Runnable {

    final DownloadRecords manager;
    final ApkInfoEntry entry;

    RestartDownloadRunnable(DownloadRecords manager, ApkInfoEntry entry) {
        this.manager = manager;
        this.entry = entry;
    }

    @Override
    public void run() {
        manager.observeDownload(entry, entry);
        manager.database.restart(entry.getDownloadId(), entry.referer,
                entry.type != 0 ? StartDownloadRunnable.mimeTypeOf(entry) : null);
    }
}
