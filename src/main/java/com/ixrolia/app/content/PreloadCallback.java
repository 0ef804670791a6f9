/*
 * Reports whether a preload run has ended, successfully or with no retry left.
 */
package com.ixrolia.app.content;

public interface PreloadCallback {
    public void onPreloadResult(boolean done);
}
