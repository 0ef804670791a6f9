/*
 * Bridges calls from a web UI host to Android. JSON strings describe intents that are started as
 * activities, services or broadcasts, and simple calls query installed packages, install a
 * downloaded APK, open the uninstall prompt, or set a downloaded image as wallpaper. The context
 * and package manager are taken from the host once at construction and shared by the instance
 * methods. After release clears all three fields, those methods return their failure values or
 * only log. Downloaded files are found by their source URL through DownloadRecords, so installApk
 * and setWallpaper only work for URLs it has recorded.
 */
package com.daldato.download.util;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.daldato.downloadmgr.DownloadRecords;
import com.daldato.webview.util.BitmapUtils;
import com.daldato.webview.util.Log2;
import com.daldato.webview.permission.PermissionChecker;
import com.daldato.webui.WebUIFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntentLauncher {
    private WebUIFragment host;// Host webui
    private Context context;
    private PackageManager packageManager;

    /**
     * Requires the host to already have a context attached, since its package manager is fetched
     * at once; both are cached here and not re-read on later calls.
     */
    public IntentLauncher(WebUIFragment host) {
        this.host = host;
        context = host.getContext();
        packageManager = context.getPackageManager();
    }

    /**
     * Send the intent to activity/broadcastreceiver/service according to the
     * json.
     * 
     * @param json Include all the intent infos.
     */
    public void sendIntent(String json) {
        Log2.debug("send Intent json is : " + json);

        // Every failure, such as malformed JSON, a missing packageName or no matching activity, is
        // caught below and only logged, so the caller gets no result back.
        try {
            JSONObject jo = new JSONObject(json);
            // sendFlag picks the delivery: 0 starts an activity, 1 a service, 2 a broadcast
            // limited to this app, 3 an open broadcast. A missing sendFlag reads as 0, and any
            // other value does nothing. Absent string fields read as empty strings, which is what
            // the empty checks below test for.
            int sendFlag = jo.optInt("sendFlag");
            String action = jo.optString("action");
            String uri = jo.optString("uri");
            String extras = jo.optString("extras");
            String bundle = jo.optString("bundle");
            String targetPackage = jo.optString("targetPackage");

            switch (sendFlag) {
                case 0: {
                    // A non-empty uri wins over everything else: it is opened as a browsable VIEW
                    // in a new task, and extras, bundle, action, targetPackage, category and flag
                    // are all ignored.
                    if (!"".equals(uri)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                                .addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } else {
                        // Built as MAIN first so that extras and bundle can be attached before the
                        // action or component is decided.
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        if (!"".equals(extras)) {
                            Log2.debug("extras is not null");
                            parseExtras(extras, intent);
                        }
                        if (!"".equals(bundle)) {
                            Log2.debug("bundle is not null");
                            parseBundle(bundle, intent);
                        }

                        // An explicit action replaces MAIN. Without one, packageName is required,
                        // and getString throws if it is absent.
                        if (!"".equals(action)) {
                            intent.setAction(action);
                        } else {
                            String packageName = jo.getString("packageName");
                            String className = jo.optString("className");
                            if ("".equals(className)) {
                                // With only a package name, that package's launch intent is used
                                // and the extras gathered above are copied onto it. It is started
                                // at once, so targetPackage, category and flag are not applied in
                                // this case.
                                intent = packageManager.getLaunchIntentForPackage(packageName).putExtras(intent);
                                context.startActivity(intent);
                                return;
                            } else {
                                // An explicit component bypasses intent resolution, so the class
                                // must exist in that package.
                                ComponentName cn = new ComponentName(packageName, className);
                                intent.setComponent(cn);
                            }
                        }

                        if (!"".equals(targetPackage)) {
                            Log2.debug("targetPackage is : " + targetPackage);
                            intent.setPackage(targetPackage);
                        }
                        // The default flag is 268435456
                        int flags = jo.optInt("flag", Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Only one category is added. It defaults to DEFAULT, which implicit
                        // intents need in order to match activities that declare that category.
                        String category = jo.optString("category", Intent.CATEGORY_DEFAULT);
                        intent.addCategory(category);
                        intent.setFlags(flags);
                        context.startActivity(intent);
                    }
                    break;
                }
                case 1: {
                    if (!"".equals(action)) {
                        Intent intent = new Intent(action);
                        // The action is resolved to a single service. If one is found, its package
                        // and class are set so the intent becomes explicit; otherwise the implicit
                        // intent is started as is.
                        ResolveInfo service = packageManager.resolveService(intent, 0);
                        if (service != null) {
                            intent.setClassName(service.serviceInfo.packageName, service.serviceInfo.name);
                        }
                        context.startService(intent);
                    }
                    break;
                }
                case 2: {
                    if (!"".equals(action)) {
                        Intent intent = new Intent(action);
                        if (!"".equals(uri)) {
                            intent.setData(Uri.parse(uri));
                        }
                        // Restricted to this app's own package, so only receivers inside this app
                        // get the broadcast.
                        intent.setPackage(context.getPackageName());

                        // For this one download action only, the result of the host's
                        // silenceInstall permission check is added under has_permission.
                        if ("android.intent.action.dianxin.DOWNLOAD".equals(action)) {
                            intent.putExtra("has_permission", PermissionChecker.check(host,
                                    "silenceInstall"));
                        }
                        context.sendBroadcast(intent);
                    }
                    break;
                }
                case 3: {
                    if (!"".equals(action)) {
                        Intent intent = new Intent(action);
                        if (!"".equals(uri)) {
                            intent.setData(Uri.parse(uri));
                        }
                        // Unlike case 2, no package is set, so any matching receiver on the device
                        // can get this broadcast.
                        context.sendBroadcast(intent);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        } catch (JSONException e) {
            Log2.error(e.getMessage());
        } catch (ActivityNotFoundException e) {
            Log2.error(e.getMessage());
        } catch (Exception e) {
            Log2.error(e.getMessage());
        }
    }

    /**
     * Parses a JSON array of objects with "type", "key" and "value" into
     * intent extras.
     * 
     * @param extrasStr Include all the types and values
     * @param intent The source intent with parsed extras
     */
    public static void parseExtras(String extrasStr, Intent intent) {
        // Null input leaves the intent untouched.
        if (extrasStr == null || intent == null) {
            return;
        }

        try {
            JSONArray extrasArray = new JSONArray(extrasStr);
            if (extrasArray == null || extrasArray.length() <= 0) {
                return;
            }

            // Expects input like [{"type":"int","key":"n","value":"5"}]. Each entry goes through
            // the first-letter dispatch below.
            for (int i = 0; i < extrasArray.length(); i++) {
                JSONObject extraObject = extrasArray.getJSONObject(i);
                String typeStr = extraObject.optString("type");
                String keyStr = extraObject.optString("key");
                String valueStr = extraObject.optString("value");

                // Entries lacking any of the three fields are skipped. optString turns a JSON
                // number such as 5 into "5", so numeric values may also be given unquoted.
                if ("".equals(typeStr) || "".equals(keyStr) || "".equals(valueStr)) {
                    continue;
                }

                Log2.debug("type is : " + typeStr + " key is : " + keyStr + " value is : " + valueStr);

                // The type is matched only by its first character, and case matters: S String, B
                // boolean, b byte, c char, d double, f float, i int, l long, s short. So a
                // lowercase "boolean" lands in the byte branch, "Integer" matches nothing and is
                // dropped, and a char value keeps only its first character.
                if (typeStr.startsWith("S")) {
                    intent.putExtra(keyStr, valueStr);
                } else if (typeStr.startsWith("B")) {
                    // parseBoolean never throws: anything other than true, in any case, gives
                    // false.
                    intent.putExtra(keyStr, Boolean.parseBoolean(valueStr));
                } else if (typeStr.startsWith("b")) {
                    intent.putExtra(keyStr, Byte.parseByte(valueStr));
                } else if (typeStr.startsWith("c")) {
                    intent.putExtra(keyStr, valueStr.charAt(0));
                } else if (typeStr.startsWith("d")) {
                    intent.putExtra(keyStr, Double.parseDouble(valueStr));
                } else if (typeStr.startsWith("f")) {
                    intent.putExtra(keyStr, Float.parseFloat(valueStr));
                } else if (typeStr.startsWith("i")) {
                    intent.putExtra(keyStr, Integer.parseInt(valueStr));
                } else if (typeStr.startsWith("l")) {
                    intent.putExtra(keyStr, Long.parseLong(valueStr));
                } else if (typeStr.startsWith("s")) {
                    intent.putExtra(keyStr, Short.parseShort(valueStr));
                }
                Log2.debug("parse extras ok");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a JSON object with a "name" and an "extras" array of objects with
     * "type", "key" and "value" into a bundle extra of the intent.
     * 
     * @param bundleStr Include all the types and values
     * @param intent The source intent with parsed extras
     */
    public static void parseBundle(String bundleStr, Intent intent) {
        if (bundleStr == null || intent == null) {
            return;
        }
        Bundle bundle = new Bundle();

        try {
            // Expects {"name":"...","extras":[...]}, with extras entries shaped and typed exactly
            // as in parseExtras.
            JSONObject bundleObject = new JSONObject(bundleStr);
            String bundleName = bundleObject.optString("name");
            // Without a name nothing is attached, because the name is the extra key the bundle is
            // stored under.
            if ("".equals(bundleName)) {
                return;
            } else {
                Log2.debug("bundle name is : " + bundleName);
            }
            String extrasStr = bundleObject.optString("extras");
            // A missing extras field gives an empty string here, which the JSONArray constructor
            // rejects, so no bundle is attached.
            JSONArray extrasArray = new JSONArray(extrasStr);

            for (int i = 0; i < extrasArray.length(); i++) {
                JSONObject extraObject = extrasArray.getJSONObject(i);
                String typeStr = extraObject.optString("type");
                String keyStr = extraObject.optString("key");
                String valueStr = extraObject.optString("value");

                if ("".equals(typeStr) || "".equals(keyStr) || "".equals(valueStr)) {
                    continue;
                }

                Log2.debug("type is : " + typeStr + " key is : " + keyStr + " value is : " + valueStr);

                if (typeStr.startsWith("S")) {
                    bundle.putString(keyStr, valueStr);
                } else if (typeStr.startsWith("B")) {
                    bundle.putBoolean(keyStr, Boolean.parseBoolean(valueStr));
                } else if (typeStr.startsWith("b")) {
                    bundle.putByte(keyStr, Byte.parseByte(valueStr));
                } else if (typeStr.startsWith("c")) {
                    bundle.putChar(keyStr, valueStr.charAt(0));
                } else if (typeStr.startsWith("d")) {
                    bundle.putDouble(keyStr, Double.parseDouble(valueStr));
                } else if (typeStr.startsWith("f")) {
                    bundle.putFloat(keyStr, Float.parseFloat(valueStr));
                } else if (typeStr.startsWith("i")) {
                    bundle.putInt(keyStr, Integer.parseInt(valueStr));
                } else if (typeStr.startsWith("l")) {
                    bundle.putLong(keyStr, Long.parseLong(valueStr));
                } else if (typeStr.startsWith("s")) {
                    bundle.putShort(keyStr, Short.parseShort(valueStr));
                }
                Log2.debug("parse extras ok");
            }
            // The bundle is attached only after the whole loop. Unlike parseExtras, any failing
            // entry means the intent gets no bundle at all, while a list of only skipped entries
            // still attaches an empty bundle.
            intent.putExtra(bundleName, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get the installed packagelist
     * 
     * @return installed packagelist
     */
    public String getInstalledPackagesJson() {
        // Null after release. An empty string then signals no data, as distinct from an empty JSON
        // array.
        if (packageManager == null) {
            return "";
        }

        List<PackageInfo> pInfoList = packageManager.getInstalledPackages(0);
        JSONArray jsonArray = new JSONArray();
        int size = pInfoList.size();
        try {
            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = new JSONObject();
                PackageInfo packageInfo = pInfoList.get(i);
                // Output looks like [{"packageName":"a.b","versionName":"1.0","versionCode":3}]. A
                // null versionName drops that key, because JSONObject.put removes the mapping for
                // a null value.
                jsonObject.put("packageName", packageInfo.packageName);
                jsonObject.put("versionName", packageInfo.versionName);
                jsonObject.put("versionCode", packageInfo.versionCode);
                jsonArray.put(jsonObject);
            }
            return jsonArray.toString();
        } catch (JSONException e) {
            Log2.error(e.getMessage());
        }
        return "";
    }

    /**
     * Get the version code from the package
     * 
     * @param packageName
     * @return
     */
    public int getVersionCode(String packageName) {
        // -1 means the package is not installed or the lookup failed. getPackageInfo throws for
        // unknown packages, and that exception is caught.
        int ret = -1;

        try {
            final PackageInfo pInfo = packageManager.getPackageInfo(packageName, 0);
            ret = pInfo.versionCode;
        } catch (Exception e) {
            Log2.error(e.getMessage());
        }

        return ret;
    }

    /**
     * Get the version name from the package
     * 
     * @param packageName
     * @return
     */
    public String getVersionName(String packageName) {
        // Empty when the package is missing. It can still be null if the installed package
        // declares no version name.
        String ret = "";

        try {
            final PackageInfo pInfo = packageManager.getPackageInfo(packageName, 0);
            ret = pInfo.versionName;
        } catch (Exception e) {
            Log2.error(e.getMessage());
        }

        return ret;
    }

    /**
     * Returns its argument back when that package is installed and an empty string otherwise, so
     * callers can use it as an installed check. Lookup errors are swallowed without logging.
     */
    public String getPackageNameOf(String packageName) {
        String ret = "";
        try {
            final PackageInfo pInfo = packageManager.getPackageInfo(packageName, 0);
            ret = pInfo.packageName;
        } catch (Exception e) {
        }
        Log2.debug("getPackageState packageName is :" + packageName + " result is :" + ret);
        return ret;
    }

    /**
     * Install the downloaded app
     */
    public boolean installApk(String url) {
        // False for a URL with no download record or whose file has been deleted. True only means
        // the installer screen was started, not that installation succeeded.
        try {
            String filePath = DownloadRecords.getInstance().getFilePathByUrl(url);
            if (filePath == null) {
                return false;
            }
            File apkFile = new File(filePath);
            if (!apkFile.exists()) {
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The APK MIME type is what routes this VIEW intent to the system package installer.
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log2.error(e.getMessage());
            return false;
        }
    }

    /**
     * Uninstall the app
     * 
     * @param packageName
     * @return
     */
    public boolean uninstallPackage(String packageName) {
        try {
            // DELETE on a package: URI opens the system uninstall prompt. True means the prompt
            // was started, not that the app was removed.
            Uri packageUri = Uri.parse("package:" + packageName);
            Intent delIntent = new Intent(Intent.ACTION_DELETE, packageUri);
            context.startActivity(delIntent);
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return false;
    }

    /**
     * Set wallpaper
     * 
     * @param url
     */
    public boolean setWallpaper(String url) {
        // Fails at once after release.
        if (host == null || context == null) {
            return false;
        }

        String filePath = DownloadRecords.getInstance().getFilePathByUrl(url);
        Log2.debug("wallpaper filePath is :" + filePath);
        FileInputStream is = null;
        try {
            // State 1 is reported to the host before decoding, and any exception or out-of-memory
            // error reports 3 and returns false. A URL without a download record leaves filePath
            // null, which throws inside this try and so takes that same failure path.
            host.notifyWallpaperState(1);

            String fileName = new File(filePath).getAbsolutePath();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only pass: it fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fileName, options);

            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // The target size is twice the screen width by one screen height.
            int maxWidth = dm.widthPixels * 2;
            int maxHeight = dm.heightPixels;
            int srcWidth = options.outWidth;
            int srcHeight = options.outHeight;
            WallpaperManager wallpaperManager = (WallpaperManager) context
                    .getSystemService(Context.WALLPAPER_SERVICE);
            Log2.debug("targetWidth is :" + maxWidth + " targetHeight is :" + maxHeight
                    + "src width is :" + options.outWidth + " src height is :" + options.outHeight);
            // Only an image exactly at the target size is streamed unchanged. Any other size,
            // larger or smaller, is decoded and rescaled.
            if (maxHeight != srcHeight || maxWidth != srcWidth) {
                options.inJustDecodeBounds = false;
                float sx = 1.0f;
                // The factor shrinks by 0.75 until the source fits. Example: a 1080x1920 screen
                // gives a 2160x1920 target, and a 4000x3000 source needs sx of 1, 0.75, 0.5625,
                // then 0.421875 (1688x1266 fits), so inSampleSize is (int)(2.37+0.5) = 2. A
                // smaller source keeps sx at 1 and inSampleSize at 1.
                while (srcWidth * sx > maxWidth || srcHeight * sx > maxHeight) {
                    sx *= 0.75f;
                }
                options.inSampleSize = (int) (1.0f / sx + 0.5f);
                Log2.debug("inSampleSize is :" + options.inSampleSize);
                Bitmap tmp = BitmapFactory.decodeFile(fileName, options);
                // The subsampled bitmap goes to BitmapUtils.scaleBitmap with the exact target size
                // and ARGB_8888. Both bitmaps are recycled only after setBitmap has used them.
                Bitmap result = BitmapUtils.scaleBitmap(tmp, maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
                wallpaperManager.setBitmap(result);
                tmp.recycle();
                result.recycle();
            } else {
                is = new FileInputStream(new File(fileName));
                // The stream is closed in finally, after setStream has read it.
                wallpaperManager.setStream(is);
            }
        } catch (Exception e) {
            host.notifyWallpaperState(3);
            Log2.error(e.getMessage());
            return false;
        } catch (OutOfMemoryError e) {
            host.notifyWallpaperState(3);
            Log2.error(e.getMessage());
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Drops the references to the host, its context and the package manager so this object no
     * longer holds them. Instance methods then take their failure paths.
     */
    public void release() {
        packageManager = null;
        context = null;
        host = null;
    }
}
