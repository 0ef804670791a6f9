/*
 * Applies messages to the download progress screen: what 1 closes the activity, what 2 sets the
 * bar to arg1, so arg1 45 shows 45.
 */
package com.ixrolia.app.update;

import android.os.Handler;
import android.os.Message;

class ProgressHandler extends Handler {
    final DownloadProgressActivity owner;

    ProgressHandler(DownloadProgressActivity owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                owner.finish();
                break;

            case 2:
                owner.progressBar.setProgress(msg.arg1);

            default:
        }
    }

}
