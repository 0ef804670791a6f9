/*
 * Key listener for the check spinner, which can't be cancelled: Back calls c() on updateManager
 * when present, dismisses the spinner and clears checkingUpdate; Search is consumed; other keys
 * pass through.
 */
package com.ixrolia.app.update;

import android.content.DialogInterface;
import android.view.KeyEvent;

class ProgressKeyListener implements DialogInterface.OnKeyListener {

    final UpdateChecker owner;

    ProgressKeyListener(UpdateChecker owner) {
        this.owner = owner;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (owner.updateManager != null) {
                    owner.updateManager.c();
                }
                // With the dialog nulled, a late onNoUpdate shows nothing, and onNetworkError too
                // unless a download is running.
                owner.dismissProgressDialog();
                UpdateChecker.checkingUpdate = false;
                return true;
            case KeyEvent.KEYCODE_SEARCH:
                return true;
            default:
                return false;
        }
    }

}
