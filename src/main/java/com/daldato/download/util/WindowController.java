/*
 * Turns bridge calls into window actions on the host fragment. Most public methods encode their
 * action as a number plus an argument for onMain. onMain posts to the main thread and runs the
 * action against the host's activity and web view as they are at that moment. The remaining
 * methods forward to the host directly on the calling thread. release clears the host, so an
 * action posted before it but run after it does nothing.
 */
package com.daldato.download.util;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.daldato.util.TaskRunner;
import com.daldato.webui.WebUIFragment;

/**
 * Window actions of the page bridge; the web view and activity ones run on the main thread.
 */
public class WindowController {
    private WebUIFragment host;

    public WindowController(WebUIFragment host) {
        this.host = host;
    }

    /**
     * Action codes: 0 finish, 1 move in history by arg steps, 2 open menu, 3 close menu, 4 new
     * window showing url, 5 reload. Any other code shows the loading indicator when arg is 1 and
     * hides it when arg is 0.
     */
    private void onMain(final int action, final int arg, final String url) {
        TaskRunner.postToMain(new Runnable() {
            @Override
            public void run() {
                // The host is read here rather than when the action is posted, so a release in
                // between turns the action into a no-op.
                WebUIFragment h = host;
                Activity activity = h == null ? null : h.getActivity();
                WebView view = h == null ? null : h.getWebView();
                // Every action needs both the activity and the web view, so with either one
                // missing even the loading toggle is skipped.
                if (activity == null || view == null) {
                    return;
                }
                switch (action) {
                    case 0:
                        activity.finish();
                        break;
                    case 1:
                        view.goBackOrForward(arg);
                        break;
                    case 2:
                        activity.openOptionsMenu();
                        break;
                    case 3:
                        activity.closeOptionsMenu();
                        break;
                    case 4:
                        // a new window of the same screen, showing url
                        activity.startActivity(new Intent(activity, activity.getClass()).putExtra("url", url));
                        break;
                    case 5:
                        // the error page reloads the page that failed
                        if (h.isErrorPageUrl(view.getUrl()) && h.getCurrentUrl() != null) {
                            view.loadUrl(h.getCurrentUrl());
                        } else {
                            view.reload();
                        }
                        break;
                    default:
                        h.setLoadingVisible(arg == 1);
                        break;
                }
            }
        });
    }

    public void finishActivity() {
        onMain(0, 0, null);
    }

    public void backward() {
        // -1 is one step back; forward passes 1, and backOrForward passes any signed count.
        onMain(1, -1, null);
    }

    public void forward() {
        onMain(1, 1, null);
    }

    public void backOrForward(int steps) {
        onMain(1, steps, null);
    }

    public void openMenu() {
        onMain(2, 0, null);
    }

    public void closeMenu() {
        onMain(3, 0, null);
    }

    public void openNewWindow(String url) {
        onMain(4, 0, url);
    }

    public void reload() {
        onMain(5, 0, null);
    }

    public void showProgress(boolean show) {
        // Lands in the default branch as code 6.
        onMain(6, show ? 1 : 0, null);
    }

    public void registerNativeStateListener(String code) {
        // This and the forwarding methods below run on the caller's thread and only check that the
        // host has not been released.
        if (host != null) {
            host.registerNativeStateListener(code);
        }
    }

    public void unregisterNativeStateListener(String code) {
        if (host != null) {
            host.unregisterNativeStateListener(code);
        }
    }

    public void showToast(String msg) {
        if (host != null) {
            host.showLongToast(msg);
        }
    }

    public void showToast(String msg, int duration) {
        if (host != null) {
            host.showToast(msg, duration);
        }
    }

    // the page's token is the session id added to the page URL (getUrlWithSession)
    public void setPageToken(String token) {
        if (host != null) {
            host.setSessionId(token);
        }
    }

    public void onPageStarted(String data) {
        if (host != null) {
            host.onPageStarted(data);
        }
    }

    public void release() {
        host = null;
    }
}
