/*
 * Owns one instance of each of the seven JavaScript bridge modules for a WebUIFragment and takes
 * them through their lifetime. They are all built with the host, exposed to a WebView by attach(),
 * saved and restored through the storage module, and released by destroy(). Callers are given only
 * the info module, typed as SessionInfoProvider, and the window module.
 */
package com.daldato.webview.bridge;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.daldato.webui.WebUIFragment;
import com.daldato.webview.api.SessionInfoProvider;
import com.daldato.webview.bridge.module.DownloadModule;
import com.daldato.webview.bridge.module.InfoModule;
import com.daldato.webview.bridge.module.MiscModule;
import com.daldato.webview.bridge.module.PackageModule;
import com.daldato.webview.bridge.module.StatModule;
import com.daldato.webview.bridge.module.StorageModule;
import com.daldato.webview.bridge.module.WindowModule;

public class JsBridgeManager {
    private DownloadModule downloadModule;
    private InfoModule infoModule;
    private MiscModule miscModule;
    private PackageModule packageModule;
    private WindowModule windowModule;
    private StorageModule storageModule;
    private StatModule statModule;
    private WebUIFragment host;

    /**
     * The fields are first set to null and then filled in, so after the constructor every module
     * is non-null and all of them share the same host.
     */
    public JsBridgeManager(WebUIFragment host) {
        downloadModule = null;
        infoModule = null;
        miscModule = null;
        packageModule = null;
        windowModule = null;
        storageModule = null;
        statModule = null;

        this.host = host;

        downloadModule = new DownloadModule(host);
        infoModule = new InfoModule(host);
        miscModule = new MiscModule(host);
        packageModule = new PackageModule(host);
        windowModule = new WindowModule(host);
        storageModule = new StorageModule(host);
        statModule = new StatModule(host);
    }

    /**
     * Each module adds itself to the WebView as a JavaScript interface under its descriptor()
     * name. A null WebView registers nothing, and only the first log line appears.
     */
    public void attach(WebView webView) {
        Log.d("attach", "ready to attach");
        if (webView != null) {
            downloadModule.register(webView);
            infoModule.register(webView);
            miscModule.register(webView);
            packageModule.register(webView);
            windowModule.register(webView);
            storageModule.register(webView);
            statModule.register(webView);
            Log.d("attach", "attach successed");
        }
    }

    public SessionInfoProvider getInfoModule() {
        return infoModule;
    }

    public WindowModule getWindowModule() {
        return windowModule;
    }

    /**
     * Only the storage module's state goes into the Bundle; restoreState hands the same Bundle
     * back to that module alone.
     */
    public void saveState(Bundle outState) {
        storageModule.onSaveInstanceState(outState);
    }

    public void restoreState(Bundle inState) {
        storageModule.restoreState(inState);
    }

    public void destroy() {
        downloadModule.destory();
        infoModule.destory();
        packageModule.destory();
        windowModule.destory();
        miscModule.destory();
        storageModule.destory();
        statModule.destory();
    }
}
