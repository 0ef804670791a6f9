/*
 * Handles the cancel button: removes the screen's download record and its progress notification by
 * data URL, then closes the screen.
 */
package com.ixrolia.app.download;

import android.view.View;

class CancelClickListener implements View.OnClickListener{

	final DownloadProgressActivity activity;

	CancelClickListener(DownloadProgressActivity act) {
		activity = act;
	}

	@Override
	public void onClick(View v) {
		DownloadReceiver.cancelDownload(activity, activity.dataUrl);
		activity.finish();
	}
}
