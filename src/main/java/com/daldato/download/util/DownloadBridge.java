/*
 * Lets a web page host start, requeue, pause, cancel and query downloads in the shared
 * DownloadRecords store, keyed by download URL. The bridge registers itself as a DownloadObserver
 * when it is built and must be detached to unregister. Each change notification is posted as a
 * DownloadReportTask, which calls buildDownloadReport. That method picks the items the current
 * page may see, by referer or by subscription, into a JSON progress report, and broadcasts newly
 * finished items for installation. Most methods do nothing, or return false, -1 or null, once the
 * host is detached or has no context.
 */
package com.daldato.download.util;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.daldato.downloadmgr.DownloadInitializer;
import com.daldato.downloadmgr.DownloadItem;
import com.daldato.downloadmgr.DownloadObserver;
import com.daldato.downloadmgr.DownloadObserverRegistry;
import com.daldato.downloadmgr.DownloadRecords;
import com.daldato.downloadmgr.model.ApkInfoEntry;
import com.daldato.webview.permission.PermissionChecker;
import com.daldato.webview.stat.StatReporter;
import com.daldato.webui.WebUIFragment;
import com.daldato.webview.util.FragmentTracker;
import com.daldato.webview.util.Log2;
import com.daldato.util.TaskRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge of Download API.
 */
public class DownloadBridge implements DownloadObserver {
    /**
     * Package-visible so DownloadReportTask can check the host and hand it the report; null after
     * detach.
     */
    WebUIFragment host;
    // download URL -> set of page URLs that also receive its progress reports
    private HashMap subscriptions;

    public DownloadBridge(WebUIFragment host) {
        this.host = host;
        subscriptions = new HashMap();
        // Every bridge built is registered here, and only detach unregisters it.
        DownloadObserverRegistry.getInstance().register(this);
    }

    /**
     * The host is cleared first, so a report task already posted finds no host and does nothing.
     */
    public void detach() {
        this.host = null;
        DownloadObserverRegistry.getInstance().unregister(this);
    }

