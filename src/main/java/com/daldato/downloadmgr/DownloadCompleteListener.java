/*
 * Callback that receives the ApkInfoEntry of a download that completed.
 */
package com.daldato.downloadmgr;

import com.daldato.downloadmgr.model.ApkInfoEntry;

public interface DownloadCompleteListener {

    void onDownloadComplete(ApkInfoEntry entry);
}
