/*
 * Mutable record of one download, shared by the manager and its callers. The id stays -1 until
 * setId stores the row id returned by enqueue. setStatus moves state together with status. The
 * byte setters keep progress as a percentage of totalBytes.
 */
package com.daldato.downloadmgr.model;

import java.util.List;

/**
 * A download as the manager's callers see it. status: 0 downloading, 1 paused, 2 done,
 * 6 failed; type: 2 apk, 4 image.
 */
public class ApkInfoEntry {

    public long id = -1;
    public String url;
    public String title;
    public String description;
    public String packageName;
    public String filePath;
    public String referer;
    public String extra;
    public String extras;
    public int type;
    public int status;
    public int state;
    public int lastState;
    public int progress;
    public int lastProgress;
    public long currentBytes;
    public long totalBytes;
    public long speed;
    public long completedTime;
    private boolean autoInstall;

    public ApkInfoEntry() {
    }

    // Only the first URL of the list is downloaded.
    public ApkInfoEntry(String bannerUrl, String packageName, String iconUrl, String title,
            String description, int versionCode, String versionName, String filePath, int type,
            long totalBytes, String referer, List urls, String extra) {
        this.packageName = packageName;
        this.title = title;
        this.description = description;
        this.filePath = filePath;
        this.type = type;
        this.totalBytes = totalBytes;
        this.referer = referer;
        // A null or empty list leaves url null.
        this.url = urls != null && !urls.isEmpty() ? (String) urls.get(0) : null;
        this.extra = extra;
    }

    public long getDownloadId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    // state follows status; DownloadRecords.sendWakeup compares it with lastState.
    public void setStatus(int status) {
        this.status = status;
        // lastState is left alone, so a status change shows up as state differing from lastState.
        this.state = status;
    }

    public void setCurrentBytes(long currentBytes) {
        this.currentBytes = currentBytes;
        // With no known total, progress keeps its last value. For example, 512 of 2048 bytes gives
        // 51200 / 2048 = 25.
        if (totalBytes > 0) {
            progress = (int) (currentBytes * 100 / totalBytes);
        }
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
        // Recomputes progress from the bytes already counted, so a total learned after the bytes
        // arrived still gives the right percentage.
        setCurrentBytes(currentBytes);
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    public void setCompletedTime(long completedTime) {
        this.completedTime = completedTime;
    }

    public boolean isAutoInstall() {
        return autoInstall;
    }
}
