/*
 * Bridges DownloadDatabase callbacks to the ApkInfoEntry passed as observation data. Progress
 * callbacks copy bytes, status and speed onto the entry and notify change listeners. Completion
 * callbacks update the entry, may trigger installation and notify completion listeners. Both paths
 * end with sendWakeup, which broadcasts only if progress or state moved.
 */
package com.daldato.downloadmgr;

import com.daldato.downloadmgr.install.InstallActions;
import com.daldato.downloadmgr.model.ApkInfoEntry;

class ManagerObserver implements DownloadObserver {

	final DownloadRecords manager;

	ManagerObserver(DownloadRecords manager) {
		this.manager = manager;
	}

	@Override
	public void onCompleted(DownloadInfo dl_info, Object data) {
		ApkInfoEntry apkInfoEntry = (ApkInfoEntry) data;
		// Internal status 2 with a successful download counts as finished: observation stops, and
		// auto-install entries use a silent install when the preference (default true) and the
		// initializer allow it, otherwise the system installer is launched. Internal status 1 only
		// stops observation.
		apkInfoEntry.setStatus(manager.toInternalStatus(dl_info.status));
		apkInfoEntry.setCurrentBytes(dl_info.currentBytes);
		// A zero total leaves the previously known total on the entry.
		if (dl_info.totalBytes != 0) {
			apkInfoEntry.setTotalBytes(dl_info.totalBytes);
		}
		apkInfoEntry.extras = dl_info.extras;
		if (apkInfoEntry.getStatus() == 2 && dl_info.isSuccessful()) {
			apkInfoEntry.setCompletedTime(System.currentTimeMillis());
			// refresh the downloadbytes
			apkInfoEntry.setCurrentBytes(dl_info.totalBytes);
			manager.database.stopObserving(apkInfoEntry.getDownloadId());
			if (apkInfoEntry.isAutoInstall()) {
				try {
					boolean silentInstall = StorageUtil.getPrefBoolean(
							DownloadInitializer.getContext().getBaseContext(),
							"boolean_silence_install", true);
					if (silentInstall && DownloadInitializer.canInstallSilently(false)) {
						InstallActions.installSilently(apkInfoEntry);
					} else {
						manager.installApk(apkInfoEntry);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (apkInfoEntry.getStatus() == 1) {
			manager.database.stopObserving(apkInfoEntry.getDownloadId());
		}
		// Speed -1 is set on every completion callback, whatever the outcome.
		apkInfoEntry.setSpeed(-1L);
		manager.notifyCompleteListeners(apkInfoEntry);
		manager.sendWakeup(apkInfoEntry);
	}

	@Override
	public void onChanged(DownloadInfo dl_info,
			Object data) {
		ApkInfoEntry apkInfoEntry = (ApkInfoEntry) data;
		apkInfoEntry.setCurrentBytes(dl_info.currentBytes);
		if (dl_info.totalBytes != 0) {
			apkInfoEntry.setTotalBytes(dl_info.totalBytes);
		}
		apkInfoEntry.extras = dl_info.extras;
		if (dl_info.totalBytes > 0) {
			if (dl_info.currentBytes <= 0) {
			}
		}
		apkInfoEntry.setStatus(manager.toInternalStatus(dl_info.status));
		apkInfoEntry.setSpeed(dl_info.speed);
		manager.notifyChangeListeners(apkInfoEntry);
		manager.sendWakeup(apkInfoEntry);

	}
}
