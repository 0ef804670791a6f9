/*
 * Callback that receives the ApkInfoEntry of a download that changed.
 */
package com.daldato.downloadmgr;

import com.daldato.downloadmgr.model.ApkInfoEntry;

public interface DownloadChangeListener {

    void onDownloadChanged(ApkInfoEntry entry);
}
