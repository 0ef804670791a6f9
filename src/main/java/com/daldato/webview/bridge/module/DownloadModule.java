/*
 * Download controls exposed to page scripts. Every public method except destory() first calls
 * checkPermission with its own name. On refusal it returns a fixed fallback or, for void methods,
 * just returns. Otherwise it hands the call to a DownloadBridge built for the same host fragment.
 */
package com.daldato.webview.bridge.module;

import com.daldato.webui.WebUIFragment;
import com.daldato.download.util.DownloadBridge;

public class DownloadModule extends BaseModule {
    private final String moduleName = "dianxin_download";
    private DownloadBridge downloadBridge;
    private WebUIFragment host;

    public DownloadModule(WebUIFragment host) {
        downloadBridge = new DownloadBridge(host);
        this.host = host;
    }

    @Override
    public String descriptor() {
        return "dianxin_download";
    }

    @Override
    public void destory() {
        downloadBridge.detach();
    }

    /**
     * A refused request is dropped, and the void return gives the page no sign of it.
     */
    public void startDownload(String request) {
        if (!checkPermission(host, "startDownload")) {
            return;
        } else {
            downloadBridge.startDownload(request);
            return;
        }
    }

    /**
     * pauseDownload and cancelDownload return false on refusal; otherwise they return the bridge's
     * result.
     */
    public boolean pauseDownload(String url) {
        if (!checkPermission(host, "pauseDownload"))
            return false;
        return downloadBridge.pauseDownload(url);
    }

    public boolean cancelDownload(String url) {
        if (!checkPermission(host, "cancelDownload"))
            return false;
        return downloadBridge.cancelDownload(url);
    }

    /**
     * Returns -1 when permission is refused; any other value comes from the bridge.
     */
    public int getDownloadStatus(String url) {
        if (!checkPermission(host, "getDownloadStatus"))
            return -1;
        return downloadBridge.getDownloadStatus(url);
    }

    /**
     * Refusal gives an empty string rather than null, and getDownloadedPath does the same.
     */
    public String getDownloadedImageURLs() {
        if (!checkPermission(host, "getDownloadedImageURLs"))
            return "";
        return downloadBridge.getCompletedUrls();
    }

    public String getDownloadedPath(String url) {
        if (!checkPermission(host, "getDownloadedPath"))
            return "";
        return downloadBridge.getDownloadPath(url);
    }

    /**
     * The download URL and page URL go to the bridge as a pair; unregisterDownloadNotifyPage
     * passes the same pair to removeSubscription.
     */
    public void registerDownloadNotifyPage(String downloadUrl, String pageUrl) {
        if (!checkPermission(host, "registerDownloadNotifyPage")) {
            return;
        } else {
            downloadBridge.addSubscription(downloadUrl, pageUrl);
            return;
        }
    }

    public void unregisterDownloadNotifyPage(String downloadUrl, String pageUrl) {
        if (!checkPermission(host, "unregisterDownloadNotifyPage")) {
            return;
        } else {
            downloadBridge.removeSubscription(downloadUrl, pageUrl);
            return;
        }
    }

    /**
     * The three bulk operations call the bridge with no arguments, each behind its own permission
     * name.
     */
    public void pauseAllDownloads() {
        if (!checkPermission(host, "pauseAllDownloads")) {
            return;
        } else {
            downloadBridge.pauseAll();
            return;
        }
    }

    public void resumeAllDownloads() {
        if (!checkPermission(host, "resumeAllDownloads")) {
            return;
        } else {
            downloadBridge.resumeAll();
            return;
        }
    }

    public void cancelAllDownloads() {
        if (!checkPermission(host, "cancelAllDownloads")) {
            return;
        } else {
            downloadBridge.cancelAll();
            return;
        }
    }
}
