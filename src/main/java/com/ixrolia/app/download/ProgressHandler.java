/*
 * Runs the activity's messages on the handler's thread: what 1 closes the screen, what 2 sets the
 * bar to arg1, and other codes are ignored.
 */
package com.ixrolia.app.download;

import android.os.Handler;
import android.os.Message;

class ProgressHandler extends Handler{

	final DownloadProgressActivity activity;

	ProgressHandler(DownloadProgressActivity act) {
		activity = act;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
            activity.finish();
			break;
		case 2:
			activity.progressBar.setProgress(msg.arg1);
			break;
		}
	}

}
