package com.daldato.base.url;

import android.content.Context;
import android.os.Build;

import com.daldato.common.channel.ChannelReader;
import com.daldato.common.device.DeviceIdProvider;
import com.ixrolia.app.util.AppUtils;

import java.net.URLEncoder;
import java.util.Locale;

/**
 * The "net params" every backend request carries: app version, channel, locale, device model,
 * SDK level and the device id.
 */
public class UrlParams {

    /**
     * Returns the query without a leading '?' or '&', values URL-encoded.
     */
    public static String build(Context context) {
        // Keys are fixed and in a set order. vc and sdk are numbers and go in as they are; every
        // string value passes through encode.
        StringBuilder buf = new StringBuilder();
        buf.append("vc=").append(AppUtils.getVersionCode(context));
        buf.append("&vn=").append(encode(AppUtils.getVersionName(context)));
        buf.append("&ch=").append(encode(ChannelReader.getChannelId(context)));
        buf.append("&lc=").append(encode(Locale.getDefault().toString()));
        buf.append("&model=").append(encode(Build.MODEL));
        buf.append("&sdk=").append(Build.VERSION.SDK_INT);
        buf.append("&id=").append(encode(DeviceIdProvider.getUniqueId(context)));
        return buf.toString();
    }

    private static String encode(String value) {
        try {
            // A null value or an encoding failure gives an empty value, so the key still appears
            // as "key=".
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
