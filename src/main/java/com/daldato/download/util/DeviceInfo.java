/*
 * Collects device, app, network, screen and session facts for a web page host, mostly by asking
 * system services and helper utilities on each call. Version name and code, subscriber and device
 * ids, unique id, locale config, session id and web app params live in static fields, so every
 * instance shares them. All but the web app params are filled on first successful read and then
 * cached. After release drops the context and host, methods that check them return empty or
 * fallback values. Display metrics and the telephony manager, captured at construction, keep
 * working.
 */
package com.daldato.download.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.util.DisplayMetrics;

import com.daldato.common.channel.ChannelReader;
import com.daldato.common.device.DeviceIdProvider;
import com.daldato.webui.WebUIFragment;
import com.daldato.webview.util.BitmapUtils;
import com.daldato.webview.util.FragmentTracker;
import com.daldato.webview.util.Log2;
import com.daldato.webview.util.NetworkUtils;
import com.daldato.webview.util.UrlUtils;
import com.ixrolia.app.util.AppUtils;
import com.daldato.webview.util.SessionIdGenerator;
import com.daldato.util.TaskRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.TimeZone;

/**
 * DeviceInfo 实现设备信息的获取
 */

public class DeviceInfo {
    /**
     * Used for web view size, messages and the channel id; package-visible so SessionIdTask can
     * reach the host and tell it about a new id.
     */
    WebUIFragment host;
    private Context context;
    private TelephonyManager telephonyManager = null;
    private DisplayMetrics displayMetrics;
    /**
     * An empty string, or -1 for versionCode, marks a value not yet read, so a failed read leaves
     * the marker in place and is tried again on the next call.
     */
    private static String versionName = "";
    private static int versionCode = -1;
    private static String subscriberId = "";
    private static String deviceId = "";
    private static String uniqueId = "";
    private static String localeConfig = "";
    /**
     * Package-visible so SessionIdTask can clear and replace it directly.
     */
    static String sessionId = "";
    /**
     * Written only by setWebAppParams, which keeps it non-null, and read by getUrlArgs.
     */
    private static String webAppParams = "";

    public DeviceInfo(WebUIFragment host) {
        super();
        this.host = host;
        context = host.getHostContext();
        // The telephony service and display metrics are fetched once here and stay set after
        // release.
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        displayMetrics = context.getResources().getDisplayMetrics();
    }

