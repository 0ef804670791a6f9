/*
 * Names its daemon threads download-task-1, download-task-2 and so on, using an atomic counter so
 * concurrent creations never share a number.
 */
package com.daldato.downloadmgr;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

class TaskThreadFactory implements ThreadFactory {

    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "download-task-" + count.incrementAndGet());
        t.setDaemon(true);
        return t;
    }
}
