/*
 * Gives every thread the same name, download-start, and makes it a daemon so it does not keep the
 * JVM alive.
 */
package com.daldato.downloadmgr;

import java.util.concurrent.ThreadFactory;

class SingleThreadFactory implements ThreadFactory {

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "download-start");
        t.setDaemon(true);
        return t;
    }
}
