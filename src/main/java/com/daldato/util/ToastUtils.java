/*
 * Posts toast requests to a main-looper handler so callers on any thread can show a message.
 */
package com.daldato.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {
	private static Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Created by ToastRunnable on the first show and reused afterwards.
	 */
	static Toast toast = null;
	static Object toastLock = new Object();

	public ToastUtils() {
	}

	public static void showToast(final Context context, final String msg,
			final int duration) {
		handler.post(new ToastRunnable(context, msg, duration));
	}
}
