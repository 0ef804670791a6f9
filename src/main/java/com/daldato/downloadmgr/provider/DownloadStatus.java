package com.daldato.downloadmgr.provider;

/**
 * Status values of a download row: 190 pending, 192 running, 193 paused, 2xx success,
 * 4xx/5xx errors (490 canceled, 491 no such row, 494 unhandled HTTP code, 495 transfer error).
 */
public class DownloadStatus {

    public static boolean isStatusSuccess(int status) {
        // Any 2xx counts, not only 200.
        return status >= 200 && status < 300;
    }

    public static boolean isStatusError(int status) {
        return status >= 400 && status < 600;
    }

    public static boolean isStatusCompleted(int status) {
        // 490 and 491 lie in the error range, so canceled and deleted rows count as completed.
        return isStatusSuccess(status) || isStatusError(status);
    }

    public static boolean isStatusCanceled(int status) {
        return status == 490;
    }

    // 491 is what DownloadRecords answers for a URL whose row is gone.
    public static boolean isStatusDeleted(int status) {
        return status == 491;
    }
}
