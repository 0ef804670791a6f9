/*
 * Package, intent, wallpaper and install actions exposed to page scripts through an IntentLauncher
 * built for the host fragment. Every method except destory() is checked with checkPermission under
 * its own name. On refusal it falls back to a fixed value that depends on the return type: an
 * empty string, -1, false, or a plain return for void.
 */
package com.daldato.webview.bridge.module;

import com.daldato.webui.WebUIFragment;
import com.daldato.download.util.IntentLauncher;

public class PackageModule extends BaseModule {
    private final String moduleName = "dianxin_package";
    private IntentLauncher packageHelper;
    private WebUIFragment host;

    public PackageModule(WebUIFragment host) {
        packageHelper = new IntentLauncher(host);
        this.host = host;
    }

    @Override
    public String descriptor() {
        return "dianxin_package";
    }

    /**
     * The JSON string is passed unparsed to IntentLauncher.sendIntent.
     */
    public void sendIntent(String json) {
        if (!checkPermission(host, "sendIntent")) {
            return;
        } else {
            packageHelper.sendIntent(json);
            return;
        }
    }

    public String getPackageList() {
        if (!checkPermission(host, "getPackageList"))
            return ""; else
            return packageHelper.getInstalledPackagesJson();
    }

    /**
     * -1 marks a refusal; any other value comes from the helper.
     */
    public int getVersionCode(String packageName) {
        if (!checkPermission(host, "getVersionCode"))
            return -1; else
            return packageHelper.getVersionCode(packageName);
    }

    /**
     * applyWallpaper, installPackage and removePackage return false on refusal; otherwise they
     * return the helper's result.
     */
    public boolean applyWallpaper(String url) {
        if (!checkPermission(host, "applyWallpaper"))
            return false; else
            return packageHelper.setWallpaper(url);
    }

    public boolean installPackage(String url) {
        if (!checkPermission(host, "installPackage"))
            return false; else
            return packageHelper.installApk(url);
    }

    public boolean removePackage(String packageName) {
        if (!checkPermission(host, "removePackage"))
            return false; else
            return packageHelper.uninstallPackage(packageName);
    }

    @Override
    public void destory() {
        packageHelper.release();
    }

    /**
     * Returns what getPackageNameOf gives for the name, or an empty string when refused.
     */
    public String getPackageState(String packageName) {
        if (!checkPermission(host, "getPackageState"))
            return ""; else
            return packageHelper.getPackageNameOf(packageName);
    }

    public String getVersionName(String packageName) {
        if (!checkPermission(host, "getVersionName"))
            return ""; else
            return packageHelper.getVersionName(packageName);
    }
}
