package com.daldato.downloadmgr;

import java.util.Collection;

/**
 * Told about downloads: per observed id (onChanged/onCompleted, from DownloadDatabase) or all
 * changed rows at once (onDownloadsChanged, from DownloadObserverRegistry). Each observer takes
 * the calls it needs.
 */
public interface DownloadObserver {

    /**
     * Also called for paused downloads, not only finished ones.
     */
    default void onCompleted(DownloadInfo info, Object data) {
    }

    default void onChanged(DownloadInfo info, Object data) {
    }

    /**
     * items holds provider DownloadInfo rows, not the public DownloadInfo.
     */
    default void onDownloadsChanged(Collection items) {
    }
}
