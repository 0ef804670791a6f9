/*
 * Runnable that sends a new session id to the page in the host fragment's WebView. If the host's
 * skipNextSessionNotify flag is set, it clears the flag and sends nothing.
 */
package com.daldato.webui;

import com.daldato.webview.bridge.JsInvoker;

class SessionChangeTask implements Runnable {
    final String sessionId;
    final WebUIFragment host;

    SessionChangeTask(WebUIFragment webUIFragment, String sid) {
        host = webUIFragment;
        this.sessionId = sid;
    }

    @Override
    public void run() {
        if ((host.webView != null) && (host.webView.getUrl() != null)) {
            // the flag suppresses a single notification
            if (host.skipNextSessionNotify) {
                host.skipNextSessionNotify = false;
                return;
            }
            JsInvoker.fireSessionIdChanged(host.webView, sessionId);
        }
    }
}
