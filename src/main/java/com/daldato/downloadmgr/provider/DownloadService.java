/*
 * Downloads every row whose status is 190 (pending), each on its own Transfer thread. The threads
 * are tracked by row id in a static map, so a second start command does not start a row twice.
 * stopTransfer lets other code end a transfer early. Each thread writes its progress and final
 * status back through the content provider and reports it to DownloadDatabase. The service stops
 * itself once the map is empty.
 */
package com.daldato.downloadmgr.provider;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import com.daldato.downloadmgr.DownloadDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Fetches every pending (190) row over HTTP into its file, keeping the row's status and byte
 * counts current and telling DownloadDatabase's observers and the registry.
 */
public class DownloadService extends Service {

    public static final boolean DEBUG = false;

    /**
     * Row id to running Transfer; every read and change happens under a lock on the map itself.
     */
    private static final HashMap transfers = new HashMap();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Cursor c = getContentResolver().query(DownloadUris.CONTENT_URI, DownloadInfo.COLUMNS,
                "status=?", new String[] { "190" }, null);
        try {
            while (c != null && c.moveToNext()) {
                DownloadInfo info = DownloadInfo.fromCursor(c);
                synchronized (transfers) {
                    // A row already in transfer is skipped, so repeated start commands do not
                    // fetch the same file twice.
                    if (!transfers.containsKey(info.id)) {
                        Transfer t = new Transfer(this, info);
                        transfers.put(info.id, t);
                        t.start();
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return START_NOT_STICKY;
    }

    /** Ends the transfer of a paused, canceled or deleted row; its row is left to the caller. */
    public static void stopTransfer(long id) {
        synchronized (transfers) {
            // Removing the entry first means the thread's own cleanup in run will not find itself
            // and leaves the map alone.
            Transfer t = (Transfer) transfers.remove(id);
            if (t != null) {
                // Set before the abort so the thread sees it when the aborted read fails, and then
                // writes only its byte count.
                t.stopped = true;
                // Aborting the request ends a read that waits for data.
                HttpGet request = t.request;
                if (request != null) {
                    request.abort();
                }
            }
        }
    }

    /**
     * One download. The service reads stopped and request from other threads, so both are
     * volatile.
     */
    static class Transfer extends Thread {
        final DownloadService service;
        final DownloadInfo info;
        final Uri row;
        volatile boolean stopped;
        volatile HttpGet request;

        Transfer(DownloadService service, DownloadInfo info) {
            this.service = service;
            this.info = info;
            row = ContentUris.withAppendedId(DownloadUris.CONTENT_URI, info.id);
        }

        // A status is written only while the row is pending or running, never over a pause.
        private boolean write(boolean withStatus) {
            ContentValues v = new ContentValues();
            v.put("current_bytes", info.currentBytes);
            if (!withStatus) {
                return service.getContentResolver().update(row, v, null, null) > 0;
            }
            v.put("status", info.status);
            v.put("total_bytes", info.totalBytes);
            v.put("mimetype", info.mimeType);
            return service.getContentResolver().update(row, v, "status=? OR status=?",
                    new String[] { "190", "192" }) > 0;
        }

        @Override
        public void run() {
            int status;
            try {
                status = fetch();
            } catch (Exception e) {
                // a failed connection or read, or a URL the client cannot use
                status = 495;
            }
            synchronized (transfers) {
                // A stopped transfer can be replaced by a new one for the same id, so only this
                // thread's own entry is removed.
                if (transfers.get(info.id) == this) {
                    transfers.remove(info.id);
                }
                if (transfers.isEmpty()) {
                    service.stopSelf();
                }
            }
            // A stopped transfer keeps the status set by whoever stopped it and records only how
            // many bytes are in the file.
            if (stopped) {
                write(false);
                return;
            }
            info.status = status;
            info.speed = 0;
            if (write(true)) {
                DownloadDatabase.report(info);
            }
        }

        /**
         * Returns the row's final status: an HTTP error code, 494 for any other unhandled code,
         * 490 when stopped, or 200 or 495 by whether every expected byte arrived.
         */
        private int fetch() throws IOException {
            if (info.fileName == null) {
                // A row without a file gets one generated from its URL and mime type, stored in
                // _data so a later resume finds it.
                info.fileName = DownloadHelpers.generateSaveFile(service, info.url, null, null,
                        null, info.mimeType, 0, 0L, false);
                ContentValues v = new ContentValues();
                v.put("_data", info.fileName);
                service.getContentResolver().update(row, v, null, null);
            }
            File file = new File(info.fileName);
            // A paused download goes on from the bytes already in its file.
            long start = info.currentBytes > 0 && file.exists() ? file.length() : 0;
            HttpGet get = new HttpGet(info.url);
            // Published before the stop check, so a stopTransfer from here on can abort this
            // request.
            request = get;
            if (stopped) {
                return 490;
            }
            DefaultHttpClient client = new DefaultHttpClient();
            try {
                if (info.referer != null) {
                    get.setHeader("Referer", info.referer);
                }
                if (start > 0) {
                    get.setHeader("Range", "bytes=" + start + "-");
                }
                HttpResponse response = client.execute(get);
                int code = response.getStatusLine().getStatusCode();
                // 404 becomes the row's status as is, while 204 or a redirect code gives 494.
                if (code >= 400 && code < 600) {
                    return code;
                } else if (code != 200 && code != 206) {
                    return 494;
                }
                if (code == 200) {
                    // A 200 answer to a Range request is the whole file again, so the file is
                    // rewritten from the start rather than appended to.
                    start = 0;
                }
                HttpEntity entity = response.getEntity();
                long length = entity.getContentLength();
                info.currentBytes = start;
                // Resuming at 1000 with a 500-byte body gives a total of 1500. An unknown length
                // (-1) gives 0, which is filled in from the bytes read once the transfer ends.
                info.totalBytes = length < 0 ? 0 : start + length;
                if (info.mimeType == null && entity.getContentType() != null) {
                    // "text/html; charset=utf-8" gives "text/html".
                    info.setMimeType(entity.getContentType().getValue().split(";")[0].trim());
                }
                info.status = 192;
                // The running status is written before any data; if the row was paused or deleted
                // meanwhile, the transfer ends here.
                if (stopped || !write(true)) {
                    return 490;
                }
                DownloadDatabase.report(info);
                InputStream in = entity.getContent();
                OutputStream out = new FileOutputStream(file, start > 0);
                try {
                    byte[] buf = new byte[8192];
                    long last = System.currentTimeMillis();
                    long lastBytes = info.currentBytes;
                    int n;
                    // The read is checked before stopped, so a stop takes effect only after the
                    // read in progress returns or fails.
                    while ((n = in.read(buf)) != -1 && !stopped) {
                        out.write(buf, 0, n);
                        info.currentBytes += n;
                        long now = System.currentTimeMillis();
                        if (now - last >= 500) {
                            // Bytes per second over the last interval: 256000 bytes in 500 ms
                            // gives 512000.
                            info.speed = (info.currentBytes - lastBytes) * 1000 / (now - last);
                            last = now;
                            lastBytes = info.currentBytes;
                            write(false);
                            DownloadDatabase.report(info);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (info.totalBytes == 0) {
                    info.totalBytes = info.currentBytes;
                }
                // A stream that ends early, say 900 of 1500 bytes, is 495, and the row keeps its
                // byte count for a resume.
                return info.currentBytes == info.totalBytes ? 200 : 495;
            } finally {
                // Closes the client's connections whether the transfer succeeded, failed or threw.
                client.getConnectionManager().shutdown();
            }
        }
    }
}
