package com.daldato.downloadmgr.provider;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.daldato.downloadmgr.DownloadConstants;

import java.io.File;
import java.io.IOException;

public class DownloadHelpers {

    public static String guessMimeType(String url) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        // A URL without an extension gives null, so the type stays unknown.
        if (ext == null || ext.length() == 0) {
            return null;
        }
        // MimeTypeMap keys are lowercase, so "APK" or "JPG" still match.
        ext = ext.toLowerCase();
        // Handled directly, so apks get the installer's type whatever the platform table holds.
        if ("apk".equals(ext)) {
            return "application/vnd.android.package-archive";
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    /**
     * The file a URL downloads to: DownloadConstants' apk, image or other directory on external
     * storage (by mime type), named after the URL's last path segment. The same URL and type
     * always give the same path, so the file can be found again from the URL.
     */
    public static String generateSaveFile(Context context, String url, String hint,
            String contentDisposition, String contentLocation, String mimeType, int destination,
            long contentLength, boolean isPublicApi) throws IOException {
        String dir = DownloadConstants.othersDir;
        if (mimeType != null && mimeType.startsWith("application/vnd.android.package")) {
            dir = DownloadConstants.apksDir;
        } else if (mimeType != null && mimeType.startsWith("image/")) {
            dir = DownloadConstants.imagesDir;
        }
        File base = new File(Environment.getExternalStorageDirectory(), dir);
        // An existing directory is used as it is. If a missing one cannot be created, an
        // IOException is thrown.
        if (!base.isDirectory() && !base.mkdirs()) {
            throw new IOException("cannot create " + base);
        }
        String name = Uri.parse(url).getLastPathSegment();
        // A URL that ends in "/" or has no path gets a fixed name.
        if (name == null || name.length() == 0) {
            name = "downloadfile";
        }
        // Anything but letters, digits, '_', '.' and '-' becomes '_'. Example: "my app(1).apk"
        // gives "my_app_1_.apk".
        return new File(base, name.replaceAll("[^\\w.\\-]", "_")).getPath();
    }
}
