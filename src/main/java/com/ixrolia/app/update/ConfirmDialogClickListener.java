/*
 * Positive-button listener for the up-to-date dialog; it takes no action, so the click only lets
 * AlertDialog close itself.
 */
package com.ixrolia.app.update;

import android.content.DialogInterface;

class ConfirmDialogClickListener implements DialogInterface.OnClickListener {
    final UpdateChecker owner;

    ConfirmDialogClickListener(UpdateChecker owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
