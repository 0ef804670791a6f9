/*
 * Handles the library's change callbacks for tracked URLs. It works out a whole percentage,
 * redraws the progress notification with it, and forwards it to the registered progress screen.
 */
package com.ixrolia.app.download;

import android.util.Log;

import com.daldato.downloadmgr.DownloadChangeListener;
import com.daldato.downloadmgr.model.ApkInfoEntry;
import com.ixrolia.app.config.AppConfig;

import java.io.File;

class DownloadUpdateListener implements DownloadChangeListener{

	final DownloadReceiver receiver;

	DownloadUpdateListener(DownloadReceiver downloadReceiver) {
		receiver = downloadReceiver;
	}

	@Override
	public void onDownloadChanged(ApkInfoEntry r) {
		if(r == null) {
			return;
		}

		if(!receiver.progressMap.containsKey(r.url)) {
			return;
		}

		if (AppConfig.DEBUG) {
			Log.e("Download", "URL:"+r.url+" currentLen: " + r.currentBytes
					+ " totalLen:" + r.totalBytes
					+ ",app.download_id="+r.id);
		}

		String name;
		if (r.filePath != null) {
			name = new File(r.filePath).getName();
		} else {
			name = r.title;
		}
		float progress;
		if (r.totalBytes != 0) {
			// Whole percentage; for example, 512000 of 2048000 bytes gives 51200000 / 2048000 =
			// 25.
			progress = (r.currentBytes * 100L / r.totalBytes);
			receiver.showProgressNotification((int) r.id, r.url, (int) progress, name);
		} else {
			// Unknown total length: creep the progress forward a little on each update
			synchronized (receiver.progressMap) {
				// Once the sum passes 90, 80 is shown and the stored value is no longer raised, so
				// every later update shows 80. The cast relies on the entry being a Float, as
				// StartDownloadTask stores 0f.
				progress = (Float) receiver.progressMap.get(r.url) + 0.2f;
				if (progress > 90) {
					progress = 80;
				} else {
					receiver.progressMap.put(r.url, progress);
				}
			}
			receiver.showProgressNotification((int) r.id, r.url, (int) progress, name);
		}
		if (DownloadReceiver.listener != null) {
			// The screen gets the same whole value as the notification.
			DownloadReceiver.listener.onProgressUpdate(r.url, (int) progress);
		}
	}
}