    public String getVersionName() {
        if (!"".equals(versionName)) {
            return versionName;
        }
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName;
        } catch (Exception e) {
            Log2.error(e.getMessage());
        }
        return versionName;
    }

    public int getVersionCode() {
        if (versionCode != -1) {
            return versionCode;
        }
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            return versionCode;
        } catch (Exception e) {
            Log2.error(e.getMessage());
        }
        return versionCode;
    }

    public String getSubscriberId() {
        if ("".equals(subscriberId)) {
            subscriberId = telephonyManager.getSubscriberId();
            // A null id is stored as empty, which also means the next call asks the telephony
            // service again.
            if (subscriberId == null) {
                subscriberId = "";
            }
        }
        return subscriberId;
    }

    public String getOperatorName() {
        if (telephonyManager == null) {
            return "";
        } else {
            return telephonyManager.getNetworkOperatorName();
        }
    }

    // 判断网络是否打开
    public boolean isNetworkConnected() {
        return NetworkUtils.isNetworkAvailable();
    }

    // 存储的可用空间大小
    public long getAvailableStorage() {
        return BitmapUtils.getAvailableStorage();
    }

    // 存储的总大小
    public long getTotalStorage() {
        return BitmapUtils.getTotalStorage();
    }

    public String getNetworkType() {
        return FragmentTracker.getNetworkType();
    }

    public int getNetworkSubtype() {
        return FragmentTracker.getNetworkSubtype();
    }

    public int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public int getPlatformId() {
        return 6;
    }

    public String getLocale() {
        return Locale.getDefault().toString();
    }

    /**
     * Raw offset in milliseconds, without daylight saving; a zone eight hours ahead of UTC gives
     * "28800000".
     */
    public String getTimeZoneOffset() {
        return String.valueOf(TimeZone.getDefault().getRawOffset());
    }

    public String getPackageName() {
        if (context != null) {
            return context.getPackageName();
        } else {
            return "";
        }
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getDeviceId() {

        if ("".equals(deviceId) && telephonyManager != null) {
            deviceId = telephonyManager.getDeviceId();
            if (deviceId == null) {
                deviceId = "";
            }
        }

        return deviceId;
    }

    public String getUniqueId() {

        // Cached only once DeviceIdProvider has returned a non-empty id.
        if ("".equals(uniqueId) && context != null) {
            uniqueId = DeviceIdProvider.getUniqueId(context);
        }

        return uniqueId;
    }

    public String getLocaleConfig() {
        if ("".equals(localeConfig) && context != null) {
            InputStreamReader ir = null;
            BufferedReader br = null;
            try {
                // Only the first line of the asset is read, trimmed and cached, so the asset is
                // opened again only while no read has succeeded.
                ir = new InputStreamReader(context.getResources().getAssets().open("lc.txt"));
                br = new BufferedReader(ir);
                localeConfig = br.readLine().trim();
            } catch (Exception e) {
                Log2.error(e.getMessage());
            } finally {
                try {
                    ir.close();
                    br.close();
                } catch (Exception e) {
                    Log2.error(e.getMessage());
                }
            }
        }

        return localeConfig;
    }

    // 系统内存的总大小，单位是MB
    public int getRamSize() {
        return BitmapUtils.getRamSize();
    }

    /**
     * Calls on the same instance are serialized, so they share one generated id instead of each
     * making their own.
     */
    public synchronized String getSessionId() {
        if ("".equals(sessionId) && context != null) {
            sessionId = SessionIdGenerator.create(context);
        }
        Log2.debug("mSessionId is:" + sessionId);
        return sessionId;
    }

    /**
     * false clears the shared id so getSessionId generates a new one; true returns the current id,
     * generating one only if it is still empty.
     */
    public synchronized String resolveSessionId(boolean keepCurrent) {
        if (keepCurrent) {
            // nop
        } else {
            sessionId = "";
        }
        return getSessionId();
    }

    /**
     * Hands a SessionIdTask to TaskRunner; that task replaces the id and reports the new one to
     * the host.
     */
    public void refreshSessionIdAsync() {
        TaskRunner.submit(new SessionIdTask(this));
    }

    /**
     * Returns 0 for landscape and 1 for anything else, including after release, when the context
     * is null.
     */
    public int getOrientation() {
        int flag = 0;
        if (context != null && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            flag = 0;
        } else {
            flag = 1;
        }
        return flag;
    }

    public int getDensityDpi() {
        return displayMetrics.densityDpi;
    }

    public int getScreenHeight() {
        return displayMetrics.heightPixels;
    }

    public int getScreenWidth() {
        return displayMetrics.widthPixels;
    }

    /**
     * With no host or web view, as after release, the screen width is used instead.
     */
    public int getWebViewWidth() {
        if (host != null && host.getWebView() != null) {
            int width = host.getWebView().getWidth();
            Log2.debug("webview width is :" + width);
            // Before the view is laid out it has no width yet: the screen's stands in.
            if (width <= 0) {
                return getScreenWidth();
            }
            return width;
        }
        return getScreenWidth();
    }

    public int getWebViewHeight() {
        if (host != null && host.getWebView() != null) {
            int height = host.getWebView().getHeight();
            Log2.debug("webview height is :" + height);
            // Before the view is laid out it has no height yet: the screen's stands in.
            if (height <= 0) {
                return getScreenHeight();
            }
            return height;
        }
        return getScreenHeight();
    }

    public void release() {
        Log2.debug("Information to destroy");
        this.context = null;
        this.host = null;
    }

    /**
     * Returns empty after release; otherwise BitmapUtils computes the signature with the context.
     */
    public String getSign(String text) {
        if (context == null) {
            return "";
        }

        return BitmapUtils.getSign(text, context);
    }

    /**
     * Drops the message without notice when the host is gone or has no context.
     */
    public void notifyHost(String msg) {
        if (host == null || host.getHostContext() == null) {
            return;
        } else {
            host.handleMessage(msg);
        }
    }

    public String getChannelId() {
        if (host != null && host.getHostContext() != null) {
            return ChannelReader.getChannelId(host.getHostContext());
        } else {
            return "";
        }
    }

    public boolean isExternalStorageAvailable() {
        return AppUtils.isExternalStorageMounted();
    }

    public long getExternalFreeSpace() {
        return BitmapUtils.getExternalFreeSpace();
    }

    /**
     * Version of this page bridge's interface.
     */
    public int getDxSdkVersion() {
        return 1;
    }

    // battery level in percent, -1 when unknown
    public int getBatteryLevel() {
        if (context == null) {
            return -1;
        }
        // Registering a null receiver for the sticky battery broadcast only returns its last
        // intent and leaves no receiver registered.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // For example level 37 with scale 50 gives 74; a missing level (-1) or a non-positive
        // scale gives -1.
        return (level < 0 || scale <= 0) ? -1 : level * 100 / scale;
    }

    /**
     * The URL with the app's common query and the params the page set with setWebAppParams.
     */
    public String getUrlArgs(String url) {
        // After release the URL comes back unchanged, without the common args or the page params.
        if (context == null) {
            return url;
        }
        String result = UrlUtils.buildUrl(context, url);
        if (!"".equals(webAppParams) && result != null) {
            // The page params join with '&' if the built URL already has a query, else with '?';
            // for example p?a=1 with x=2 becomes p?a=1&x=2.
            result += (result.indexOf('?') == -1 ? "?" : "&") + webAppParams;
        }
        return result;
    }

    public void setWebAppParams(String params) {
        webAppParams = params == null ? "" : params;
    }

    public String getWifiMac() {
        if (context == null) {
            return "";
        }
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // A missing wifi service or missing connection info gives an empty string rather than
        // null.
        String mac = wm == null || wm.getConnectionInfo() == null ? null : wm.getConnectionInfo().getMacAddress();
        return mac == null ? "" : mac;
    }
}
