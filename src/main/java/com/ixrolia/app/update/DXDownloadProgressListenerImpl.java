/*
 * Turns download callbacks into status-bar notifications: an ongoing progress notification with id
 * 1 and a dismissable error notification with id 2. The start and progress callbacks compute a
 * percent and redraw notification 1. The completion callback redraws through the same helper in
 * finished mode, which removes notification 1, resets UpdateChecker's downloading state and then
 * either passes a null v to ah on success or posts notification 2 on failure. lastPercent carries
 * the most recent percent into the completion call, and notificationManager is fetched lazily on
 * first use.
 */
package com.ixrolia.app.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.daldato.appupdate.ah;
import com.daldato.appupdate.v;
import com.ixrolia.app.R;
import com.ixrolia.app.activity.IxroLiaActivity;
import com.ixrolia.app.config.AppConfig;
import com.ixrolia.app.util.NotificationStyle;

/**
 * Implementation of DX's download progress listener.
 */
public class DXDownloadProgressListenerImpl implements com.daldato.appupdate.h {
    /**
     * Looked up from the first callback's context and reused afterwards; showErrorNotification
     * relies on it already being set by showProgressNotification.
     */
    private NotificationManager notificationManager;
    private int lastPercent;

    @Override
    public void a(Context context, String fileName,
            long bytesSoFar, long totalBytes) {
        if (AppConfig.DEBUG) {
            Log.v("DXDownloadProgressListenerImpl",
                    "onDownloadStart, bytesSoFar:" + bytesSoFar + ", totalBytes:" + totalBytes);
        }

        int percent = 0;
        if (totalBytes > 0) {
            // Integer percent, multiplied before dividing so fractions are not lost early; for
            // example 3,000,000 of 12,000,000 bytes gives 25. A zero or negative total leaves it
            // at 0.
            percent = (int) (bytesSoFar * 100 / totalBytes);
        }

        if (notificationManager == null) {
            notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // Remove the download error notification shown last time
        notificationManager.cancel(2);

        showProgressNotification(context, percent, false, false, 0);
    }

    @Override
    public void a(Context context, long bytesSoFar, long totalBytes) {
        if (AppConfig.DEBUG) {
            Log.v("DXDownloadProgressListenerImpl",
                    "onUpdateProgress, bytesSoFar:" + bytesSoFar + ", totalBytes:" + totalBytes);
        }

        int percent = lastPercent;

        // Updates with no known total or no bytes yet are ignored, leaving both the notification
        // and lastPercent unchanged.
        if (totalBytes > 0 && bytesSoFar > 0) {
            percent = (int) (bytesSoFar * 100 / totalBytes);
            showProgressNotification(context, percent, false, false, 0);
        }
    }

    @Override
    public void a(Context context, String fileName,
            boolean success, int retryAfter, String newUri, int result) {
        if (AppConfig.DEBUG) {
            Log.v("DXDownloadProgressListenerImpl",
                    "onDownloadComplete, filename:" + fileName + ","
                            + "success:" + success + ", retryAfter:" + retryAfter +
                            ", newUri:" + newUri + ", result:" + result);
        }

        // Clear previous download progress notification.
        showProgressNotification(context, lastPercent, true, success, result);

        // Reset the downloading state
        if (result != 2) {
            UpdateChecker.resetDownloading();
           
        }
    }

    private void showProgressNotification(Context context, int percent, boolean isFinished,
            boolean isSuccess, int result) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // Remember the last percent for download complete adoption
        lastPercent = percent;

        // In finished mode notification 1 is cancelled whatever the outcome, so a failed download
        // never leaves a stale ongoing progress bar.
        if (isFinished) {
            // Remove the progress display
            notificationManager.cancel(1);
            UpdateChecker.resetDownloading();

            if (isSuccess) {
                ah.a(context.getApplicationContext()).a((v) null);
            } else {
                // Show download error notification
                if (result != 1) {
                    showErrorNotification(context, result);
                } else {
                    // Result 1 posts no error notification; it is only logged in debug builds.
                    if (AppConfig.DEBUG) {
                        Log.e("DXDownloadProgressListenerImpl", "download error:"
                                + "result=" + result);
                    }
                }
            }
        } else {
            // Each progress redraw sets the shared downloading flag; the finished branch above is
            // where it is reset.
            UpdateChecker.downloading = true;
            Intent intent = new Intent(context, DownloadProgressActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Tapping the progress notification opens DownloadProgressActivity;
            // FLAG_UPDATE_CURRENT keeps and updates an existing matching pending intent on each
            // redraw instead of creating a new one.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification();
            String packageName = context.getPackageName();
            // Using custom layout
            RemoteViews contentView = new RemoteViews(packageName,
                    R.layout.updating_progress);
            contentView.setImageViewResource(R.id.notification_icon,
                    R.drawable.aside_logo);
            String appName = context.getString(R.string.app_name);
            String msg = context.getString(R.string.update_downloading_progress, appName);
            contentView.setTextViewText(R.id.update_title, msg);
            contentView.setTextViewText(R.id.progress_text, "" + percent + "%");
            contentView.setProgressBar(R.id.download_progress_bar, 100, percent, false);

            int textColor = NotificationStyle.getTextColor();
            // A zero color means none was supplied, so the layout's own text colors are kept.
            if (textColor != 0) {
                contentView.setTextColor(R.id.update_title, textColor);
                contentView.setTextColor(R.id.progress_text, textColor);
            }

            notification.icon =  R.drawable.aside_logo;
            notification.when = 0;
            // The ongoing flag keeps the notification from being swiped away, while zero defaults
            // and null sound and vibrate keep repeated redraws silent.
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            notification.defaults = 0;
            notification.sound = null;
            notification.vibrate = null;
            notification.contentIntent = contentIntent;
            notification.tickerText = msg;
            notification.contentView = contentView;
            // Reusing id 1 replaces the previous progress notification instead of stacking a new
            // one per update.
            notificationManager.notify(1, notification);
        }
    }
    
    /**
     * Precondition: notificationManager is non-null, which holds because its only caller sets it
     * first.
     */
    private void showErrorNotification(Context context, int result) {
        if (AppConfig.DEBUG) {
            Log.v("DXDownloadProgressListenerImpl",
                    "showDownloadErrorNotification, "
                            + " result:" + result);
        }

        // Result codes are grouped onto five messages: 7, 3 and 9 give the disk text, 4 and 5 the
        // network text, 6 the bad-request text, 2 the no-network text, and any other code the
        // generic text.
        String text = null;
        // Pick the error message by result code
        if (result == 7
                || result == 3
                || result == 9) {
            text = context.getString(R.string.update_download_error_disk);
        } else if (result == 4
                || result == 5) {
            text = context.getString(R.string.update_download_error_network);
        } else if (result == 6) {
            text = context.getString(R.string.update_download_error_bad_request);
        } else if (result == 2){
            text = context.getString(R.string.update_download_error_no_network);
        } else {
            text = context.getString(R.string.update_download_error_others);
        }

        if (AppConfig.DEBUG) {
            Log.e("DXDownloadProgressListenerImpl", "download error:" + "result=" + result);
        }

        Intent intent = new Intent(context, IxroLiaActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        String title = context.getString(R.string.update_notify_check_failed);
        Notification notification = new Notification(R.drawable.aside_logo,
                title, 0);
        // Auto-cancel removes the error notification when it is tapped, and the tap opens
        // IxroLiaActivity in a new task.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.setLatestEventInfo(context, title, text, contentIntent);

        // Id 2 is the one the start callback cancels, so starting a new download clears the
        // previous error.
        notificationManager.notify(2, notification);
    }

}
