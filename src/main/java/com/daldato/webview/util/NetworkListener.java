package com.daldato.webview.util;

import android.net.NetworkInfo;

/**
 * Told by FragmentTracker of network and SD card changes.
 */
public interface NetworkListener {
    /**
     * networkInfo is null when the broadcast carried no such extra.
     */
    void onNetworkChanged(NetworkInfo networkInfo);

    /**
     * True only for a mount; unmount and removal both give false.
     */
    void onSdCardStateChanged(boolean mounted);
}
