package com.daldato.webview.util;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

/**
 * Makes a new session id: md5 of the android id, the time and a random uuid, in hex.
 */
public class SessionIdGenerator {

    public static String create(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return BitmapUtils.md5(androidId + System.currentTimeMillis() + UUID.randomUUID());
    }
}
