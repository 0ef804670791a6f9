/*
 * Snapshot of a provider row for observers. It maps the provider status to the public code and
 * keeps the raw status for isSuccessful.
 */
package com.daldato.downloadmgr;

import com.daldato.downloadmgr.provider.DownloadStatus;

/**
 * A download's state as told to observers: status is the public one (1 pending, 2 running,
 * 4 paused, 8 successful, 16 failed).
 */
public class DownloadInfo {

    public int status;
    public long currentBytes;
    public long totalBytes;
    public long speed;
    public String extras;
    private int providerStatus;

    DownloadInfo(com.daldato.downloadmgr.provider.DownloadInfo row) {
        // isSuccessful checks this raw status, not the public code.
        providerStatus = row.status;
        status = toPublicStatus(row.status);
        currentBytes = row.currentBytes;
        totalBytes = row.totalBytes;
        speed = row.speed;
        extras = row.extra;
    }

    static int toPublicStatus(int status) {
        if (status == 190) {
            return 1;
        } else if (status == 193) {
            return 4;
        } else if (DownloadStatus.isStatusSuccess(status)) {
            return 8;
        } else if (DownloadStatus.isStatusError(status)) {
            return 16;
        }
        // Any status that is not 190 or 193 and is neither a success nor an error counts as
        // running (2).
        return 2;
    }

    public boolean isSuccessful() {
        return DownloadStatus.isStatusSuccess(providerStatus);
    }
}
