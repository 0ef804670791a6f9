package com.daldato.webview.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import com.ixrolia.app.util.AppUtils;

import java.io.File;
import java.security.MessageDigest;

/**
 * Storage, memory, signing, bitmap and share helpers of the web UI.
 */
public class BitmapUtils {

    /**
     * The external cache directory when the SD card is mounted, else null (the web view then
     * keeps a smaller app cache).
     */
    public static File getCacheStatus(Context context) {
        if (!AppUtils.isExternalStorageMounted()) {
            return null;
        }
        // Can still be null when the directory cannot be made.
        return context.getExternalCacheDir();
    }

    // free bytes of the internal data partition
    public static long getAvailableStorage() {
        StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
        // The long getters keep blocks times size from overflowing int on large partitions.
        return fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
    }

    public static long getTotalStorage() {
        StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
        return fs.getBlockCountLong() * fs.getBlockSizeLong();
    }

    // free bytes of the SD card, 0 when it is not mounted
    public static long getExternalFreeSpace() {
        if (!AppUtils.isExternalStorageMounted()) {
            return 0;
        }
        StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
    }

    // total memory in MB
    public static int getRamSize() {
        Context context = com.daldato.downloadmgr.DownloadInitializer.getContext();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // totalMem is in bytes and the division truncates: 3 GiB gives 3072.
        return (int) (info.totalMem / (1024 * 1024));
    }

    /**
     * md5 of the text followed by the app's signing certificate, "" when it can't be read.
     */
    public static String getSign(String s, Context context) {
        try {
            android.content.pm.Signature[] sigs = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // Only the first signature counts; with none the text is hashed alone.
            String cert = (sigs != null && sigs.length > 0) ? sigs[0].toCharsString() : "";
            return md5(s + cert);
        } catch (Exception e) {
            Log2.error(e.getMessage());
            // Callers get "" on failure, not an exception.
            return "";
        }
    }

    public static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest(s.getBytes("UTF-8"))) {
                // & 0xff keeps negative bytes at two hex digits, giving 32 lowercase characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // A null s also ends up here, as an IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    // draws src stretched into a new width x height bitmap
    public static Bitmap scaleBitmap(Bitmap src, int width, int height, Bitmap.Config config) {
        Bitmap result = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(result);
        // A null source rectangle takes the whole of src; the aspect ratio is not kept, and
        // filtering smooths the stretch.
        canvas.drawBitmap(src, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * Opens the share chooser (titled title) with subject and text, and the image when given.
     */
    public static void share(Context context, Uri image, String subject, String title, String content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // An image share is typed as an image; otherwise the text alone is sent.
        intent.setType(image != null ? "image/*" : "text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        if (image != null) {
            intent.putExtra(Intent.EXTRA_STREAM, image);
        }
        Intent chooser = Intent.createChooser(intent, title);
        // Needed to start an activity from a context that is not an Activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
