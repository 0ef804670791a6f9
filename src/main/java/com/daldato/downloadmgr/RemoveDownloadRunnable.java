/*
 * Has the manager stop observing the entry and then delete the files of the entry's download id,
 * in that order.
 */
package com.daldato.downloadmgr;

import com.daldato.downloadmgr.model.ApkInfoEntry;

class RemoveDownloadRunnable implements Runnable {

    final DownloadRecords manager;
    final ApkInfoEntry entry;

    RemoveDownloadRunnable(DownloadRecords manager, ApkInfoEntry entry) {
        this.manager = manager;
        this.entry = entry;
    }

    @Override
    public void run() {
        manager.stopObserving(entry);
        manager.deleteFiles(entry.getDownloadId());
    }
}
