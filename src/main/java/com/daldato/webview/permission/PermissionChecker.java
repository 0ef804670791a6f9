package com.daldato.webview.permission;

import android.net.Uri;
import android.webkit.WebView;

import com.daldato.downloadmgr.DownloadInitializer;
import com.daldato.downloadmgr.StorageUtil;
import com.daldato.webui.WebUIFragment;
import com.daldato.webview.util.Log2;
import com.ixrolia.app.config.AppConfig;

/**
 * Decides which pages may use the page bridge: the app's own pages (its bundled
 * file:///android_asset/ pages and the pages of the site AppConfig.HOME_PAGE_URL is on) pass,
 * any other page is refused.
 */
public class PermissionChecker {

    /**
     * Checks the page the host shows. A refused page makes the host ask for the permission data
     * once (isPermissionNeeded / requestPermission). For "silenceInstall" the host is told why it
     * is not granted: 1 page refused, 2 turned off in the settings, 3 device can't.
     */
    public static boolean check(WebUIFragment host, String funcName) {
        if (host == null) {
            return false;
        }
        WebView view = host.getWebView();
        String url = view == null ? null : view.getUrl();
        if (url != null && url.startsWith("javascript:")) {
            // a script the app ran is not a page: the page is the one being loaded
            url = host.getLoadingUrl();
        }
        boolean permitted = isUrlPermitted(url, funcName);
        if (!permitted) {
            Log2.debug("permission refused: " + funcName + " for " + url);
            if (host.isPermissionNeeded()) {
                host.requestPermission();
            }
        }
        // Reasons are checked in order, so a refused page reports 1 even when the setting is also
        // off.
        if ("silenceInstall".equals(funcName)) {
            int error = 0;
            if (!permitted) {
                error = 1;
            } else if (!StorageUtil.getPrefBoolean(DownloadInitializer.getContext(),
                    "boolean_silence_install", true)) {
                error = 2;
            } else if (!DownloadInitializer.canInstallSilently(false)) {
                error = 3;
            }
            if (error != 0) {
                host.showErrorMessage(error);
                // For "silenceInstall" a permitted page can still get false here.
                return false;
            }
        }
        return permitted;
    }

    public static boolean isUrlPermitted(String url, String funcName) {
        if (url == null) {
            return false;
        }
        // Any bundled page passes, whatever funcName is.
        if (url.startsWith("file:///android_asset/")) {
            return true;
        }
        if (AppConfig.HOME_PAGE_URL == null) {
            return false;
        }
        Uri page = Uri.parse(url);
        Uri home = Uri.parse(AppConfig.HOME_PAGE_URL);
        // Scheme and host match without regard to case and the port must be equal; path and query
        // are ignored. getPort gives -1 when absent, so an explicit ":443" does not match a URL
        // without a port.
        return home.getScheme() != null && home.getScheme().equalsIgnoreCase(page.getScheme())
                && home.getHost() != null && home.getHost().equalsIgnoreCase(page.getHost())
                && home.getPort() == page.getPort();
    }
}
