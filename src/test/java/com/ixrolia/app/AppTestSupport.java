package com.ixrolia.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixrolia.app.activity.IxroLiaActivity;
import com.ixrolia.app.alarm.AlarmScheduler;
import com.ixrolia.app.alarm.BootReceiver;
import com.ixrolia.app.alarm.DxNotificationManager;
import com.ixrolia.app.content.PreloadManager;
import com.ixrolia.backend.BackendServer;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Shared by the app's tests: the stand-in backend, static state between tests, waiting on the
 * main looper.
 */
public class AppTestSupport {

    /**
     * Starts the stand-in backend (stubs/backend) and points the app at it through its setting.
     */
    public static BackendServer backend() {
        // Port 0 takes a free port; the app is pointed at it before any activity is built.
        BackendServer backend = BackendServer.start(0);
        com.ixrolia.backend.DXBackendConfig.initBackends(backend.url(""));
        return backend;
    }

    /**
     * The singletons outlive a test's Application in Robolectric's shared sandbox; drop them so
     * they are made again on this test's context.
     */
    public static void reset() throws Exception {
        set(DxNotificationManager.class, null, "instance", null);
        set(PreloadManager.class, null, "instance", null);
        set(AlarmScheduler.class, null, "instance", null);
        // Static fields outside the singletons are reset to their start values as well.
        BootReceiver.refCount = 0;
        IxroLiaActivity.resumed = false;
    }

    /**
     * o is null for a static field.
     */
    public static Object get(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    public static void set(Class<?> c, Object o, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /**
     * Runs the main looper until the condition holds (background work posts to it), at most 10 s.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // System time is Robolectric's paused clock here, so the limit counts rounds of 20 ms.
        for (int i = 0; !condition.call(); i++) {
            // Up to 501 rounds of 20 ms sleep, about 10 s of real time; the condition is checked
            // before each sleep.
            if (i > 500) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            // Lets the work posted to the main looper run before the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
