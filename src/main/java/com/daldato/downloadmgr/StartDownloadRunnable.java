package com.daldato.downloadmgr;

import android.net.Uri;

import com.daldato.downloadmgr.model.ApkInfoEntry;
import com.daldato.downloadmgr.provider.DownloadHelpers;

import java.io.File;

/**
 * Adds a row for the entry's URL, saving to the file resolveFile names, observes it, then has
 * the service fetch it.
 */
class StartDownloadRunnable implements Runnable {

    final DownloadRecords manager;
    final ApkInfoEntry entry;
    final String uri;

    StartDownloadRunnable(DownloadRecords manager, ApkInfoEntry entry, String uri) {
        this.manager = manager;
        this.entry = entry;
        this.uri = uri;
    }

    // Type 2 is an apk, 4 an image; otherwise the URL's extension tells.
    static String mimeTypeOf(ApkInfoEntry entry) {
        if (entry.type == 2) {
            return "application/vnd.android.package-archive";
        } else if (entry.type == 4) {
            return "image/*";
        }
        return DownloadHelpers.guessMimeType(entry.url);
    }

    @Override
    public void run() {
        File file = manager.resolveFile(entry);
        if (file == null) {
            return;
        }
        entry.filePath = file.getPath();
        DownloadRequest request = new DownloadRequest(Uri.parse(uri)).setDestination(file)
                .setTitle(entry.title).setDescription(entry.description)
                .setReferer(entry.referer).setNotificationExtras(entry.extra)
                .setMimeType(mimeTypeOf(entry));
        entry.setId(manager.database.enqueue(request));
        manager.observeDownload(entry, entry);
        manager.database.startService();
    }
}
