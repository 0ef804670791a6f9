/*
 * Cancel button handler for the download-ask screen: calls owner.finishWithPreference(), then f()
 * on the ah instance for the application context.
 */
package com.ixrolia.app.update;

import android.view.View;

import com.daldato.appupdate.ah;

class CancelDownloadClickListener implements View.OnClickListener {
    final DownloadAskActivity owner;

    CancelDownloadClickListener(DownloadAskActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.finishWithPreference();
        ah.a(owner.getApplicationContext()).f();
    }

}
