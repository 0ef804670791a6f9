package com.daldato.downloadmgr.install;

import com.daldato.downloadmgr.DownloadRecords;
import com.daldato.downloadmgr.model.ApkInfoEntry;

public class InstallActions {

    // Silent install needs system rights an ordinary app lacks: the installer screen is shown.
    public static void installSilently(ApkInfoEntry entry) {
        // Goes through DownloadRecords.installApk, the same path as any install.
        DownloadRecords.getInstance().installApk(entry);
    }
}
