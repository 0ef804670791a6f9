/*
 * Clears the shared error-dialog flag when the error dialog closes, so showErrorDialog and
 * startCheck accept new errors and checks again.
 */
package com.ixrolia.app.update;

import android.content.DialogInterface;

class ErrorDialogDismissListener implements DialogInterface.OnDismissListener {
    final UpdateChecker owner;

    ErrorDialogDismissListener(UpdateChecker owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        UpdateChecker.errorDialogShowing = false;
    }

}
