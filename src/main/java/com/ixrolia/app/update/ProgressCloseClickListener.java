/*
 * Closes the progress screen only, leaving the download, flags and notifications alone, unlike
 * CancelProgressClickListener.
 */
package com.ixrolia.app.update;

import android.view.View;

class ProgressCloseClickListener implements View.OnClickListener {
    final DownloadProgressActivity owner;

    ProgressCloseClickListener(DownloadProgressActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.finish();
    }

}
