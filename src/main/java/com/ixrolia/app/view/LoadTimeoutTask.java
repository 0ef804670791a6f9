/*
 * Delayed task for the home page load timeout; it shows the 408 error page unless the page has
 * already reported success.
 */
package com.ixrolia.app.view;

import java.net.HttpURLConnection;

class LoadTimeoutTask implements Runnable{
    /**
     * Set by WebViewFragment.startHomeTimeout right after construction.
     */
    WebViewFragment fragment;

    @Override
    public void run() {
        if (!fragment.pageLoaded) {
            // 408: request timeout
            fragment.showErrorPage(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
        }
    }
}
