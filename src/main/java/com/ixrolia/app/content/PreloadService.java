/*
 * Preloads the home-page URL each time the service is started and stops itself through
 * ServiceStopCallback once the run ends. On creation it enters the foreground state through a
 * reflective startForeground call with an empty Notification. The URL is built from the
 * application context and the configured home-page address.
 */
package com.ixrolia.app.content;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.daldato.webview.util.UrlUtils;
import com.ixrolia.app.IxroLiaApplication;
import com.ixrolia.app.config.AppConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PreloadService extends Service {
    private static final Class[] startForegroundSignature = new Class[]{
            int.class, Notification.class
    };
    private Method startForegroundMethod;
    private Object[] startForegroundArgs = new Object[2];

    /**
     * Fixed ID passed to startForeground for the foreground notification.
     */
    private int notificationId = 111111111;

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundCompat(notificationId, new Notification());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (AppConfig.DEBUG) {
            Log.d("DXHOT3", "preloadHomePage url is :" + UrlUtils.buildUrl(IxroLiaApplication.appContext, AppConfig.HOME_PAGE_URL));
        }
        // A new ServiceStopCallback is made for each start. If a preload is already running,
        // startPreload ignores this request and this callback is never called.
        PreloadManager.getInstance(this).startPreload(UrlUtils.buildUrl(IxroLiaApplication.appContext, AppConfig.HOME_PAGE_URL), new ServiceStopCallback(this));
        return super.onStartCommand(intent, flags, startId);
    }

    // Calls startForeground through reflection, ignoring any failure
    void startForegroundCompat(int id, Notification notification) {
        // The Method lookup is cached in the field, so reflection runs only on the first call. If
        // startForeground is not found, the call does nothing.
        if (startForegroundMethod == null) {
            try {
                startForegroundMethod = getClass().getMethod("startForeground", startForegroundSignature);
            } catch (NoSuchMethodException e) {
            }
        }

        if (startForegroundMethod != null) {
            // The argument array is reused across calls, with both slots overwritten each time.
            startForegroundArgs[0] = Integer.valueOf(id);
            startForegroundArgs[1] = notification;
            try {
                startForegroundMethod.invoke(PreloadService.this, startForegroundArgs);
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            }
        }
    }
}
