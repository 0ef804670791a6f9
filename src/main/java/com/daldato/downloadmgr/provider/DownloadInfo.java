/*
 * One downloads-table row held in memory: query reads it by id through the content resolver,
 * fromCursor copies the columns, and setMimeType derives type from the mime type. DownloadService
 * fills and rewrites the byte counts, status and speed while it transfers the row.
 */
package com.daldato.downloadmgr.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;

/**
 * One row of the downloads table. type is 2 for an apk and 4 for an image (from the mime type).
 */
public class DownloadInfo {

    /**
     * The order is load-bearing: fromCursor reads these columns by index, so a column added or
     * moved here must be matched there.
     */
    static final String[] COLUMNS = { "_id", "uri", "status", "total_bytes", "current_bytes",
            "_data", "mimetype", "notificationpackage", "referer", "notificationextras" };

    public long id;
    public String url;
    public int status;
    public long totalBytes;
    public long currentBytes;
    public long speed;
    public String fileName;
    public String mimeType;
    public String packageName;
    public String referer;
    public String extra;
    public int type;
    public boolean installNotified;

    static DownloadInfo fromCursor(Cursor c) {
        DownloadInfo info = new DownloadInfo();
        info.id = c.getLong(0);
        info.url = c.getString(1);
        info.status = c.getInt(2);
        info.totalBytes = c.getLong(3);
        info.currentBytes = c.getLong(4);
        info.fileName = c.getString(5);
        info.mimeType = c.getString(6);
        info.packageName = c.getString(7);
        info.referer = c.getString(8);
        info.extra = c.getString(9);
        // Routed through setMimeType so type is derived from the stored mime type, not only
        // assigned.
        info.setMimeType(info.mimeType);
        return info;
    }

    /**
     * An "application/vnd.android.package..." type gives 2 and "image/png" gives 4; a null or
     * other type leaves type as it was.
     */
    void setMimeType(String mime) {
        mimeType = mime;
        if (mime != null && mime.startsWith("application/vnd.android.package")) {
            type = 2;
        } else if (mime != null && mime.startsWith("image/")) {
            type = 4;
        }
    }

    public static DownloadInfo query(ContentResolver resolver, long id) {
        Cursor c = resolver.query(ContentUris.withAppendedId(DownloadUris.CONTENT_URI, id), COLUMNS,
                null, null, null);
        try {
            // An empty cursor or a null one gives null, and the finally block closes the cursor on
            // every path.
            return c != null && c.moveToFirst() ? fromCursor(c) : null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