    /**
     * Start a download if url doesn't exist in table, otherwise requeue it.
     *
     * @param req
     *            JSON string, which contains download infos.
     */
    public void startDownload(String req) {
        Log2.debug("startDownload :" + req);

        // check arguments
        if (req == null || host == null || host.getHostContext() == null) {
            return;
        }

        try {
            JSONObject jo = new JSONObject(req);
            // getString throws when a key is missing, so a request without downloadURL, title or
            // description ends in the outer catch with nothing started.
            String downloadURL = jo.getString("downloadURL");
            if (downloadURL == null) {
                return;
            }
            int downloadType = jo.optInt("type");
            // A URL already in the records is restarted instead of added a second time; a non-zero
            // type from the page is passed along.
            if (DownloadRecords.getInstance().getIdByUrl(downloadURL) != -1) {
                requeueDownload(downloadURL, downloadType);
                return;
            }
            String title = jo.getString("title");
            String description = jo.getString("description");
            String bannerURL = jo.optString("id");
            String iconURL = jo.optString("iconURL");
            String ext = jo.optString("ext");

            // The page's referer is stored on the entry; buildDownloadReport later matches it to
            // decide which page receives progress reports.
            String referer = host.getReferer();

            ArrayList<String> values = new ArrayList<String>();
            values.add(downloadURL);

            ApkInfoEntry downloadItem = new ApkInfoEntry(bannerURL, null, iconURL, title,
                    description, 0, null, null, 0, 0, null, values, null);
            downloadItem.referer = referer;
            downloadItem.extra = ext;

            // set download type
            if (downloadType != 0) {
                downloadItem.type = downloadType;
            }
            DownloadRecords.getInstance().startDownload(downloadItem);

            // report
            JSONObject jsonObject = new JSONObject();
            // The stat event is sent as a one-element JSON array; a failure here is only printed
            // and does not undo the download already started.
            JSONArray array = new JSONArray();

            try {
                jsonObject.put("k", "startDownload");
                jsonObject.put("url", downloadURL);
                jsonObject.put("referer", referer);
                jsonObject.put("net", FragmentTracker.getNetworkType());
                array.put(jsonObject);
                StatReporter.report(array.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException ex) {
            Log.w("ZQX", ex);
        }
    }

    /**
     * Cancel a downloading task.
     *
     * @return true if removed, false if not found.
     */
    public boolean cancelDownload(String url) {
        if (host == null || host.getHostContext() == null || url == null) {
            return false;
        }
        // Any non-negative id counts as found; the record is then removed through a bare entry
        // that carries only that id.
        long id = DownloadRecords.getInstance().getIdByUrl(url);
        if (id >= 0) {
            // New a DownloadItem.
            ApkInfoEntry tmp = new ApkInfoEntry();
            tmp.setId(id);
            DownloadRecords.getInstance().removeDownload(tmp);
            return true;
        }
        return false;
    }

    /**
     * Pause a downloading task.
     *
     * @return true if pause, false not found.
     */
    public boolean pauseDownload(String url) {
        if (host == null || host.getHostContext() == null || url == null) {
            return false;
        }
        long id = DownloadRecords.getInstance().getIdByUrl(url);
        if (id >= 0) {
            // As in cancelDownload, a task holding just the id is enough to address the record.
            ApkInfoEntry tmp = new ApkInfoEntry();
            tmp.setId(id);
            DownloadRecords.getInstance().pause(tmp);
            return true;
        }
        return false;
    }

    /**
     * Requeue an existing download.
     *
     * @param url
     *            download url.
     * @return true if requeue, false if not.
     */
    private boolean requeueDownload(String url, int type) {
        if (host == null || host.getHostContext() == null || url == null) {
            return false;
        }
        long id = DownloadRecords.getInstance().getIdByUrl(url);
        if (id >= 0) {
            // The entry carries the id together with the URL, the current page's referer and any
            // non-zero type.
            ApkInfoEntry tmp = new ApkInfoEntry();
            tmp.setId(id);
            tmp.url = url;
            tmp.referer = host.getReferer();
            if (type != 0) {
                tmp.type = type;
            }
            DownloadRecords.getInstance().restartDownload(tmp);
            return true;
        }
        return false;
    }

    /**
     * get status of a downloading item.
     *
     * @param url
     *            download Url in table
     * @return status code for the page, -1 if it can't be queried.
     */
    public synchronized int getDownloadStatus(String url) {
        // The -1 for a missing host or URL is the same code toJsStatus gives for an error status,
        // so the page cannot tell the two apart.
        if (host == null || host.getHostContext() == null || url == null) {
            return -1;
        }
        return toJsStatus(DownloadRecords.getInstance().getStatusByUrl(url));
    }

    // Maps a provider status to the code reported to the page.
    private int toJsStatus(int status) {
        // Order matters: success is tested first, then the specific codes, and the general error
        // check last, so 490 keeps its own code 5 whatever isStatusError says of it; for example
        // 193 gives 3 and any unmatched status gives -2.
        if (com.daldato.downloadmgr.provider.DownloadStatus.isStatusSuccess(status)) {
            return 4;
        } else if (status == 192
                || status == 190
                || status == 1) {
            return 1;
        } else if (status == 490) {
            return 5;
        } else if (status == 193) {
            return 3;
        } else if (com.daldato.downloadmgr.provider.DownloadStatus.isStatusError(status)) {
            return -1;
        }
        return -2;
    }

    /**
     * get completed downloads
     *
     * @return results in JSONObject or null if nothing.
     */
    public String getCompletedUrls() {
        if (host == null || host.getHostContext() == null) {
            return null;
        }

        ContentResolver resolver = host.getHostContext().getContentResolver();
        Cursor cursor = null;
        JSONObject jsonResult = new JSONObject();
        JSONArray downloads = new JSONArray();
        try {
            // Reads the provider directly for rows whose status column equals 200, selecting only
            // the uri column; the result looks like {"urls":[{"url":...}]}.
            cursor = resolver.query(com.daldato.downloadmgr.provider.DownloadUris.CONTENT_URI,
                    new String[]{"uri"},
                    "status = ?",
                    new String[]{String.valueOf(200)},
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                while (true) {
                    JSONObject item = new JSONObject();
                    item.put("url", cursor.getString(0));
                    downloads.put(item);
                    // Stops on the last row or when the cursor cannot advance, so each row is read
                    // once.
                    if (cursor.isLast() || !cursor.moveToNext()) {
                        break;
                    }
                }
                if (downloads.length() > 0) {
                    jsonResult.put("urls", downloads);
                    return jsonResult.toString();
                }
            }
            // No rows and any exception both give null; the finally block closes the cursor in
            // every case.
            return null;
        } catch (Exception ex) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * get download path by url
     *
     * @param url
     *            download url
     * @return download file path, or null
     */
    public String getDownloadPath(String url) {
        if (host == null || host.getHostContext() == null || url == null) {
            return null;
        }
        return DownloadRecords.getInstance().getFilePathByUrl(url);
    }

    /**
     * Add subscription for download report, pending until a download is
     * finished and the result is reported.
     *
     * @param reportURL
     * @param requestURL
     */
    public void addSubscription(String reportURL, String requestURL) {
        if (reportURL == null || requestURL == null) {
            // ignore
            return;
        }
        HashSet set = null;
        if (subscriptions.containsKey(reportURL)) {
            set = (HashSet) subscriptions.get(reportURL);
        }
        // add into list
        if (set == null) {
            set = new HashSet();
        }
        // The set ignores repeats, so adding the same pair twice keeps a single entry.
        set.add(requestURL);
        subscriptions.put(reportURL, set);
    }

    /**
     * Remove subscription for download report.
     *
     * @param reportURL
     * @param requestURL
     */
    public void removeSubscription(String reportURL, String requestURL) {
        if (reportURL == null || requestURL == null) {
            // ignore
            return;
        }

        HashSet set = null;
        if (subscriptions.containsKey(reportURL)) {
            set = (HashSet) subscriptions.get(reportURL);
        }
        // remove from list
        if (set != null && set.contains(requestURL)) {
            // Removing the last URL leaves an empty set under the key instead of deleting the key.
            set.remove(requestURL);
        }
    }

    @Override
    public synchronized void onDownloadsChanged(Collection items) {
        TaskRunner.postToMain(new DownloadReportTask(this, items));
    }

    /**
     * Package-visible for DownloadReportTask. Returns the report JSON for the current page, or
     * null when nothing matches, the host is gone or JSON building fails.
     */
    String buildDownloadReport(Collection items) {
        if (host == null) {
            return null;
        }

        JSONObject jsonDownload = new JSONObject();
        JSONArray reports = new JSONArray();

        HashSet set = null;

        try {
            String referer = host.getReferer();

            ArrayList<DownloadItem> listInstall = new ArrayList<DownloadItem>();
            for (com.daldato.downloadmgr.provider.DownloadInfo e : (Collection<com.daldato.downloadmgr.provider.DownloadInfo>) items) {
                boolean deleted = com.daldato.downloadmgr.provider.DownloadStatus.isStatusError(e.status)
                        || com.daldato.downloadmgr.provider.DownloadStatus.isStatusCanceled(e.status)
                        || com.daldato.downloadmgr.provider.DownloadStatus.isStatusDeleted(e.status);

                // Only statuses 1 and 192, completed ones, and failed, canceled or deleted ones go
                // on; every other item is skipped for both the report and installation.
                if (e.status != 1
                        && e.status != 192
                        && !com.daldato.downloadmgr.provider.DownloadStatus.isStatusCompleted(e.status)
                        && !deleted) {
                    continue;
                }

                if (subscriptions.containsKey(e.url)) {
                    // if we have subscription for it, retrieve them
                    set = (HashSet) subscriptions.get(e.url);
                } else {
                    set = null;
                }

                // A page sees an item it started (same referer) or one whose URL it subscribed to;
                // with a null page referer nothing is reported, though the install step below
                // still runs.
                if (referer != null && (referer.equals(e.referer) || set != null && set.contains(referer))) {
                    // send report
                    JSONObject jo = new JSONObject();
                    long total = e.totalBytes;
                    // At success the total stands in for current bytes, so progress shows
                    // complete; total 500 with current 480 reports 500.
                    long current = com.daldato.downloadmgr.provider.DownloadStatus.isStatusSuccess(e.status) ? e.totalBytes : e.currentBytes;
                    jo.put("url", e.url);
                    jo.put("totalBytes", total);
                    // Failed or removed downloads report -1 as progress.
                    jo.put("currentBytes", deleted ? -1 : current);
                    reports.put(jo);
                }

                // silence install
                if (e.referer != null
                        && com.daldato.downloadmgr.provider.DownloadStatus.isStatusSuccess(e.status)
                        && !e.installNotified) {
                    DownloadItem item = new DownloadItem();
                    item.id = e.id;
                    item.url = e.url;
                    item.filePath = e.fileName;
                    item.type = e.type;
                    item.packageName = e.packageName;
                    item.extra = e.extra;
                    item.referer = e.referer;
                    listInstall.add(item);
                    // The flag keeps the same object from being broadcast again on a later change,
                    // and it is set whether or not this page got a report for the item.
                    e.installNotified = true;
                }
            }

            if (listInstall.size() > 0) {
                DownloadItem[] list = new DownloadItem[listInstall.size()];
                listInstall.toArray(list);
                // All newly finished items go out in one broadcast, together with whether the host
                // holds the silenceInstall permission, and the broadcast is limited to this app's
                // package.
                Intent sendIntent = new Intent("android.intent.action.dianxin.DOWNLOAD_SUCCESS");
                sendIntent.putExtra("download_item", list);
                sendIntent.putExtra("has_permission",
                        PermissionChecker.check(host, "silenceInstall"));
                sendIntent.setPackage(DownloadInitializer.getContext().getPackageName());
                DownloadInitializer.getContext()
                        .sendBroadcast(sendIntent);
            }

            // With no matching reports null is returned, even if an install broadcast was sent.
            if (reports.length() > 0) {
                jsonDownload.put("downloads", reports);
                return jsonDownload.toString();
            }
        } catch (JSONException e) {
            // A JSON failure ends the loop early; items already marked installNotified stay marked
            // although their broadcast is never sent.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Delegates to the store without filtering by referer, so it is not limited to this page's
     * downloads.
     */
    public void pauseAll() {
        if (host == null || host.getHostContext() == null) {
            return;
        }
        DownloadRecords.getInstance().pauseAll();
    }

    public void resumeAll() {
        if (host == null || host.getHostContext() == null) {
            return;
        }
        DownloadRecords.getInstance().resumeAll();
    }

    public void cancelAll() {
        if (host == null || host.getHostContext() == null) {
            return;
        }
        DownloadRecords.getInstance().cancelAll();
    }
}
