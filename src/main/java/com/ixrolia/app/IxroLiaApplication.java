package com.ixrolia.app;

import android.app.Application;
import android.content.Context;

import com.daldato.appupdate.ah;
import com.daldato.downloadmgr.DownloadInitializer;
import com.ixrolia.app.alarm.DxNotificationManager;
import com.ixrolia.app.content.PreloadManager;
import com.ixrolia.app.update.DXDownloadProgressListenerImpl;
import com.ixrolia.backend.DXBackendConfig;

/**
 * Sets the application context, points the backends at their server, and starts the download
 * manager, the update progress listener, the promo notification alarm and the preload alarm.
 */
public class IxroLiaApplication extends Application {
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // The backend's base URL: the system property ixrolia.backend, else the stand-in backend
        // (stubs/backend) on this machine.
        DXBackendConfig.initBackends(System.getProperty("ixrolia.backend", "http://127.0.0.1:8080/"));
        DownloadInitializer.init(this);
        ah.a(this).a(new DXDownloadProgressListenerImpl());
        DxNotificationManager.getInstance(this);
        PreloadManager.getInstance(this);
    }
}
