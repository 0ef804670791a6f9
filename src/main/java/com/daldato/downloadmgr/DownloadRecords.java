/*
 * Lazily created singleton that tracks ApkInfoEntry downloads through a download content provider
 * and a DownloadDatabase. Start and resume requests run on a one-thread executor, so they run in
 * submission order. Remove, restart, rescan, cleanup and purge run on a two-thread pool. Lookups
 * query the provider by row id or by URL, and state changes come back through ManagerObserver,
 * which updates the entry, notifies the registered change or completion listeners and broadcasts a
 * wakeup. DownloadInitializer must hold a context before getInstance is first called, because the
 * constructor and each provider lookup read it.
 */
package com.daldato.downloadmgr;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.daldato.downloadmgr.install.InstallChecker;
import com.daldato.downloadmgr.model.ApkInfoEntry;
import com.daldato.downloadmgr.provider.DownloadHelpers;
import com.daldato.downloadmgr.provider.DownloadService;
import com.daldato.downloadmgr.provider.DownloadUris;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadRecords {

	/**
	 * Assigned in the constructor; pause, resume, delete, observe and title updates all go through
	 * it.
	 */
	DownloadDatabase database = null;
	Object lock = new Object();
	/**
	 * One observer shared by every observed download; the per-download entry travels separately as
	 * the observation data.
	 */
	private DownloadObserver observer = createObserver();

	/**
	 * Raw sets of DownloadCompleteListener and DownloadChangeListener objects; each set is guarded
	 * by synchronizing on the set itself.
	 */
	private HashSet completeListeners = new HashSet();
	private HashSet changeListeners = new HashSet();
	public static ExecutorService singleExecutor = null;
	static {
		// A single worker means start and resume tasks never overlap and run in the order they
		// were queued.
		singleExecutor = Executors.newFixedThreadPool(1, new SingleThreadFactory());
	}

	public static ExecutorService taskExecutor = null;
	static {
		// Two workers, so for example a remove can run at the same time as a restart, rescan or
		// purge.
		taskExecutor = Executors.newFixedThreadPool(2, new TaskThreadFactory());
	}

	/**
	 * Maps provider status to internal codes: 1 or 2 become 0, 4 becomes 1, 8 becomes 2, 16
	 * becomes 6, and any other value, such as 3, becomes -1. ManagerObserver stores the result on
	 * the entry.
	 */
	int toInternalStatus(int status) {
		int result = -1;
		switch (status) {
		case 1:
		case 2:
			result = 0;
			break;
		case 4:
			result = 1;
			break;
		case 8:
			result = 2;
			break;
		case 16:
			result = 6;
			break;
		}
		return result;
	}

	public File getFile(ApkInfoEntry apkInfoEntry) {
		return resolveFile(apkInfoEntry);
	}

	/**
	 * Chooses a MIME type from the entry type, 2 for packages and 4 for images, and otherwise
	 * guesses it from the URL. It then asks DownloadHelpers for the save path and returns null
	 * when no path comes back.
	 */
	final File resolveFile(ApkInfoEntry activeDownload) {
		String mimetype = null;
		if (activeDownload.type == 2) {
			mimetype = "application/vnd.android.package";
		} else if (activeDownload.type == 4) {
			mimetype = "image/*";
		}
		if (mimetype == null) {
			mimetype = DownloadHelpers.guessMimeType(activeDownload.url);
		}
		String path = queryFilePath(activeDownload.url, mimetype);
		if (path == null) {
			return null;
		} else {
			return new File(path);
		}
	}

	/**
	 * A null or empty URL, or any exception from generateSaveFile, yields null, so callers only
	 * need a null check.
	 */
	private String queryFilePath(String uriString, String mimetype) {
		String path = null;
		try {
			if (uriString != null && !"".equals(uriString)) {
				path = DownloadHelpers.generateSaveFile(DownloadInitializer.getContext(), uriString, null, null,
						null, mimetype, 0, 0L, false);
			}
		} catch (Exception e) {
			path = null;
			e.printStackTrace();
		}
		return path;
	}

	/**
	 * The URL is read on the caller's thread; an entry with a null URL is ignored and nothing is
	 * queued.
	 */
	public synchronized void startDownload(
			ApkInfoEntry apkInfoEntry) {
		final String uri = apkInfoEntry.url;
		if (uri != null) {
			singleExecutor.execute(new StartDownloadRunnable(this, apkInfoEntry, uri));
		}
	}

	// For redirect hosts, returns the target taken from the "url=" parameter.
	private String normalizeUrl(String url) {
		String host = null;
		try {
			URL parsedUrl = new URL(url);
			host = parsedUrl.getHost();
		} catch (MalformedURLException e) {
		}

		if (host != null) {
			// Only these three hosts are unwrapped; other URLs, and ones that fail to parse (host
			// stays null), are returned unchanged.
			if (host.indexOf("linksvr.example") != -1
					|| host.indexOf("shorturl.example") != -1
					|| host.indexOf("dmz.linkhost.example") != -1) {

				int idx = url.indexOf("url=");
				if (idx != -1) {
					int idx2 = url.indexOf("&", idx);
					if (idx2 == -1) {
						idx2 = url.length();
					}
					// At least two characters must follow "url=" up to the end of the whole URL,
					// so "...url=a" stays unchanged while "...url=a&b" yields "a".
					if (url.length() > idx + 5) {
						url = url.substring(idx + 4, idx2);
					}
				}
			}
		}
		return url;
	}

	/**
	 * Matches with LIKE on %url%, so any record whose uri contains the normalized URL qualifies
	 * and the first row returned wins. No match, or any exception, gives null.
	 */
	public synchronized String getFilePathByUrl(String url) {

		Cursor cursor = null;
		String path = null;
		ContentResolver resolver = DownloadInitializer.getContext()
				.getContentResolver();
		url = normalizeUrl(url);
		try {

			cursor = resolver.query(DownloadUris.CONTENT_URI, new String[] { "_data" },
					"uri like ?", new String[] { "%" + url + "%" }, null);
			if (cursor == null) {
				path = null;
			} else if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			} else {
				path = null;
			}
			return path;
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Reads the _data column of one record by appending the id to the content URI; a missing row
	 * or an exception gives null.
	 */
	public synchronized String getFilePathById(long id) {

		Cursor cursor = null;
		String path = null;
		ContentResolver resolver = DownloadInitializer.getContext()
				.getContentResolver();
		try {

			cursor = resolver.query(
					ContentUris.withAppendedId(DownloadUris.CONTENT_URI, id), new String[] { "_data" },
					null, null, null);
			if (cursor == null) {
				path = null;
			} else if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			} else {
				path = null;
			}
			return path;
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Same lookup as getFilePathById, but it reads the entity column, which deleteFiles and the
	 * purge also delete as a path.
	 */
	public synchronized String getEntityById(long id) {

		Cursor cursor = null;
		String path = null;
		ContentResolver resolver = DownloadInitializer.getContext()
				.getContentResolver();
		try {

			cursor = resolver.query(
					ContentUris.withAppendedId(DownloadUris.CONTENT_URI, id),
					new String[] { "entity" }, null, null, null);
			if (cursor == null) {
				path = null;
			} else if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			} else {
				path = null;
			}
			return path;
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Returns the status of the first record whose uri contains the normalized URL. It returns 491
	 * when no row matches or the query throws, the same value getStatusById uses in those cases.
	 */
	public synchronized int getStatusByUrl(String url) {

		ContentResolver resolver = DownloadInitializer.getContext()
				.getContentResolver();
		Cursor cursor = null;
		url = normalizeUrl(url);
		try {

			cursor = resolver.query(DownloadUris.CONTENT_URI,
					new String[] { "status" }, "uri like ?",
					new String[] { "%" + url + "%" }, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getInt(0);
			} else {
				return 491;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 491;
	}

	public synchronized int getStatusById(long id) {

		ContentResolver resolver = DownloadInitializer.getContext()
				.getContentResolver();
		Cursor cursor = null;

		try {

			cursor = resolver.query(
					ContentUris.withAppendedId(DownloadUris.CONTENT_URI, id),
					new String[] { "status" }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getInt(0);
			} else {
				return 491;
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 491;
	}

	/**
	 * Unlike the other URL lookups, this one is not synchronized, skips normalizeUrl and matches
	 * uri exactly, so a redirect URL is looked up as given; it returns -1 when absent.
	 */
	public long getIdByUrl(String url) {

		ContentResolver resolver = DownloadInitializer.getContext()
				.getContentResolver();
		Cursor cursor = null;

		try {

			cursor = resolver.query(DownloadUris.CONTENT_URI, new String[] { "_id" },
					"uri=?", new String[] { url }, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getLong(0);
			} else {
				return -1;
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return -1;
	}

	public void pause(ApkInfoEntry apkInfoEntry) {
		database.pause(apkInfoEntry.getDownloadId());
	}

	public void pauseAll() {
		// Collects ids with status 190 or 192 and pauses each one; resumeAll resumes only records
		// at 193.
		long[] ids = database.queryIds("status=? OR status=?", new String[] { "190", "192" });
		for (int i = 0; i < ids.length; i++) {
			database.pause(ids[i]);
		}
	}

	public void resumeAll() {
		long[] ids = database.queryIds("status=?", new String[] { "193" });
		for (int i = 0; i < ids.length; i++) {
			database.resume(ids[i]);
		}
	}

	public void cancelAll() {
		// Runs on the calling thread and deletes every record with status below 200, files
		// included, through deleteFiles.
		long[] ids = database.queryIds("status<?", new String[] { "200" });
		for (int i = 0; i < ids.length; i++) {
			deleteFiles(ids[i]);
		}
	}

	public void updateTitle(ApkInfoEntry apkInfoEntry) {
		database.setTitle(apkInfoEntry.getDownloadId(), apkInfoEntry.title);
	}

	public void resumeDownload(
			ApkInfoEntry apkInfoEntry) {
		// Shares the single-thread executor with startDownload, so a resume queued after a start
		// runs after it.
		singleExecutor.execute(new ResumeDownloadRunnable(this, apkInfoEntry));
	}

	public void removeDownload(
			ApkInfoEntry apkInfoEntry) {
		taskExecutor.execute(new RemoveDownloadRunnable(this, apkInfoEntry));
	}

	public void restartDownload(
			ApkInfoEntry apkInfoEntry) {
		taskExecutor.execute(new RestartDownloadRunnable(this, apkInfoEntry));
	}

	/**
	 * Both paths are read from the record's row before database.delete runs; the files are removed
	 * only afterwards, and a null path is skipped.
	 */
	void deleteFiles(long appid) {
		String path = getFilePathById(appid);
		String cachepath = getEntityById(appid);
		database.delete(appid);
		if (path != null) {
			StorageUtil.deleteRecursively(path);
		}
		if (cachepath != null) {
			StorageUtil.deleteRecursively(cachepath);
		}
	}

	public void rescanDownloads() {
		taskExecutor.execute(new RescanRunnable(this));
	}

	public void cleanupTasks() {
		taskExecutor.execute(new CleanupRunnable(this));
	}

	public void purgeAllFiles() {
		taskExecutor.execute(new PurgeAllRunnable(this));
	}

	/**
	 * The apk argument is handed back to ManagerObserver as its data and cast there to
	 * ApkInfoEntry, so it must be one.
	 */
	public void observeDownload(
			ApkInfoEntry apkEntity, Object apk) {
		database.observe(apkEntity.getDownloadId(), observer, apk);
	}

	final void stopObserving(ApkInfoEntry apkEntity) {
		database.stopObserving(apkEntity.getDownloadId());
	}

	/**
	 * Broadcasts only when progress rose or the state changed since the entry's last wakeup,
	 * recording the new values first. For example, progress 40 after lastProgress 40 with the same
	 * state sends nothing. A null entry always broadcasts.
	 */
	public void sendWakeup(ApkInfoEntry apkEntity) {
		if (DownloadService.DEBUG) {
		}
		if (apkEntity != null) {
			if (apkEntity.lastProgress < apkEntity.progress || apkEntity.lastState != apkEntity.state) {
				apkEntity.lastProgress = apkEntity.progress;
				apkEntity.lastState = apkEntity.state;
			} else {
				return;
			}
		}

		// Limited to this app's package, so only its own receivers get the wakeup.
		Intent wakeupIntent = new Intent("android.intent.action.dianxin.DOWNLOAD_WAKEUP");
		wakeupIntent.setPackage(DownloadInitializer.getContext()
				.getPackageName());
		DownloadInitializer.getContext().sendBroadcast(wakeupIntent);
	}

	private DownloadObserver createObserver() {
		return new ManagerObserver(this);
	}

	/**
	 * Proceeds only if InstallChecker allows it and the resolved file exists; any exception is
	 * logged, not thrown.
	 */
	public synchronized void installApk(
			ApkInfoEntry apkEntity) {

		if (InstallChecker.isAllowed(true)) {
			try {
				File apk = getFile(apkEntity);
				if (apk != null && apk.exists()) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.fromFile(apk),
							"application/vnd.android.package-archive");
					// Required because the application context used here is not an Activity.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("android.intent.extra.INSTALLER_PACKAGE_NAME",
							DownloadInitializer.getContext().getPackageName());

					DownloadInitializer.getContext().startActivity(i);
				}
			} catch (Exception e) {
				Log.e("AppDownloadManager", e.toString());
			}
		}
	}

	/**
	 * The for loop calls the listener in its update clause, so each listener is fetched in the
	 * body and invoked right after. Listeners run while the set's lock is held.
	 */
	final void notifyChangeListeners(
			ApkInfoEntry entity) {
		onStatusChanged(entity);
		synchronized (changeListeners) {
			DownloadChangeListener listener = null;
			for (Iterator it = changeListeners.iterator(); it.hasNext(); listener
					.onDownloadChanged(entity)) {
				listener = (DownloadChangeListener) it.next();
			}

		}
	}

	/**
	 * Same loop shape as notifyChangeListeners, calling onDownloadComplete on each registered
	 * listener under the set's lock.
	 */
	final void notifyCompleteListeners(
			ApkInfoEntry entity) {
		onStatusChanged(entity);
		synchronized (completeListeners) {
			DownloadCompleteListener listener = null;
			for (Iterator it = completeListeners.iterator(); it.hasNext(); listener
					.onDownloadComplete(entity)) {
				listener = (DownloadCompleteListener) it.next();
			}

		}
	}

	private void onStatusChanged(
			ApkInfoEntry entity) {
	}

	/**
	 * Null listeners and ones already present are ignored, so a listener is notified once per
	 * event.
	 */
	public void addCompleteListener(DownloadCompleteListener listener) {
		if (listener != null) {
			synchronized (completeListeners) {
				if (!completeListeners.contains(listener)) {
					completeListeners.add(listener);
				}
			}
		}
	}

	public void addChangeListener(DownloadChangeListener listener) {
		if (listener != null) {
			synchronized (changeListeners) {
				if (!changeListeners.contains(listener)) {
					changeListeners.add(listener);
				}
			}
		}
	}

	private static DownloadRecords instance = null;
	
	/**
	 * Private, so getInstance is the only way to build one; the database is opened on the
	 * initializer's base context.
	 */
	private DownloadRecords() {
        database = new DownloadDatabase(DownloadInitializer.getContext().getBaseContext());
    }

	public static DownloadRecords getInstance() {
		if (instance == null) {
			instance = new DownloadRecords();
		}
		return instance;

	}

}
