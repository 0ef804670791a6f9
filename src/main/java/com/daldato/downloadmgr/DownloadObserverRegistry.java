/*
 * One process-wide list of observers, each held at most once. notifyChanged hands the same
 * collection of changed rows to every observer.
 */
package com.daldato.downloadmgr;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Observers of every download row (the page bridges); the download service hands them the rows
 * that changed.
 */
public class DownloadObserverRegistry {

    private static final DownloadObserverRegistry instance = new DownloadObserverRegistry();
    private final ArrayList observers = new ArrayList();

    public static DownloadObserverRegistry getInstance() {
        return instance;
    }

    public void register(DownloadObserver observer) {
        synchronized (observers) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public void unregister(DownloadObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    public void notifyChanged(Collection items) {
        Object[] list;
        synchronized (observers) {
            // The list is copied under the lock and the callbacks run outside it. An observer can
            // therefore register or unregister during its callback without blocking or disturbing
            // the loop.
            list = observers.toArray();
        }
        for (int i = 0; i < list.length; i++) {
            ((DownloadObserver) list[i]).onDownloadsChanged(items);
        }
    }
}
