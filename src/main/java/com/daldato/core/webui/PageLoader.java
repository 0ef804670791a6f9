/*
 * Fetches a URL over HttpURLConnection on a TaskRunner thread and posts the outcome to the
 * listener through a handler on the main looper. load clears the stopped flag and submits fetch.
 * fetch posts progress while it reads, then finished, timeout or error. stop sets the flag, which
 * ends the read loop and also makes events already queued on the handler drop themselves. The
 * listener is read when each event runs, not when it is posted.
 */
package com.daldato.core.webui;

import android.content.Context;
import android.os.Handler;

import com.daldato.util.TaskRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Loads a page in the background and reports progress (by bytes of the declared length), finish,
 * timeout or error to its listener on the main thread. One event ends a load.
 */
public class PageLoader {
    /**
     * Used as both the connect and the read timeout, in milliseconds (30 s).
     */
    static final int TIMEOUT = 30 * 1000;

    private final Handler handler;
    private PageLoadListener listener;
    private volatile boolean stopped;

    public PageLoader(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public void setListener(PageLoadListener listener) {
        this.listener = listener;
    }

    public void load(final String url) {
        stopped = false;
        TaskRunner.submit(new Runnable() {
            @Override
            public void run() {
                fetch(url);
            }
        });
    }

    /**
     * Ends the running load; no further events are delivered.
     */
    public void stop() {
        stopped = true;
    }

    void fetch(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Any status other than 200, redirects included, is reported as an error without
            // reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                post(url, 3, 0);
                return;
            }
            // This is -1 when the server sends no length, so no progress events are posted and
            // only the final finished one arrives.
            long total = conn.getContentLength();
            long read = 0;
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[8192];
            int n;
            while (!stopped && (n = in.read(buf)) != -1) {
                read += n;
                if (total > 0) {
                    // The value is computed as a long before the cast, so large bodies do not
                    // overflow: 4096 of 16384 bytes gives 409600 / 16384 = 25.
                    post(url, 0, (int) (read * 100 / total));
                }
            }
            in.close();
            // Also reached when stop ends the loop early, but the handler's check on stopped then
            // drops this event.
            post(url, 1, 100);
        } catch (SocketTimeoutException e) {
            post(url, 2, 0);
        } catch (Exception e) {
            post(url, 3, 0);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // event: 0 progress, 1 finished, 2 timeout, 3 error
    private void post(final String url, final int event, final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                PageLoadListener l = listener;
                if (stopped || l == null) {
                    return;
                }
                if (event == 0) {
                    l.onProgress(url, progress);
                } else if (event == 1) {
                    l.onFinished(url);
                } else if (event == 2) {
                    l.onTimeout(url);
                } else {
                    l.onError(url);
                }
            }
        });
    }
}
