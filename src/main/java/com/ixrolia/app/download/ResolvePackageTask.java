/*
 * Background job that reads the package name from a downloaded APK file and reports a
 * downloadSuccess event with it.
 */
package com.ixrolia.app.download;

import android.content.pm.PackageInfo;

class ResolvePackageTask implements Runnable{

	final DownloadReceiver receiver;
	final String apkPath;
	final String url;
	final String referer;

	ResolvePackageTask(DownloadReceiver downloadReceiver, String path, String downloadUrl, String refer){
		receiver = downloadReceiver;
		apkPath = path;
		url = downloadUrl;
		referer = refer;
	}

	@Override
	public void run() {
		// Without a context, nothing is reported.
		if(receiver.context != null) {
			PackageInfo info = receiver.context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
			String packageName = null;
			if(info != null) {
				packageName = info.packageName;
				// Falls back to the application info's package name. If both are missing, or the
				// archive can't be parsed, the event is sent with a null package name, which drops
				// that key.
				if(packageName == null && info.applicationInfo != null) {
					packageName = info.applicationInfo.packageName;
				}
			}
			receiver.reportEvent("downloadSuccess", url, referer, packageName);
		}
	}

}
