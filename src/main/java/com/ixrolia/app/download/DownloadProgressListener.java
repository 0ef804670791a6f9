/*
 * Callbacks that carry a download's progress and its end, keyed by data URL.
 */
package com.ixrolia.app.download;

public interface DownloadProgressListener {
	
	public void onProgressUpdate(String dataUrl, int progress);
	
	public void onDownloadFinished(String dataUrl, boolean success);

}
