package com.ixrolia.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the app's backend (home page, promo config, update info, files to download): serves
 * the plain files under stubs/backend (resolved from the working dir) on loopback. Answers
 * If-Modified-Since with 304 when the file is not newer, as ConfigFetchTask expects.
 */
public class BackendServer implements HttpHandler {
    private final HttpServer server;
    private final File root;

    private BackendServer(HttpServer server, File root) {
        this.server = server;
        this.root = root;
    }

    /** Serves stubs/backend on 127.0.0.1; port 0 takes any free port. */
    public static BackendServer start(int port) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            BackendServer backend = new BackendServer(server, new File("stubs/backend").getAbsoluteFile());
            server.createContext("/", backend);
            server.start();
            return backend;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The full URL of a path on this server, e.g. url("update.json"). */
    public String url(String path) {
        return "http://127.0.0.1:" + port() + "/" + (path.startsWith("/") ? path.substring(1) : path);
    }

    public void stop() {
        server.stop(0);
    }

    private static SimpleDateFormat httpDate() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            // Request bodies (stat posts) are read and dropped.
            InputStream body = ex.getRequestBody();
            while (body.read() != -1) {
            }
            File file = new File(root, ex.getRequestURI().getPath());
            if (file.isDirectory()) {
                file = new File(file, "index.html");
            }
            if (!file.getCanonicalPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            long modified = file.lastModified() / 1000 * 1000;
            String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
            if (since != null) {
                try {
                    if (modified <= httpDate().parse(since).getTime()) {
                        ex.sendResponseHeaders(304, -1);
                        return;
                    }
                } catch (java.text.ParseException ignore) {
                }
            }
            String name = file.getName();
            String type = name.endsWith(".html") ? "text/html; charset=utf-8"
                    : name.endsWith(".json") ? "application/json; charset=utf-8"
                    : name.endsWith(".png") ? "image/png"
                    : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                    : name.equals("config") ? "application/json; charset=utf-8"
                    : "application/octet-stream";
            ex.getResponseHeaders().set("Content-Type", type);
            ex.getResponseHeaders().set("Last-Modified", httpDate().format(new Date(modified)));
            byte[] data = Files.readAllBytes(file.toPath());
            if (type.startsWith("application/json") || type.startsWith("text/")) {
                // Links in the data name this server as $BACKEND/
                data = new String(data, "UTF-8").replace("$BACKEND/", url("")).getBytes("UTF-8");
            }
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(200, head ? -1 : data.length);
            if (!head) {
                ex.getResponseBody().write(data);
            }
        } finally {
            ex.close();
        }
    }

    /** Serves stubs/backend on the given port (8080 when none is given) until the process ends. */
    public static void main(String[] args) {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend serving stubs/backend at " + backend.url(""));
    }
}
