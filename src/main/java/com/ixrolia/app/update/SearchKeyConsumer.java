package com.ixrolia.app.update;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Swallows the Search key on each dialog built by UpdateChecker.createDialog by returning true for
 * it; other keys return false so default handling runs.
 */
final class SearchKeyConsumer implements DialogInterface.OnKeyListener {

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                return true;
            default:
                return false;
        }
    }
}
