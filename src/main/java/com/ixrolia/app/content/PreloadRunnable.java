/*
 * Deferred task that starts the next preload attempt with the same URL, callback and RetryCounter,
 * so the attempt count carries over between retries.
 */
package com.ixrolia.app.content;

class PreloadRunnable implements Runnable {
    final PreloadManager manager;
    final String url;
    final PreloadCallback callback;
    final RetryCounter retryState;

    PreloadRunnable(PreloadManager manager, String url, PreloadCallback callback, RetryCounter retryState) {
        this.manager = manager;
        this.url = url;
        this.callback = callback;
        this.retryState = retryState;
    }

    @Override
    public void run() {
        manager.startPreloadAttempt(url, callback, retryState);
    }
}
