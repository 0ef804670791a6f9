/*
 * Checks that the PRELOAD broadcast starts PreloadService through BootReceiver, and that the
 * service preloads the home page, records it in the wallpaper preferences and stops itself.
 * preload sends the broadcast, checks the started-service intent, then builds and starts the
 * service with Robolectric, because Robolectric records the start without running the service.
 * BootReceiver.refCount is 1 while the service is pending and must be back to 0 once it stops. The
 * failure test points the backends at a loopback server that answers every request with 500, and
 * checks that the page is tried three times and that no preload flag is written.
 */
package com.ixrolia.app.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.ixrolia.app.AppTestSupport;
import com.ixrolia.app.alarm.BootReceiver;
import com.ixrolia.backend.BackendServer;
import com.ixrolia.backend.DXBackendConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The PRELOAD broadcast starts PreloadService, which preloads the home page.
 */
@RunWith(RobolectricTestRunner.class)
public class PreloadReceiverTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    // The broadcast as the alarm sends it, then the service it started, as Android would run it.
    private PreloadService preload() {
        app.sendBroadcast(new Intent("com.daldato.dxhot.intent.PRELOAD").setPackage(app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The receiver raises the static refCount for the service it started; each test later
        // checks the service has lowered it to 0.
        assertEquals(1, BootReceiver.refCount);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PreloadService.class.getName(), started.getComponent().getClassName());
        // The service is created and given startCommand with flags 0 and startId 1, matching what
        // Android would pass.
        return Robolectric.buildService(PreloadService.class, started).create().startCommand(0, 1).get();
    }

    private SharedPreferences prefs() {
        // The preload flag and time live in this named preferences file, opened in private mode 0.
        return app.getSharedPreferences("com.daldato.wallpaper_preferences", 0);
    }

    @Test
    public void preloadsTheHomePageAndStops() throws Exception {
        BackendServer backend = AppTestSupport.backend();
        try {
            final PreloadService service = preload();
            // idleUntil keeps running looper work until the service calls stopSelf, so all
            // assertions below see its final state.
            AppTestSupport.idleUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return shadowOf(service).isStoppedBySelf();
                }
            });
            assertTrue(prefs().getBoolean("pref_preload", false));
            // Any recorded time of 0 or more passes; -1 means the key was never written.
            assertTrue(prefs().getLong("pref_preload_time", -1) >= 0);
            assertEquals(0, BootReceiver.refCount);
        } finally {
            backend.stop();
        }
    }

    @Test
    public void failingPageIsTriedThreeTimesThenTheServiceStops() throws Exception {
        final AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the OS pick a free loopback port, read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                hits.incrementAndGet();
                // -1 sends no body, so every request fails with a bare 500.
                ex.sendResponseHeaders(500, -1);
                ex.close();
            }
        });
        server.start();
        try {
            // The backend base URL now points at this failing server, so the preload request goes
            // there.
            DXBackendConfig.initBackends("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            final PreloadService service = preload();
            AppTestSupport.idleUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return shadowOf(service).isStoppedBySelf();
                }
            });
            // Exactly three hits shows three attempts and no fourth.
            assertEquals(3, hits.get());
            assertFalse(prefs().contains("pref_preload"));
            assertEquals(0, BootReceiver.refCount);
        } finally {
            // stop(0) shuts the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }
}
