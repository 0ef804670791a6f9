/*
 * Finds every row whose status is 400 or more and has the manager delete each one's files, one id
 * at a time.
 */
package com.daldato.downloadmgr;

/** Removes failed downloads with their files. */
class CleanupRunnable implements Runnable {

    final DownloadRecords manager;

    CleanupRunnable(DownloadRecords manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        long[] ids = manager.database.queryIds("status>=?", new String[] { "400" });
        for (int i = 0; i < ids.length; i++) {
            manager.deleteFiles(ids[i]);
        }
    }
}
