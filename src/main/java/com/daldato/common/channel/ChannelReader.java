/*
 * Reads the channel meta-data once per process and caches it in a static field, so later calls
 * return the first result without asking the package manager again.
 */
package com.daldato.common.channel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The distribution channel, read from the manifest's "channel" meta-data; "" when none is set.
 */
public class ChannelReader {
    private static String channelId;

    public static String getChannelId(Context context) {
        if (channelId == null) {
            Object value = null;
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData != null) {
                    value = info.metaData.get("channel");
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
            // A missing package, missing meta-data or missing key all cache "", so the lookup is
            // never retried.
            channelId = value == null ? "" : value.toString();
        }
        return channelId;
    }
}
