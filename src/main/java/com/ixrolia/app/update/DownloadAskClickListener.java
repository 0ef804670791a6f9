/*
 * Forwards a click on the download-ask screen to the activity's openMarket().
 */
package com.ixrolia.app.update;

import android.view.View;

class DownloadAskClickListener implements View.OnClickListener {
    final DownloadAskActivity owner;

    DownloadAskClickListener(DownloadAskActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.openMarket();
    }

}
