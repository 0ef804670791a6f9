package com.daldato.core.webui;

/**
 * Events of one PageLoader load, delivered on the main thread.
 */
public interface PageLoadListener {
    /**
     * progress is a percentage from 0 to 100, sent only when the page length is known.
     */
    public void onProgress(String url, int progress);

    public void onFinished(String url);

    public void onTimeout(String url);

    public void onError(String url);
}
