/*
 * Posted by ConfigFetchTask 20 s after a fetch ends, it releases that fetch's hold on
 * BootReceiver.refCount and kills the process when no other fetch remains.
 */
package com.ixrolia.app.alarm;

import android.os.Process;

class ReleaseKillTask implements Runnable {
    final ConfigFetchTask owner;

    ReleaseKillTask(ConfigFetchTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Balances the increment in DxNotificationManager.startFetch; each ConfigFetchTask run
        // posts one of these from its finally block.
        BootReceiver.refCount--;

        // Last pending fetch finished: end the process
        if (BootReceiver.refCount == 0) {
            Process.killProcess(Process.myPid());
        }
    }
}
