/*
 * Builder for a new download row: setters chain by returning this, and toContentValues turns the
 * collected fields into the ContentValues for a provider record. Defaults set in the constructor
 * (visible, roaming allowed, network types 3, GET, destination type 4) apply unless a setter
 * overrides them. Title, description, MIME type, referer and the notification fields are written
 * only when non-null. Every new row starts with status 190 and zero total bytes.
 */
package com.daldato.downloadmgr;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DownloadRequest {
    /**
     * Follows the JVM assertion setting for DownloadDatabase; when assertions are off, the
     * null-source check in toContentValues is skipped.
     */
    private static final boolean assertionsDisabled = !DownloadDatabase.class.desiredAssertionStatus();
    Uri source;
    private Uri destination;
    private CharSequence title;
    private CharSequence description;
    private int destinationType;
    private List httpHeaders;
    private String mimeType;
    private boolean visibility;
    private int allowedNetworkTypes;
    private boolean allowRoaming;
    private boolean visibleInDownloadsUi;
    private HttpMethod method;
    private CharSequence referer;
    private String notificationExtras;
    private String notificationPackage;

    /**
     * A null uri throws NullPointerException; any scheme is accepted and stored as given.
     */
    public DownloadRequest(Uri uri)
    {
        httpHeaders = new ArrayList();
        visibility = true;
        allowRoaming = true;
        allowedNetworkTypes = 3;
        visibleInDownloadsUi = true;
        method = HttpMethod.GET;
        destinationType = 4;
        if(uri == null)
            throw new NullPointerException("source uri is null");
        String scheme = uri.getScheme();
        if(scheme == null || scheme.equals("http"));
        source = uri;
    }

    /**
     * Saved as a file URI, which toContentValues later writes to the hint column.
     */
    public DownloadRequest setDestination(File file)
    {
        if(file == null)
            throw new NullPointerException("destination file is null");
        else
            destination = Uri.fromFile(file);
        return this;
    }

    public DownloadRequest setReferer(CharSequence referer)
    {
        this.referer = referer;
        return this;
    }

    public DownloadRequest setNotificationExtras(String extras)
    {
        notificationExtras = extras;
        return this;
    }

    public DownloadRequest setNotificationPackage(String packageName)
    {
        notificationPackage = packageName;
        return this;
    }

    public DownloadRequest setTitle(CharSequence title)
    {
        this.title = title;
        return this;
    }

    public DownloadRequest setDescription(CharSequence description)
    {
        this.description = description;
        return this;
    }

    public DownloadRequest setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
        return this;
    }

    public DownloadRequest setDestinationType(int destinationType)
    {
        this.destinationType = destinationType;
        return this;
    }

    /**
     * packageName fills notificationpackage first; a value set through setNotificationPackage
     * replaces it at the end, because put overwrites the same key.
     */
    ContentValues toContentValues(String packageName)
    {
        ContentValues contentvalues = new ContentValues();
        if(!assertionsDisabled && source == null)
            throw new AssertionError();
        contentvalues.put("uri", source.toString());
        contentvalues.put("is_public_api", Boolean.valueOf(true));
        contentvalues.put("notificationpackage", packageName);
        if(destination != null)
            contentvalues.put("hint", destination.toString());
        contentvalues.put("destination", Integer.valueOf(destinationType));
        if(!httpHeaders.isEmpty())
            addHttpHeaders(contentvalues);
        putIfNotNull(contentvalues, "title", title);
        putIfNotNull(contentvalues, "description", description);
        putIfNotNull(contentvalues, "mimetype", mimeType);
        int i;
        // A visible request is stored as 0, a hidden one as 2.
        if(visibility)
            i = 0;
        else
            i = 2;
        contentvalues.put("visibility", Integer.valueOf(i));
        contentvalues.put("allowed_network_types", Integer.valueOf(allowedNetworkTypes));
        contentvalues.put("allow_roaming", Boolean.valueOf(allowRoaming));
        contentvalues.put("is_visible_in_downloads_ui", Boolean.valueOf(visibleInDownloadsUi));
        // Stores the method's string, "GET" unless changed.
        contentvalues.put("request_method", method.getValue());
        contentvalues.put("total_bytes", Integer.valueOf(0));
        contentvalues.put("status", Integer.valueOf(190));
        putIfNotNull(contentvalues, "referer", referer);
        if(notificationExtras != null)
            contentvalues.put("notificationextras", notificationExtras);
        if(notificationPackage != null)
            contentvalues.put("notificationpackage", notificationPackage);
        return contentvalues;
    }

    private void addHttpHeaders(ContentValues contentvalues)
    {
        int i = 0;
        for(Iterator iterator = httpHeaders.iterator(); iterator.hasNext();)
        {
            Pair pair = (Pair)iterator.next();
            String header = (new StringBuilder()).append((String)pair.first).append(": ").append((String)pair.second).toString();
            contentvalues.put((new StringBuilder()).append("http_header_").append(i).toString(), header);
            i++;
        }

    }

    /**
     * Stores value.toString(), so CharSequence fields such as the title are saved as plain
     * strings; a null value leaves the key absent.
     */
    private void putIfNotNull(ContentValues contentvalues, String key, Object value)
    {
        if(value != null)
            contentvalues.put(key, value.toString());
    }

}
