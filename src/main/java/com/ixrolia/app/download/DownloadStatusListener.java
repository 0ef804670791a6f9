/*
 * Handles the download library's completion callbacks for URLs the receiver tracks in progressMap.
 * It first tells the registered progress screen, if any, that the download ended, then cancels the
 * download's progress notification. A status 2 entry with a file path and context is installed
 * when it is an APK, or reported otherwise. A status 6 entry gets a completion notification. After
 * either, the URL stops being tracked.
 */
package com.ixrolia.app.download;

import android.util.Log;

import com.daldato.downloadmgr.DownloadCompleteListener;
import com.daldato.downloadmgr.model.ApkInfoEntry;
import com.ixrolia.app.config.AppConfig;

import java.io.File;

class DownloadStatusListener implements DownloadCompleteListener{

	final DownloadReceiver receiver;

	DownloadStatusListener(DownloadReceiver downloadReceiver) {
		receiver = downloadReceiver;
	}

	@Override
	public void onDownloadComplete(ApkInfoEntry r) {
		if(r == null) {
			return;
		}

		// Callbacks for URLs never started through StartDownloadTask, or already cleaned up, are
		// ignored.
		if (!receiver.progressMap.containsKey(r.url)) {
			return;
		}

		if (AppConfig.DEBUG) {
			Log.e("Download", "URL:"+r.url+" status: " + r.status);
			Log.e("XXXDownload", "URL:"+r.url+" currentLen: " + r.currentBytes
					+ " totalLen:" + r.totalBytes
					+ ",app.download_id="+r.id);
		}

		// Only a finished (2) or failed (6) download is over; a paused one (1) goes on when resumed.
		if (DownloadReceiver.listener != null && (r.status == 2 || r.status == 6)) {
			DownloadReceiver.listener.onDownloadFinished(r.url,
					r.status == 2);
		}

		if (r.status == 2) {
			// Notification ids are the download id cast to int, matching showProgressNotification.
			receiver.notificationManager.cancel((int) r.id);

			String installPath = r.filePath;
			// Without a file path or context, nothing is installed, and the URL stays in
			// progressMap and permissionUrls.
			if(installPath != null && receiver.context != null) {
				if (receiver.isApkDownload(r.url)) {
					// The permission flag comes from the original download request.
					if(receiver.permissionUrls.contains(r.url)) {
						receiver.processSuccessfulDownload(installPath, true, r.url, r.referer);
					} else {
						receiver.processSuccessfulDownload(installPath, false, r.url, r.referer);
					}
				} else {
					receiver.reportEvent("downloadSuccess", r.url, r.referer, "");
				}
				synchronized (receiver.progressMap) {
					receiver.progressMap.remove(r.url);
				}
				synchronized (receiver.permissionUrls) {
					receiver.permissionUrls.remove(r.url);
				}
			}

		} else if (r.status == 6) {
			receiver.notificationManager.cancel((int) r.id);

			String name;
			if (r.filePath != null) {
				// Shows the file name, e.g. Game.apk for /sdcard/download/Game.apk, or the
				// record's title when there is no path.
				name = new File(r.filePath).getName();
			} else {
				name = r.title;
			}

			receiver.showCompleteNotification((int) r.id, name);
			synchronized (receiver.progressMap) {
				receiver.progressMap.remove(r.url);
			}
			synchronized (receiver.permissionUrls) {
				receiver.permissionUrls.remove(r.url);
			}
		} else if (r.status == 5) {
			// Status 5 only removes the progress notification; the URL stays tracked.
			receiver.notificationManager.cancel((int) r.id);
		}
	}
}
