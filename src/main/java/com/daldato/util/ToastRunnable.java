/*
 * Shows a message as a toast, reusing the single Toast held in ToastUtils and updating its text
 * and duration instead of creating a new one each time.
 */
package com.daldato.util;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import com.daldato.webview.util.Log2;

final class ToastRunnable implements Runnable {

	final Context context;
	final String message;
	final int duration;

	ToastRunnable(Context context, String message, int duration) {
		this.context = context;
		this.message = message;
		this.duration = duration;
	}

	@Override
	public void run() {
		// The shared lock keeps creation and reuse of the static toast consistent, and a null
		// context skips everything. Below API level 14, the old toast is cancelled before it is
		// reused.
		synchronized (ToastUtils.toastLock) {
			if (context != null) {
				Log2.debug("sToast msg is :" + message + "version code is : "
						+ Build.VERSION.SDK_INT);
				if (ToastUtils.toast != null) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						ToastUtils.toast.cancel();
					}
					ToastUtils.toast.setText(message);
					ToastUtils.toast.setDuration(duration);
				} else {
					ToastUtils.toast = Toast.makeText(context, message,
							duration);
				}
				ToastUtils.toast.show();
			}
		}
	}
}
