/*
 * Turns a web view download request into a broadcast. The listener passes the request details to
 * this task, and run logs them and then sends an intent that carries the URL and a permission
 * flag. Any failure while building or sending the broadcast is caught and printed, so the task
 * never rethrows.
 */
package com.daldato.webui;

import android.content.Intent;
import android.net.Uri;

import com.daldato.webview.permission.PermissionChecker;
import com.daldato.webview.util.Log2;

class DownloadRunnable implements Runnable {

    /**
     * Only owner.host is used: its activity sends the broadcast, and it is the subject of the
     * permission check.
     */
    final WebUIDownloadListener owner;
    final String url;
    final String userAgent;
    final String contentDisposition;
    final String mimeType;
    final long contentLength;

    DownloadRunnable(WebUIDownloadListener owner, String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        this.owner = owner;
        this.url = url;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.mimeType = mimeType;
        this.contentLength = contentLength;
    }

    @Override
    public void run() {
        Log2.debug("onDownloadStart url is :" + url + "\n userAgent is :"
                + userAgent
                + " contentDisposition is :"
                + contentDisposition
                + " mimetype is :"
                + mimeType
                + " contentLength is :"
                + contentLength);

        try {
            // setPackage keeps delivery inside the host activity's own package. The has_permission
            // extra carries the result of the silenceInstall check for the receiving component to
            // read.
            Intent intent = new Intent("android.intent.action.dianxin.DOWNLOAD")
                    .setData(Uri.parse(url))
                    .setPackage(owner.host.getActivity().getPackageName())
                    .putExtra("has_permission", PermissionChecker.check(owner.host, "silenceInstall"));
            owner.host.getActivity().sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
