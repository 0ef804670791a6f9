/*
 * Queued job that starts a download for one URL unless it is already active or tracked, and marks
 * the URL as tracked in progressMap.
 */
package com.ixrolia.app.download;

import com.daldato.downloadmgr.DownloadRecords;
import com.daldato.downloadmgr.model.ApkInfoEntry;

class StartDownloadTask implements Runnable{

	final DownloadReceiver receiver;

	final String url;

	StartDownloadTask(DownloadReceiver downloadReceiver, String downloadUrl) {
		receiver = downloadReceiver;
		url = downloadUrl;
	}

	@Override
	public void run() {
		// 1 means the download is already pending or running
		if (receiver.queryStatus(url) == 1) {
			return;
		}

		// Checking and inserting under one lock keeps two tasks for the same URL from both going
		// on; the 0f entry also makes the listeners act on this URL.
		synchronized (receiver.progressMap) {
			if (receiver.progressMap.containsKey(url)) {
				return;
			}
			receiver.progressMap.put(url, 0f);
		}

		long downloadId = DownloadRecords.getInstance().getIdByUrl(url);
		// An existing record only has its title reset to empty; a new one is started and reported
		// with whatever package name the entry holds.
		if (downloadId != -1) {
			receiver.updateTitle(url, "");
		} else {
			ApkInfoEntry r = new ApkInfoEntry();
			r.title = "";
			r.url = url;

			DownloadRecords.getInstance().startDownload(r);
			receiver.reportEvent("startDownload", url, "", r.packageName);
		}
	}
}
