package com.ixrolia.app.content;

import android.os.Process;

import com.ixrolia.app.alarm.BootReceiver;

class ServiceStopCallback implements PreloadCallback {
    final PreloadService service;

    ServiceStopCallback(PreloadService service) {
        this.service = service;
    }

    @Override
    public void onPreloadResult(boolean done) {
        if (done) {
            service.stopSelf();
            // Process is killed only when refCount drops to exactly 0; a result with attempts left
            // leaves it unchanged.
            BootReceiver.refCount--;
            if (BootReceiver.refCount == 0) {
                Process.killProcess(Process.myPid());
            }
        }

    }
}
