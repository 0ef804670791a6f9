/*
 * Runs UpdateChecker's check results on the handler's thread: each message code posted by the
 * checker's callbacks maps to one reaction, and exceptions are swallowed so a failing dialog never
 * reaches the looper.
 */
package com.ixrolia.app.update;

import android.os.Handler;
import android.os.Message;

class UpdateHandler extends Handler {
    public static final int MSG_NO_UPDATE = 0;
    public static final int MSG_NETWORK_ERROR = 1;
    public static final int MSG_HAS_NEW_UPDATE = 2;
    final UpdateChecker owner;

    UpdateHandler(UpdateChecker owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case MSG_NO_UPDATE:
                    owner.onNoUpdate();
                    break;
                case MSG_NETWORK_ERROR:
                    owner.onNetworkError();
                    break;
                case MSG_HAS_NEW_UPDATE:
                    // Clears the check flag, then passes true so the ask screen skips the priority
                    // and daily rules.
                    UpdateChecker.checkingUpdate = false;
                    owner.showDownloadAsk(true);
                    break;
            }
        } catch (Exception ignore) {
        }
    }

}
