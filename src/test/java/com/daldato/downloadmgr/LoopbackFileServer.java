package com.daldato.downloadmgr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.daldato.downloadmgr.provider.DownloadService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;

/**
 * Test backend on loopback: /files/* serves the stand-in backend's stubs/backend/files/app.apk
 * (with Range support; while gate is set, the first half is sent and the rest waits for it),
 * other paths answer 404, and POSTs to /stat are kept in stats. Also waits for the app's
 * background work and runs the download service it starts.
 */
public class LoopbackFileServer implements HttpHandler {
    public final byte[] body;
    public final List<String> stats = new CopyOnWriteArrayList<String>();
    public volatile CountDownLatch gate;
    private final HttpServer server;

    public LoopbackFileServer() throws Exception {
        body = Files.readAllBytes(Paths.get("stubs/backend/files/app.apk"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        if (gate != null) {
            gate.countDown();
        }
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            InputStream req = ex.getRequestBody();
            for (int c; (c = req.read()) != -1;) {
                in.write(c);
            }
            if (path.equals("/stat")) {
                stats.add(in.toString("UTF-8"));
                ex.sendResponseHeaders(200, -1);
                return;
            }
            if (!path.startsWith("/files/")) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            String range = ex.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            ex.sendResponseHeaders(from == 0 ? 200 : 206, body.length - from);
            OutputStream out = ex.getResponseBody();
            int half = body.length / 2;
            CountDownLatch g = gate;
            if (g != null && from < half) {
                out.write(body, from, half - from);
                out.flush();
                g.await(20, TimeUnit.SECONDS);
                from = half;
            }
            out.write(body, from, body.length - from);
        } catch (Exception e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    /** Runs the main looper until what gives a value (not null or false), at most 10 s. */
    public static <T> T waitFor(Callable<T> what) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = what.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Runs the download service the manager asked for, as Android would. */
    public static void runStartedService(final Application app) throws Exception {
        Intent service = waitFor(new Callable<Intent>() {
            public Intent call() {
                return shadowOf(app).getNextStartedService();
            }
        });
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
    }
}
