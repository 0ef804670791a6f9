/*
 * Static helpers for display metrics, bitmap loading, package version info, APK install intents,
 * first-start and upgrade checks, and the current process name. Screen width, density, version
 * code and version name are cached in static fields after the first successful lookup, so later
 * calls ignore their Context. The first-start and upgrade checks read the shared preferences file
 * through SharedPrefs.
 */
package com.ixrolia.app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.daldato.webview.util.Log2;
import com.ixrolia.app.config.AppConfig;

import java.io.File;

@SuppressWarnings("deprecation")
public class AppUtils {
    private static int screenWidth;
    static int versionCode = -1;
    static String versionName;
    private static float density;

    public static int getScreenWidth(Context context) {
        // 0 means not yet read. The width is read once from the default display and kept, so later
        // rotation does not change the returned value.
        if (screenWidth == 0) {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            screenWidth = dm.widthPixels;
        }
        return screenWidth;
    }

    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 3 dp at density
        // 1.5 gives 4.5 + 0.5 = 5.0, cast to 5.
        return (int) (dp * getDensity(context) + 0.5f);
    }

    public static Bitmap loadBitmap(Context context, int resId) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // inScaled false decodes the resource at its stored pixel size without density scaling.
        // The bitmap is then tagged with the display density, so drawing treats its pixels as
        // native.
        opts.inScaled = false;
        Resources res = context.getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId, opts);
        bitmap.setDensity(res.getDisplayMetrics().densityDpi);
        return bitmap;
    }

    public static float getDensity(Context context) {
        // Cached like getScreenWidth, with 0 marking a value not yet read.
        if (density == 0) {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            density = dm.density;
        }
        return density;
    }

    /**
     * The web UI's error page, bundled in assets: error.html?v=version&lang=the UI language.
     */
    public static String buildErrorPageUrl(Context context, int version) {
        // The language comes from the resource configuration's locale. For example, version 12 and
        // language en give error.html?v=12&lang=en.
        return "file:///android_asset/error.html?v=" + version + "&lang="
                + context.getResources().getConfiguration().locale.getLanguage();
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    public static int getVersionCode(Context context) {
        int curVer = -1;
        // -1 marks an empty cache. A failed lookup leaves the cache empty and returns -1, so the
        // next call tries again.
        if (versionCode != -1) {
            curVer = versionCode;
        } else {
            try {
                PackageManager packagemanager = context.getPackageManager();
                String pkgName = context.getPackageName();
                PackageInfo info = packagemanager.getPackageInfo(pkgName,
                        PackageManager.GET_UNINSTALLED_PACKAGES);
                curVer = info.versionCode;
                versionCode = curVer;
            } catch (Exception e) {
                if (AppConfig.DEBUG) {
                    e.printStackTrace();
                }
            }
        }
        return curVer;
    }

    public static String getVersionName(Context context) {
        String curName = null;
        // null means not cached, so a lookup whose versionName is null is repeated on every call.
        if (versionName != null) {
            curName = versionName;
        } else {
            try {
                PackageManager packagemanager = context.getPackageManager();
                String pkgName = context.getPackageName();
                PackageInfo info = packagemanager.getPackageInfo(pkgName,
                        PackageManager.GET_UNINSTALLED_PACKAGES);
                curName = info.versionName;
                versionName = curName;
            } catch (PackageManager.NameNotFoundException e) {
                if (AppConfig.DEBUG) {
                    e.printStackTrace();
                }
            }
        }
        return curName;
    }

    public static void installApk(Context context, String path) {
        try {
            Intent installIntent;
            File file = new File(path);
            // A missing file does nothing, and any exception from starting the activity is logged,
            // not thrown.
            if (file.exists()) {
                installIntent = new Intent("android.intent.action.VIEW");
                installIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                // NEW_TASK lets a non-Activity context start the installer.
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(installIntent);
            }
        } catch (Exception e) {
            Log2.error(e.getMessage());
        }
    }

    public static boolean isFirstStart(Context context) {
        // Defaults to true while the key has never been written.
        return SharedPrefs.getBoolean(context, "pref_first_start", true);
    }

    public static boolean isUpgraded(Context context) {
        int savedVersion = SharedPrefs.getInt(context, "old_version_code", -1);
        // True when no version has been stored (-1) or the stored code is lower than the installed
        // one. For example, stored 5 with installed 6 gives true, while stored 6 gives false.
        return (savedVersion == -1 || (savedVersion != -1 && savedVersion < AppUtils.getVersionCode(context)));
    }

    public static String getCurrentProcessName(Context context) {
        String processName = null;
        int mypid = Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns null when no running entry has this process's PID.
        for (ActivityManager.RunningAppProcessInfo procInfo : am.getRunningAppProcesses()) {
            if (procInfo.pid == mypid) {
                processName = procInfo.processName;
                break;
            }
        }
        return processName;
    }
}
