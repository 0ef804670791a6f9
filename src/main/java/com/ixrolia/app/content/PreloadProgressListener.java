/*
 * Turns the page-load events of one PageLoader into a preload outcome for the manager. Reaching
 * 100% progress or the finished event does the following once: stops the loader, clears the
 * manager's preloading flag, stores success and the current time, and reports true. A timeout or
 * error clears the flag, asks the manager to retry, and reports true only when no retry was
 * scheduled.
 */
package com.ixrolia.app.content;

import android.util.Log;

import com.daldato.core.webui.PageLoadListener;
import com.daldato.core.webui.PageLoader;
import com.ixrolia.app.config.AppConfig;

class PreloadProgressListener implements PageLoadListener {

    final PreloadManager manager;
    final PageLoader loader;
    final PreloadCallback callback;
    final RetryCounter retryState;
    /**
     * Makes finishPreload run once, so progress 100 followed by onFinished reports success a
     * single time.
     */
    private boolean finished;

    PreloadProgressListener(PreloadManager manager, PageLoader loader, PreloadCallback callback, RetryCounter retryState) {
        this.manager = manager;
        this.loader = loader;
        this.callback = callback;
        this.retryState = retryState;
        finished = false;
    }

    private void finishPreload() {
        if (!finished) {
            finished = true;
            loader.stop();
            manager.preloading = false;
            manager.savePreloadResult(true);
            manager.recordPreloadTime(System.currentTimeMillis());
            if (callback != null) {
                callback.onPreloadResult(true);
            }
        }
    }

    @Override
    public void onProgress(String url, int progress) {
        if (AppConfig.DEBUG) {
            Log.i("DXHOT3", "Preload Progress: " + progress);
        }
        // Progress of 100 or more counts as done, even before onFinished arrives.
        if (progress >= 100) {
            finishPreload();
        }
    }

    @Override
    public void onFinished(String url) {
        if (AppConfig.DEBUG) {
            Log.i("DXHOT3", "Preload Finished" + Thread.currentThread());
        }
        finishPreload();
    }

    @Override
    public void onTimeout(String url) {
        if (AppConfig.DEBUG) {
            Log.i("DXHOT3", "Preload Timeout");
        }
        manager.preloading = false;
        boolean retried = manager.retryPreload(url, callback, retryState);
        if (callback != null) {
            // Passes false while a retry is pending, so the callback can wait for a later result.
            // A failure is never written to preferences.
            callback.onPreloadResult(!retried);
        }
    }

    @Override
    public void onError(String url) {
        if (AppConfig.DEBUG) {
            Log.i("DXHOT3", "Preload Error");
        }
        manager.preloading = false;
        boolean retried = manager.retryPreload(url, callback, retryState);
        if (callback != null) {
            callback.onPreloadResult(!retried);
        }
    }
}
