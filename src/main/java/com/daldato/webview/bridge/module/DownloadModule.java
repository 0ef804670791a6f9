package com.daldato.webview.bridge.module;

import com.daldato.webui.WebUIFragment;
import com.daldato.download.util.DownloadBridge;

public class DownloadModule extends BaseModule {
    private final String moduleName = "dianxin_download";
    private DownloadBridge downloadManager;
    private WebUIFragment host;

    public DownloadModule(WebUIFragment host) {
        downloadManager = new DownloadBridge(host);
        this.host = host;
    }

    @Override
    public String descriptor() {
        return "dianxin_download";
    }

    @Override
    public void destory() {
        downloadManager.detach();
    }

    public void startDownload(String destination) {
        if (!checkPermission(host, "startDownload")) {
            return;
        } else {
            downloadManager.startDownload(destination);
            return;
        }
    }

    public boolean pauseDownload(String destination) {
        if (!checkPermission(host, "pauseDownload"))
            return false;
        return downloadManager.pauseDownload(destination);
    }

    public boolean cancelDownload(String destination) {
        if (!checkPermission(host, "cancelDownload"))
            return false;
        return downloadManager.cancelDownload(destination);
    }

    public int getDownloadStatus(String destination) {
        if (!checkPermission(host, "getDownloadStatus"))
            return -1;
        return downloadManager.getDownloadStatus(destination);
    }

    public String getDownloadedImageURLs() {
        if (!checkPermission(host, "getDownloadedImageURLs"))
            return "";
        return downloadManager.getCompletedUrls();
    }

    public String getDownloadedPath(String curguid) {
        if (!checkPermission(host, "getDownloadedPath"))
            return "";
        return downloadManager.getDownloadPath(curguid);
    }

    public void registerDownloadNotifyPage(String curguid, String subscription) {
        if (!checkPermission(host, "registerDownloadNotifyPage")) {
            return;
        } else {
            downloadManager.addSubscription(curguid, subscription);
            return;
        }
    }

    public void unregisterDownloadNotifyPage(String curguid, String subscription) {
        if (!checkPermission(host, "unregisterDownloadNotifyPage")) {
            return;
        } else {
            downloadManager.removeSubscription(curguid, subscription);
            return;
        }
    }

    public void pauseAllDownloads() {
        if (!checkPermission(host, "pauseAllDownloads")) {
            return;
        } else {
            downloadManager.pauseAll();
            return;
        }
    }

    public void resumeAllDownloads() {
        if (!checkPermission(host, "resumeAllDownloads")) {
            return;
        } else {
            downloadManager.resumeAll();
            return;
        }
    }

    public void cancelAllDownloads() {
        if (!checkPermission(host, "cancelAllDownloads")) {
            return;
        } else {
            downloadManager.cancelAll();
            return;
        }
    }
}
