/*
 * A Runnable that BootReceiver posts two seconds after each broadcast; it ends the whole app
 * process when BootReceiver.refCount shows no config fetch in progress.
 */
package com.ixrolia.app.alarm;

import android.os.Process;

class KillCheckTask implements Runnable {
    final BootReceiver receiver;

    KillCheckTask(BootReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        // No fetch pending: end the process
        if (BootReceiver.refCount == 0) {
            Process.killProcess(Process.myPid());
        }
    }
}
