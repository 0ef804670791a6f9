/*
 * Positive-button listener for the error dialog; it takes no action, and
 * ErrorDialogDismissListener clears the error flag instead.
 */
package com.ixrolia.app.update;

import android.content.DialogInterface;

class ErrorDialogClickListener implements DialogInterface.OnClickListener {
    final UpdateChecker owner;

    ErrorDialogClickListener(UpdateChecker owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
