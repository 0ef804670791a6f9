/*
 * Window and navigation controls exposed to page scripts, each forwarded to a WindowController
 * built for the host fragment. Forwarding methods first call checkPermission under their own name
 * and do nothing when refused. onPageStarted and destory() forward without a check. A refused
 * registNativeStateListener is passed to the host instead of being dropped.
 */
package com.daldato.webview.bridge.module;

import com.daldato.webui.WebUIFragment;
import com.daldato.download.util.WindowController;

public class WindowModule extends BaseModule {
    private WindowController windowController;
    private WebUIFragment host;

    public WindowModule(WebUIFragment host) {
        windowController = new WindowController(host);
        this.host = host;
    }

    @Override
    public String descriptor() {
        return "dianxin_windowctrl";
    }

    public void finishActivity() {
        if (!checkPermission(host, "finishActivity")) {
            return;
        } else {
            windowController.finishActivity();
            return;
        }
    }

    public void backward() {
        if (!checkPermission(host, "backward")) {
            return;
        } else {
            windowController.backward();
            return;
        }
    }

    public void forward() {
        if (!checkPermission(host, "forward")) {
            return;
        } else {
            windowController.forward();
            return;
        }
    }

    public void openMenu() {
        if (!checkPermission(host, "openMenu")) {
            return;
        } else {
            windowController.openMenu();
            return;
        }
    }

    public void closeMenu() {
        if (!checkPermission(host, "closeMenu")) {
            return;
        } else {
            windowController.closeMenu();
            return;
        }
    }

    /**
     * targetUrl is passed on to WindowController unchanged.
     */
    public void openNewWindow(String targetUrl) {
        if (!checkPermission(host, "openNewWindow")) {
            return;
        } else {
            windowController.openNewWindow(targetUrl);
            return;
        }
    }

    public void reload() {
        if (!checkPermission(host, "reload")) {
            return;
        } else {
            windowController.reload();
            return;
        }
    }

    /**
     * On refusal the callback goes to host.saveFailedRegist. This is the only method here that
     * does more than return when refused; unRegistNativeStateListener just returns.
     */
    public void registNativeStateListener(String callback) {
        if (!checkPermission(host, "registNativeStateListener")) {
            host.saveFailedRegist(callback);
            return;
        } else {
            windowController.registerNativeStateListener(callback);
            return;
        }
    }

    public void unRegistNativeStateListener(String callback) {
        if (!checkPermission(host, "unRegistNativeStateListener")) {
            return;
        } else {
            windowController.unregisterNativeStateListener(callback);
            return;
        }
    }

    @Override
    public void destory() {
        windowController.release();
    }

    /**
     * The direction value goes unchanged to WindowController.backOrForward; backward and forward
     * are separate calls with their own permission names.
     */
    public void backOrForward(int direction) {
        if (!checkPermission(host, "backOrForward")) {
            return;
        } else {
            windowController.backOrForward(direction);
            return;
        }
    }

    public void showProgress(boolean isShow) {
        if (!checkPermission(host, "showProgress")) {
            return;
        } else {
            windowController.showProgress(isShow);
            return;
        }
    }

    /**
     * Both showToast overloads share the showToast permission; the one-argument form leaves the
     * duration to WindowController.
     */
    public void showToast(String msg) {
        if (!checkPermission(host, "showToast")) {
            return;
        } else {
            windowController.showToast(msg);
            return;
        }
    }

    public void setPageToken(String token) {
        if (!checkPermission(host, "setPageToken")) {
            return;
        } else {
            windowController.setPageToken(token);
            return;
        }
    }

    public void showToast(String message, int duration) {
        if (!checkPermission(host, "showToast")) {
            return;
        } else {
            windowController.showToast(message, duration);
            return;
        }
    }

    /**
     * No permission check here, unlike the other forwarding methods apart from destory().
     */
    public void onPageStarted(String url) {
        windowController.onPageStarted(url);
    }
}
