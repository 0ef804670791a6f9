/*
 * Device, app, screen and session information exposed to page scripts, read through a DeviceInfo
 * built for the host fragment. getSubscriberId, getImei, getToken, getLC, both getSessionID forms,
 * getUrlArgs and getWifiMac are checked with checkPermission and return an empty string when
 * refused. setWebAppParams and reacquireSessionID are also checked and just return when refused.
 * The other getters answer without a check. The class is also the SessionInfoProvider that
 * JsBridgeManager hands out.
 */
package com.daldato.webview.bridge.module;

import com.daldato.webui.WebUIFragment;
import com.daldato.webview.api.SessionInfoProvider;
import com.daldato.download.util.DeviceInfo;

public class InfoModule extends BaseModule implements SessionInfoProvider {
    private final String moduleName = "dianxin_info";
    private DeviceInfo deviceInfo;
    private WebUIFragment host;

    public InfoModule(WebUIFragment host) {
        deviceInfo = new DeviceInfo(host);
        this.host = host;
    }

    @Override
    public String descriptor() {
        return "dianxin_info";
    }

    /**
     * Getters like this one go straight to DeviceInfo with no permission check.
     */
    public String getVersionName() {
        return deviceInfo.getVersionName();
    }

    public int getVersionCode() {
        return deviceInfo.getVersionCode();
    }

    public String getSubscriberId() {
        if (!checkPermission(host, "getSubscriberId"))
            return ""; else
            return deviceInfo.getSubscriberId();
    }

    public String getSimOperatorName() {
        return deviceInfo.getOperatorName();
    }

    public boolean getIsExternalStorageAvailable() {
        return deviceInfo.isExternalStorageAvailable();
    }

    public long getInternalFreeSpace() {
        return deviceInfo.getAvailableStorage();
    }

    public long getExternalFreeSpace() {
        return deviceInfo.getExternalFreeSpace();
    }

    public int getNetworkState() {
        return deviceInfo.getNetworkSubtype();
    }

    public String getNetworkType() {
        return deviceInfo.getNetworkType();
    }

    public int getAndroidSDKVersion() {
        return deviceInfo.getSdkVersion();
    }

    public int getDXSDKVersion() {
        return deviceInfo.getDxSdkVersion();
    }

    public String getLocale() {
        return deviceInfo.getLocale();
    }

    public String getTimeZone() {
        return deviceInfo.getTimeZoneOffset();
    }

    public String getPackageName() {
        return deviceInfo.getPackageName();
    }

    public String getModel() {
        return deviceInfo.getDeviceModel();
    }

    public String getImei() {
        if (!checkPermission(host, "getImei"))
            return ""; else
            return deviceInfo.getDeviceId();
    }

    /**
     * An empty string is the refusal value here, as in the other checked getters.
     */
    public String getToken() {
        if (!checkPermission(host, "getToken"))
            return ""; else
            return deviceInfo.getUniqueId();
    }

    public String getLC() {
        if (!checkPermission(host, "getLC"))
            return ""; else
            return deviceInfo.getLocaleConfig();
    }

    public int getBatteryLevel() {
        return deviceInfo.getBatteryLevel();
    }

    /**
     * Both getSessionID variants are synchronized on this module, so the two can never run at the
     * same time on one instance.
     */
    public synchronized String getSessionID() {
        if (!checkPermission(host, "getSessionID"))
            return ""; else
            return deviceInfo.getSessionId();
    }

    @Override
    public synchronized String getSessionID(boolean keepCurrent) {
        if (!checkPermission(host, "getSessionID"))
            return ""; else
            return deviceInfo.resolveSessionId(keepCurrent);
    }

    public void reacquireSessionID() {
        if (!checkPermission(host, "reacquireSessionID")) {
            return;
        } else {
            deviceInfo.refreshSessionIdAsync();
            return;
        }
    }

    public int getScreenOrientation() {
        return deviceInfo.getOrientation();
    }

    public int getDensityDpi() {
        return deviceInfo.getDensityDpi();
    }

    public int getScreenHeight() {
        return deviceInfo.getScreenHeight();
    }

    public int getScreenWidth() {
        return deviceInfo.getScreenWidth();
    }

    public int getWebViewWidth() {
        return deviceInfo.getWebViewWidth();
    }

    public int getWebViewHeight() {
        return deviceInfo.getWebViewHeight();
    }

    /**
     * Releases the DeviceInfo; JsBridgeManager.destroy calls this.
     */
    @Override
    public void destory() {
        deviceInfo.release();
    }

    /**
     * This is also part of SessionInfoProvider, so native callers pass the same permission check
     * as page scripts.
     */
    @Override
    public String getUrlArgs(String url) {
        if (!checkPermission(host, "getUrlArgs"))
            return ""; else
            return deviceInfo.getUrlArgs(url);
    }

    /**
     * Refused params are dropped with no signal to the page.
     */
    public void setWebAppParams(String params) {
        if (!checkPermission(host, "setWebAppParams")) {
            return;
        } else {
            deviceInfo.setWebAppParams(params);
            return;
        }
    }

    public String getWifiMac() {
        if (!checkPermission(host, "getWifiMac"))
            return ""; else
            return deviceInfo.getWifiMac();
    }
}
