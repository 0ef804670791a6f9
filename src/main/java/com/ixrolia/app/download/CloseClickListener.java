/*
 * Handles the close button, which only closes the progress screen and does not cancel the
 * download.
 */
package com.ixrolia.app.download;

import android.view.View;

class CloseClickListener implements View.OnClickListener{

	final DownloadProgressActivity activity;

	CloseClickListener(DownloadProgressActivity act) {
		activity = act;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
