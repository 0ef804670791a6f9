/*
 * Turns download broadcasts into downloads tracked with the download manager library, and reacts
 * to their progress and completion. For a download request, the receiver checks for mounted
 * external storage and notes the URL in permissionUrls when the intent says so. It then queues a
 * StartDownloadTask, which puts the URL in progressMap; that entry is what makes the change and
 * complete listeners registered in initialize act on it. Those listeners call back here to draw
 * notifications keyed by download id, install APKs and report events. Success broadcasts and
 * package installs are only installed or reported here. Provider queries and notification methods
 * synchronize on the receiver, while the two collections are locked on themselves.
 */
package com.ixrolia.app.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.daldato.webview.stat.StatReporter;
import com.daldato.webview.util.FragmentTracker;
import com.daldato.webview.util.Log2;
import com.daldato.util.TaskRunner;
import com.daldato.downloadmgr.DownloadItem;
import com.daldato.downloadmgr.DownloadChangeListener;
import com.daldato.downloadmgr.DownloadCompleteListener;
import com.daldato.downloadmgr.DownloadRecords;
import com.daldato.downloadmgr.model.ApkInfoEntry;
import com.daldato.downloadmgr.provider.DownloadStatus;
import com.daldato.downloadmgr.provider.DownloadUris;
import com.ixrolia.app.R;
import com.ixrolia.app.activity.IxroLiaActivity;
import com.ixrolia.app.util.AppUtils;
import com.ixrolia.app.util.NotificationStyle;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadReceiver extends BroadcastReceiver {
    /**
     * Application context, set on the first broadcast; the query methods check it for null before
     * touching the provider.
     */
    Context context;
    /**
     * Raw map from URL to a Float progress. A key's presence means the listeners follow that URL,
     * and the value only matters when the total size is unknown. Guarded by synchronizing on the
     * map itself.
     */
    HashMap progressMap;
    /**
     * URLs whose download request carried has_permission true; read when the download finishes to
     * pick the install flag, and removed then.
     */
    HashSet permissionUrls;
    NotificationManager notificationManager;
    /**
     * Both listeners keep a reference to this receiver and read its fields directly.
     */
    private DownloadCompleteListener statusListener = new DownloadStatusListener(this);
    private DownloadChangeListener updateListener = new DownloadUpdateListener(this);

    /**
     * Static so the activity can register without a receiver instance; it holds only the last
     * listener set, and the activity sets it on resume and clears it on pause.
     */
    static DownloadProgressListener listener;

    public static void setProgressListener(DownloadProgressListener progressListener) {
        listener = progressListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null context or intent is dropped before any state is set up.
        if (context == null || intent == null) {
            return;
        }

        // Setup runs once per instance, using the application context rather than the one passed
        // to onReceive.
        if (this.context == null) {
            initialize(context.getApplicationContext());
        }

        String action = intent.getAction();

        if ("android.intent.action.dianxin.DOWNLOAD".equals(action)) {
            // Without mounted external storage, the request is refused with a toast and nothing is
            // queued.
            if (!AppUtils.isExternalStorageMounted()) {
                Toast.makeText(context, R.string.ixrolia_error_nosdcard, Toast.LENGTH_LONG).show();
                return;
            }
            String url = intent.getDataString();
            // has_permission defaults to false when the extra is absent.
            boolean hasPermission = intent.getBooleanExtra("has_permission", false);
            startDownload(url, hasPermission);
        } else if ("android.intent.action.dianxin.DOWNLOAD_SUCCESS".equals(action)
                && intent.hasExtra("download_item")) {
            Parcelable[] extra = intent.getParcelableArrayExtra("download_item");
            if (extra != null) {
                // Elements that are not DownloadItem are skipped; each matching item is handled
                // and logged on its own.
                for (Parcelable parcelable : extra) {
                    if (parcelable instanceof DownloadItem) {
                        DownloadItem downloadItem = (DownloadItem) parcelable;
                        // Type 2 items are installed only when the provider holds a row with the
                        // same URL and file path; type 2 items without such a row are skipped, not
                        // reported.
                        if (downloadItem.type == 2) {
                            if (!isRecordedDownload(downloadItem.url, downloadItem.filePath)) {
                                continue;
                            }
                            boolean hasPermission = intent.getBooleanExtra("has_permission", false);
                            if (hasPermission) {
                                processSuccessfulDownload(downloadItem.filePath, true,
                                        downloadItem.url, downloadItem.referer);
                            } else {
                                processSuccessfulDownload(downloadItem.filePath, false,
                                        downloadItem.url, downloadItem.referer);
                            }
                        } else {
                            reportEvent("downloadSuccess", downloadItem.url, downloadItem.referer, "");
                        }

                        Log2.debug("downloadItem is :" + downloadItem.filePath
                                + " type is :" + downloadItem.type
                                + " size is :" + extra.length);
                    }
                }
            }
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            // For a package: URI, the scheme-specific part is the package name; for example,
            // package:com.example.app gives com.example.app.
            reportEvent("installed", "", "", intent.getData().getSchemeSpecificPart());
        }
    }

    private void initialize(Context context) {
        // The collections exist before the listeners are added, since the listeners read
        // progressMap as soon as a callback arrives.
        this.context = context;

        progressMap = new HashMap();
        permissionUrls = new HashSet();
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        DownloadRecords.getInstance().addCompleteListener(statusListener);
        DownloadRecords.getInstance().addChangeListener(updateListener);
    }

    /**
     * A null URL is ignored. The URL goes into permissionUrls before the task is handed to
     * TaskRunner, so the flag is in place by the time the download can finish.
     */
    public void startDownload(String url, boolean hasPermission) {
        if (url == null) {
            return;
        }

        if (hasPermission) {
            synchronized (permissionUrls) {
                permissionUrls.add(url);
            }
        }

        TaskRunner.submit(new StartDownloadTask(this, url));
    }

    boolean updateTitle(String url, String appName) {

        // A negative id means there is no record, and the method returns false; otherwise an entry
        // holding only the id, URL and title is sent to updateTitle.
        long downloadId = DownloadRecords.getInstance().getIdByUrl(url);

        if (downloadId < 0) {
            return false;
        }

        ApkInfoEntry r = new ApkInfoEntry();
        r.setId(downloadId);
        r.url = url;
        r.title = appName;

        DownloadRecords.getInstance().updateTitle(r);

        return true;
    }

    public static boolean cancelDownload(Context context, String dataUrl) {

        // Static so the progress screen can call it with its own context. A URL with no record
        // returns false and leaves notifications alone. The removal entry carries only the id, and
        // the same id cast to int names the progress notification, so both are removed together.
        long downloadId = DownloadRecords.getInstance().getIdByUrl(dataUrl);

        if (downloadId < 0) {
            return false;
        }

        ApkInfoEntry r = new ApkInfoEntry();
        r.setId(downloadId);

        DownloadRecords.getInstance().removeDownload(r);

        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.cancel((int) r.id);

        return true;
    }

    /**
     * Returns mapStatus of the first provider row whose uri column equals url. It returns -1 when
     * there is no context, no cursor, no row or any exception, so -1 covers both a failed lookup
     * and an error status.
     */
    synchronized int queryStatus(String url) {
        if (context == null) {
            return -1;
        }
        Cursor cur = null;
        ContentResolver resolver = context.getContentResolver();
        try {
            cur = resolver.query(DownloadUris.CONTENT_URI,
                    new String[]{
                            "status",
                    }, "uri=?", new String[]{url}, null);
            if(cur == null){
                return -1;
            }

            if (!cur.moveToFirst()) {
                return -1;
            } else {
                return mapStatus(cur.getInt(0));
            }
        } catch (Exception e) {
            return -1;
        } finally {
            // Closed in finally, so the cursor is released on every return path, including
            // exceptions.
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * True when the first row for the URL has the APK MIME type or a file path ending in .apk in
     * any letter case, e.g. /sdcard/Game.APK. False when there is no context, no row, or any
     * exception.
     */
    final synchronized boolean isApkDownload(String url) {
        if (context == null) {
            return false;
        }
        boolean ret = false;
        Cursor cur = null;
        ContentResolver resolver = context.getContentResolver();

        try {
            cur = resolver.query(DownloadUris.CONTENT_URI,
                    new String[]{"mimetype",
                            "_data", }, "uri=?", new String[]{url}, null);
            if (cur == null || !cur.moveToFirst()) {
                return false;
            } else {
                String mimeType = cur.getString(0);
                String filePath = cur.getString(1);
                if ("application/vnd.android.package-archive".equals(mimeType)
                        || (filePath != null && filePath.toLowerCase().endsWith(".apk"))) {
                    ret = true;
                } else {
                    ret = false;
                }
                return ret;
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    // Checks that the download provider holds a record for the url with this file
    private synchronized boolean isRecordedDownload(String url, String filePath) {
        // Unlike the other queries, this walks every row for the URL, since one URL may have rows
        // with different files; null arguments or no context give false.
        if (context == null || url == null || filePath == null) {
            return false;
        }
        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(DownloadUris.CONTENT_URI,
                    new String[]{"_data", }, "uri=?", new String[]{url}, null);
            if (cur == null) {
                return false;
            }
            while (cur.moveToNext()) {
                if (filePath.equals(cur.getString(0))) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    // Maps a provider status code to the receiver's own status values
    private int mapStatus(int status) {
        // Success is tested first, so a success code never reaches the later branches. For
        // example, 193 maps to 2 and 490 to 4; a code that matches no branch and is not an error
        // gives -2.
        if (DownloadStatus.isStatusSuccess(status)) {
            return 3;
        }
        else if (status == 192
                || status == 190) {
            return 1;
        }
        else if (status == 490) {
            return 4;
        }
        else if (status == 193) {
            return 2;
        }
        else if (DownloadStatus.isStatusError(status)) {
            return -1;
        }

        return -2;
    }

    synchronized void showProgressNotification(int notificationId, String url, int progress, String fileName) {
        // The download URL is the intent data, and PendingIntent matching compares data. Each
        // download therefore gets its own PendingIntent, and FLAG_UPDATE_CURRENT refreshes its
        // title extra.
        Intent i = new Intent(context, DownloadProgressActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setData(Uri.parse(url));
        i.putExtra("title",fileName);

        PendingIntent pi = PendingIntent.getActivity(this.context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        String text = this.context.getString(R.string.ixrolia_download_progress_text, fileName);

        Notification n = new Notification();

        RemoteViews notificationView = new RemoteViews(this.context.getPackageName(), R.layout.notification_download_progress);
        notificationView.setImageViewResource(R.id.ntf_dp_icon, R.drawable.ntf_icon_ixrolia);
        notificationView.setTextViewText(R.id.ly_dp_title, text);
        // For example, a progress of 25 shows "25%" and fills a quarter of the bar, whose max is
        // 100.
        notificationView.setTextViewText(R.id.ntf_dp_progress, progress + "%");
        notificationView.setProgressBar(R.id.ly_dp_progressBar, 100, progress, false);
        int color = NotificationStyle.getTextColor();
        // A color of 0 keeps the layout's own text colors.
        if (color != 0) {
            notificationView.setTextColor(R.id.ly_dp_title, color);
            notificationView.setTextColor(R.id.ntf_dp_progress, color);
        }

        n.icon = R.drawable.ntf_icon_ixrolia;

        n.when = 0;
        // The ongoing flag keeps the notification from being cleared by the user. Notifying again
        // with the same id replaces it, which is how each progress update redraws it.
        n.flags = Notification.FLAG_ONGOING_EVENT;
        n.defaults = 0;
        n.contentIntent = pi;
        n.tickerText = text;

        n.contentView = notificationView;

        notificationManager.notify(notificationId, n);
    }

    synchronized void showCompleteNotification(int notificationId, String fileName) {
        // Uses the same id as the progress notification, so it takes that notification's place.
        // FLAG_AUTO_CANCEL removes it once tapped, and the tap opens IxroLiaActivity rather than
        // the progress screen.
        String contentMessage = fileName + " "
                + context.getString(R.string.ixrolia_download_complete);

        Intent notificationIntent = new Intent(context, IxroLiaActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);
        String title = context.getString(R.string.ixrolia_download_complete);
        Notification notification = new Notification(R.drawable.ntf_icon_ixrolia, title, 0);
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.setLatestEventInfo(context, title, contentMessage, contentIntent);

        notificationManager.notify(notificationId, notification);
    }

    void processSuccessfulDownload(String apkPath, boolean hasPermission, String dataUrl, String sourceUrl) {
        // The install starts right away from the file path; finding the package name for the
        // report is queued separately through ResolvePackageTask.
        AppUtils.installApk(context, apkPath);
        TaskRunner.submit(new ResolvePackageTask(this, apkPath, dataUrl, sourceUrl));
    }

    void reportEvent(String event, String dataUrl, String sourceUrl, String packageName) {
        // Sends one event as a single-element JSON array, with the current network type added. A
        // key given a null value is left out, since org.json's put removes the key on null; a
        // JSONException is only printed.
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            json.put("k", event);
            json.put("url", dataUrl);
            json.put("referer", sourceUrl);
            json.put("packageName", packageName);
            json.put("net", FragmentTracker.getNetworkType());
            array.put(json);
            StatReporter.report(array.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
