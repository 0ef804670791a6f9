/*
 * Holds the downloads provider's authority and table URI.
 */
package com.daldato.downloadmgr.provider;

import android.net.Uri;

public class DownloadUris {

    public static final String AUTHORITY = "com.ixrolia.app.downloads";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/downloads");
}
