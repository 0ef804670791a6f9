/*
 * Reports a web view download to the app. It shows the download URL in the host fragment's top
 * bar, then sends a broadcast restricted to this app's own package, with the URL as data and a
 * permission check result attached.
 */
package com.ixrolia.app.view;

import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

import com.daldato.webview.permission.PermissionChecker;
import com.daldato.webview.util.Log2;

class DownloadStartListener implements DownloadListener {
    /**
     * Host fragment; it supplies the activity used for the broadcast and the top bar update.
     */
    final WebViewFragment fragment;

    DownloadStartListener(WebViewFragment fragment){
        this.fragment = fragment;
    }
    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype, long contentLength) {
        Log2.debug("onDownloadStart url is :" + url + "\n userAgent is :"
                + userAgent + " contentDisposition is :" + contentDisposition
                + " mimetype is :" + mimetype + " contentLength is :"
                + contentLength);
        // The top bar is updated before the broadcast, so the URL is shown even if the broadcast
        // step throws.
        this.fragment.updateTopBarUrl(url);
        try {
            // setPackage limits delivery to this app's own receivers. PermissionChecker.check's
            // result for "silenceInstall" goes in the has_permission extra. Any exception here,
            // including a null activity, is printed and the download is not reported.
            this.fragment.getActivity().sendBroadcast(
                    new Intent("android.intent.action.dianxin.DOWNLOAD")
                            .setData(Uri.parse(url))
                            .setPackage(this.fragment.getActivity().getPackageName())
                            .putExtra("has_permission",
                                    PermissionChecker.check(this.fragment, "silenceInstall")));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
