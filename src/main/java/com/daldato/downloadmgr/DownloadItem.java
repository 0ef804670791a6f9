/*
 * Lets a finished download's details travel inside an Intent as a Parcelable. writeToParcel and
 * the Parcel constructor move the same seven fields in the same order.
 */
package com.daldato.downloadmgr;

import android.os.Parcel;
import android.os.Parcelable;

/** A finished download handed to DownloadReceiver with the DOWNLOAD_SUCCESS broadcast. */
public class DownloadItem implements Parcelable {

    public long id;
    public String url;
    public String filePath;
    public String packageName;
    public String extra;
    public String referer;
    public int type;

    public DownloadItem() {
    }

    /**
     * Reads must follow exactly the order writeToParcel writes, because a field added or moved on
     * one side only shifts every later value.
     */
    DownloadItem(Parcel in) {
        id = in.readLong();
        url = in.readString();
        filePath = in.readString();
        packageName = in.readString();
        extra = in.readString();
        referer = in.readString();
        type = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(url);
        out.writeString(filePath);
        out.writeString(packageName);
        out.writeString(extra);
        out.writeString(referer);
        out.writeInt(type);
    }

    /**
     * Parcel uses this to rebuild single items and arrays of them.
     */
    public static final Parcelable.Creator<DownloadItem> CREATOR = new Parcelable.Creator<DownloadItem>() {
        @Override
        public DownloadItem createFromParcel(Parcel in) {
            return new DownloadItem(in);
        }

        @Override
        public DownloadItem[] newArray(int size) {
            return new DownloadItem[size];
        }
    };
}
