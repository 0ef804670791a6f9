/*
 * Receives download starts from the web view and submits each one to TaskRunner as a
 * DownloadRunnable, so the broadcast is sent from that task rather than inside the callback.
 */
package com.daldato.webui;

import android.webkit.DownloadListener;

import com.daldato.util.TaskRunner;

class WebUIDownloadListener implements DownloadListener {
    final WebUIFragment host;

    WebUIDownloadListener(WebUIFragment host) {
        this.host = host;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
            String mimetype,
            long contentLength) {
        TaskRunner.submit(new DownloadRunnable(this, url, userAgent, contentDisposition, mimetype,
                        contentLength));
    }
}
