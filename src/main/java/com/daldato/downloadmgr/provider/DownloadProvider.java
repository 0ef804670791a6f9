/*
 * Keeps the downloads table in a SQLite database and serves it as a content provider. A URI ending
 * in a row id narrows query, update and delete to that row by adding an id clause to the caller's
 * selection, with the id as the first argument. insert fills the file path from the requested
 * destination when none is given.
 */
package com.daldato.downloadmgr.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The downloads table: content://com.ixrolia.app.downloads/downloads[/id].
 */
public class DownloadProvider extends ContentProvider {

    private static final String TABLE = "downloads";
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // Database version 1; the table is only created, never migrated.
        helper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " uri TEXT, _data TEXT, entity TEXT, hint TEXT, destination INTEGER,"
                        + " is_public_api INTEGER, notificationpackage TEXT, notificationextras TEXT,"
                        + " title TEXT, description TEXT, mimetype TEXT, referer TEXT,"
                        + " visibility INTEGER, allowed_network_types INTEGER, allow_roaming INTEGER,"
                        + " is_visible_in_downloads_ui INTEGER, request_method TEXT, status INTEGER,"
                        + " total_bytes INTEGER, current_bytes INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    // A URI ending in an id narrows the selection to that row.
    private static String where(Uri uri, String selection) {
        // The collection URI has one path segment ("downloads"), so only a URI with a second
        // segment, the id, is narrowed.
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        // The caller's selection is wrapped in parentheses so an OR inside it cannot escape the id
        // clause.
        return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    /**
     * Must stay in step with where: the "_id=?" placeholder comes first, so the id goes first. For
     * ".../downloads/7", selection "status=?" and args {"190"}, where gives "_id=? AND (status=?)"
     * and args gives {"7", "190"}.
     */
    private static String[] args(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] all = new String[n + 1];
        all[0] = uri.getLastPathSegment();
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, all, 1, n);
        }
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return helper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Works on a copy so the caller's values are left untouched when _data is added.
        ContentValues row = new ContentValues(values);
        // The requested destination (a file: URI) is where the service writes the file.
        if (row.getAsString("hint") != null && row.getAsString("_data") == null) {
            row.put("_data", Uri.parse(row.getAsString("hint")).getPath());
        }
        long id = helper.getWritableDatabase().insert(TABLE, null, row);
        // The insert URI is ignored; the new row's URI is built from the id, and a failed insert
        // (-1) gives null.
        return id == -1 ? null : ContentUris.withAppendedId(DownloadUris.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(TABLE, values, where(uri, selection),
                args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(TABLE, where(uri, selection),
                args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // Same segment rule as where: one segment is the whole table, two are a single row.
        return uri.getPathSegments().size() < 2 ? "vnd.android.cursor.dir/download"
                : "vnd.android.cursor.item/download";
    }
}
