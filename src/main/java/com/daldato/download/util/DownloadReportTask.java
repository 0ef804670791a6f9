/*
 * Carries one batch of changed downloads to the place where it runs, builds the page's progress
 * report from them and hands that report to the host.
 */
package com.daldato.download.util;

import java.util.Collection;

/**
 * DownloadReportTask: 构建并上报下载的信息
 */
class DownloadReportTask
        implements Runnable {
    final DownloadBridge owner;
    final Collection items;

    DownloadReportTask(DownloadBridge owner, Collection items) {
        this.owner = owner;
        this.items = items;
    }

    @Override
    public void run() {
        // The bridge may have been detached since the post, so the host is checked again here.
        if (owner.host != null && owner.host.getHostContext() != null && items != null) {
            String report = owner.buildDownloadReport(items);
            if (report != null) {
                owner.host.onDownloadProgress(report);
            }
        }
    }

}
