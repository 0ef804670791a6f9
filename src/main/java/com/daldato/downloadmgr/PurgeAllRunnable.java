/*
 * Deletes every record in the download provider, along with the files at its _data and entity
 * paths, on whichever executor runs it.
 */
package com.daldato.downloadmgr;

import android.content.ContentResolver;
import android.database.Cursor;

import com.daldato.downloadmgr.provider.DownloadUris;

class PurgeAllRunnable implements Runnable {

	final DownloadRecords manager;

	PurgeAllRunnable(DownloadRecords manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		Cursor cursor = null;
		ContentResolver resolver = null;
		resolver = DownloadInitializer.getContext().getContentResolver();
		try {
			cursor = resolver.query(DownloadUris.CONTENT_URI, new String[] {
					"_id", "_data", "entity" }, null, null, null);
			if (cursor != null) {
				// Rows are handled one at a time, and an empty cursor skips the loop. An exception
				// ends the loop silently and leaves later rows in place, and a non-null cursor is
				// always closed.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					long appid = cursor.getLong(0);

					String path = cursor.getString(1);
					String cachepath = cursor.getString(2);
					manager.database.delete(appid);
					StorageUtil.deleteRecursively(path);
					StorageUtil.deleteRecursively(cachepath);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
