/*
 * Makes the entry the observer of its own download before requeuing the paused row, so changes
 * from the resumed transfer can reach it.
 */
package com.daldato.downloadmgr;

import com.daldato.downloadmgr.model.ApkInfoEntry;

class ResumeDownloadRunnable implements Runnable {

    final DownloadRecords manager;
    final ApkInfoEntry entry;

    ResumeDownloadRunnable(DownloadRecords manager, ApkInfoEntry entry) {
        this.manager = manager;
        this.entry = entry;
    }

    @Override
    public void run() {
        manager.observeDownload(entry, entry);
        manager.database.resume(entry.getDownloadId());
    }
}
