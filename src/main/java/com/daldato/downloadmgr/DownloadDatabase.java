/*
 * Wraps the download content provider for the manager, adding, pausing, resuming, restarting and
 * deleting rows through the ContentResolver. It starts DownloadService when queued rows need work.
 * A static map, shared by every instance and guarded by locking on itself, ties a row id to one
 * observer and its data. report looks the row up in that map and also hands it to
 * DownloadObserverRegistry, so per-id observers and registry observers both hear of each change.
 */
package com.daldato.downloadmgr;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.daldato.downloadmgr.provider.DownloadService;
import com.daldato.downloadmgr.provider.DownloadUris;

import java.util.Collections;
import java.util.HashMap;

/**
 * The download rows as the manager sees them: enqueue, pause, resume, delete, and per-id
 * observers told of each change the service reports.
 */
public class DownloadDatabase {

    // download id -> { DownloadObserver, data handed back to it }
    private static final HashMap observers = new HashMap();
    private final Context context;

    public DownloadDatabase(Context context) {
        this.context = context;
    }

    private ContentResolver resolver() {
        return context.getContentResolver();
    }

    private Uri row(long id) {
        return ContentUris.withAppendedId(DownloadUris.CONTENT_URI, id);
    }

    void startService() {
        context.startService(new Intent(context, DownloadService.class));
    }

    /** Adds the row; the caller observes it and then starts the service. */
    public long enqueue(DownloadRequest request) {
        // The insert returns the new row's URI, and its last segment is the id callers key
        // observers on.
        Uri uri = resolver().insert(DownloadUris.CONTENT_URI,
                request.toContentValues(context.getPackageName()));
        return ContentUris.parseId(uri);
    }

    /** Stops the transfer and removes the row; the page bridges see it as canceled. */
    public void delete(long id) {
        // Observing stops first so no per-id callback follows the delete, and only the registry
        // hears of it.
        stopObserving(id);
        DownloadService.stopTransfer(id);
        com.daldato.downloadmgr.provider.DownloadInfo info =
                com.daldato.downloadmgr.provider.DownloadInfo.query(resolver(), id);
        resolver().delete(row(id), null, null);
        if (info != null) {
            // Set on the copy read before the delete, so registry observers still get a final
            // canceled state although the row is gone.
            info.status = 490;
            DownloadObserverRegistry.getInstance().notifyChanged(Collections.singletonList(info));
        }
    }

    public void observe(long id, DownloadObserver observer, Object data) {
        synchronized (observers) {
            // A second observe on the same id replaces the earlier observer and data.
            observers.put(id, new Object[] { observer, data });
        }
    }

    public void stopObserving(long id) {
        synchronized (observers) {
            observers.remove(id);
        }
    }

    void pause(long id) {
        ContentValues v = new ContentValues();
        v.put("status", 193);
        // Only a queued (190) or running (192) row becomes paused (193). For any other status the
        // update matches nothing, and neither the stop nor the report happens.
        if (resolver().update(row(id), v, "status=? OR status=?", new String[] { "190", "192" }) > 0) {
            DownloadService.stopTransfer(id);
            report(com.daldato.downloadmgr.provider.DownloadInfo.query(resolver(), id));
        }
    }

    void resume(long id) {
        ContentValues v = new ContentValues();
        v.put("status", 190);
        // Only a paused row is requeued, so resuming a queued, finished or failed row does
        // nothing.
        if (resolver().update(row(id), v, "status=?", new String[] { "193" }) > 0) {
            startService();
        }
    }

    /** Queues the row again: a paused one goes on, a finished or failed one starts over. */
    void restart(long id, String referer, String mimeType) {
        com.daldato.downloadmgr.provider.DownloadInfo info =
                com.daldato.downloadmgr.provider.DownloadInfo.query(resolver(), id);
        if (info == null) {
            return;
        }
        ContentValues v = new ContentValues();
        if (referer != null) {
            v.put("referer", referer);
        }
        if (mimeType != null) {
            v.put("mimetype", mimeType);
        }
        // A paused row (193) becomes queued (190) and keeps its bytes. A status such as 490
        // becomes 190 with current_bytes set to 0 and the file deleted. Rows at 190 or 192 only
        // get the new referer and mime type, and the service is not started for them.
        if (info.status != 190 && info.status != 192) {
            v.put("status", 190);
            if (info.status != 193) {
                v.put("current_bytes", 0);
                StorageUtil.deleteRecursively(info.fileName);
            }
        }
        if (v.size() > 0) {
            resolver().update(row(id), v, null, null);
        }
        if (v.containsKey("status")) {
            startService();
        }
    }

    void setTitle(long id, String title) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        resolver().update(row(id), v, null, null);
    }

    long[] queryIds(String selection, String[] args) {
        Cursor c = resolver().query(DownloadUris.CONTENT_URI, new String[] { "_id" }, selection,
                args, null);
        // With a null cursor the array is empty, so the i < 0 test stops the loop before
        // moveToNext is called on null.
        long[] ids = new long[c == null ? 0 : c.getCount()];
        for (int i = 0; i < ids.length && c.moveToNext(); i++) {
            ids[i] = c.getLong(0);
        }
        if (c != null) {
            c.close();
        }
        return ids;
    }

    /** Tells the row's observer (if its id is observed) and the registry of a change. */
    public static void report(com.daldato.downloadmgr.provider.DownloadInfo row) {
        if (row == null) {
            return;
        }
        Object[] entry;
        synchronized (observers) {
            entry = (Object[]) observers.get(row.id);
        }
        if (entry != null) {
            DownloadInfo info = new DownloadInfo(row);
            DownloadObserver observer = (DownloadObserver) entry[0];
            // Pending and running go to onChanged, while paused, successful and failed rows all go
            // to onCompleted.
            if (info.status == 1 || info.status == 2) {
                observer.onChanged(info, entry[1]);
            } else {
                observer.onCompleted(info, entry[1]);
            }
        }
        DownloadObserverRegistry.getInstance().notifyChanged(Collections.singletonList(row));
    }
}
