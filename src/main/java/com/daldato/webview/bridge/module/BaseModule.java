/*
 * Common base for the JavaScript bridge modules. Each subclass supplies the name it is exposed
 * under and its own cleanup, and guards its page-callable methods with checkPermission, which
 * passes the host fragment and the method's name to PermissionChecker.
 */
package com.daldato.webview.bridge.module;

import android.os.Bundle;
import android.webkit.WebView;

import com.daldato.webui.WebUIFragment;
import com.daldato.webview.permission.PermissionChecker;

public abstract class BaseModule {
    public abstract String descriptor();

    public abstract void destory();

    /**
     * Returns whether the object was registered; the page reaches it under the name returned by
     * descriptor().
     */
    public boolean register(WebView webView) {
        if (webView != null) {
            webView.addJavascriptInterface(this, descriptor());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both state hooks do nothing by default; StorageModule overrides them.
     */
    public void onSaveInstanceState(Bundle outState) {

    }

    public void restoreState(Bundle savedInstanceState) {

    }

    public boolean checkPermission(WebUIFragment host, String funcName) {
        return PermissionChecker.check(host, funcName);
    }

}
