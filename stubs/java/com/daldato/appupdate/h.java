package com.daldato.appupdate;

import android.content.Context;

/**
 * Stand-in for the update library's download progress listener: start, progress, complete.
 * Result codes: 0 done, 1 cancelled, 2 no network, 3 disk write failed, 4 network failed,
 * 5 transfer cut short or server error, 6 bad request, 7 file not creatable, 9 no storage.
 */
public interface h {
    void a(Context context, String fileName, long bytesSoFar, long totalBytes);

    void a(Context context, long bytesSoFar, long totalBytes);

    void a(Context context, String fileName, boolean success, int retryAfter, String newUri, int result);
}
