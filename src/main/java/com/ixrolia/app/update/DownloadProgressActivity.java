/*
 * Shows download progress in a dialog-style activity that is itself a download listener registered
 * with ah for its lifetime. The start and progress callbacks convert bytes into a percent and post
 * it as a message to ProgressHandler. The completion callback posts a separate message and
 * unregisters, except for result 2. The keep and cancel buttons delegate to listener classes that
 * receive this activity.
 */
package com.ixrolia.app.update;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daldato.appupdate.ah;
import com.ixrolia.app.R;
import com.ixrolia.app.config.AppConfig;

/**
 * The activity to show progress of downloading.
 *
 */
public class DownloadProgressActivity extends Activity
									implements com.daldato.appupdate.h {
	
	ProgressBar progressBar;
	private ProgressHandler progressHandler;
	ah updateManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_progress);
		// Created before registering with updateManager, so no callback can find a null handler.
		progressHandler = new ProgressHandler(this);
		updateManager = ah
				.a(getApplicationContext());
		
		// Set title;
		String appName = getString(R.string.app_name);
		String msg = getString(R.string.update_downloading_progress,
				appName);
		TextView titleView = (TextView) findViewById(R.id.update_title);
		titleView.setText(R.string.downloading_progress_title);
		
		// Set message;
		TextView msgView = (TextView) findViewById(R.id.update_message);
		msgView.setText(msg);

		// Set progressBar;
		progressBar = (ProgressBar) findViewById(R.id.download_progress_bar);
		progressBar.setMax(100);
		// Starts at 0 of 100 until the first callback's message arrives.
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);

		// Button to close this activity
		Button okButton = (Button) findViewById(R.id.ok_btn);
		okButton.setVisibility(View.VISIBLE);
		okButton.setText(R.string.downloading_progress_keep);
		okButton.setOnClickListener(new ProgressCloseClickListener(this));
		
		// Button to cancel updating
		Button cancelButton = (Button) findViewById(R.id.no_wifi_btn);
		cancelButton.setVisibility(View.VISIBLE);
		cancelButton.setText(R.string.downloading_progress_cancel);
		cancelButton.setOnClickListener(new CancelProgressClickListener(this));
		
		// Registers this activity for download callbacks; it unregisters once the download
		// finishes or the activity is destroyed.
		updateManager.a((com.daldato.appupdate.h) this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the registration made at the end of onCreate.
		updateManager.b(this);
	}
	
	@Override
	public void a(Context context, String fileName, long bytesSoFar,
			long totalBytes) {
		if(AppConfig.DEBUG) {
			Log.d("DownloadProgressActivity", "downloading is started, filename: " +
				 fileName + ", bytes received: " + bytesSoFar + ", total received: " + totalBytes );
		}
		int percent = 0;
		if (totalBytes > 0) {
			// Same percent math as the progress callback, for example 512 of 2048 bytes gives 25;
			// an unknown total shows 0.
			percent = (int) (bytesSoFar * 100 / totalBytes);
		}
		updateProgress(percent);
	}

	@Override
	public void a(Context context, long bytesSoFar, long totalBytes) {
		if(AppConfig.DEBUG) {
			Log.d("DownloadProgressActivity", "downloading progress updated, "+
					 "bytes received: " + bytesSoFar + ", totalBytes: "+ totalBytes);	
		}
		// Unlike the notification listener, a missing total here resets the shown percent to 0
		// rather than keeping the last one.
		int percent = 0;
		if (totalBytes > 0) {
			percent = (int) (bytesSoFar * 100 / totalBytes);
		}
		updateProgress(percent);
	}

	@Override
	public void a(Context context, String fileName,
			boolean success, int retryAfter, String newUri, int result) {
		if(AppConfig.DEBUG) {
			Log.i("DownloadProgressActivity", "downloading completed, "+ 
			"success: " + success + ", filename: " + fileName + ", retryAfter: " +
			retryAfter + ", newUri: " + newUri + ", result: " + result);
		}
		// Result 2 does not count as completion
		if (result != 2) {
			// Completion is sent as what 1, distinct from the what 2 progress messages built in
			// updateProgress.
			progressHandler.sendEmptyMessage(1);
			updateManager.b(this);
		}
	}

	private void updateProgress(int percent) {
		// Progress goes through the handler rather than touching progressBar directly, with the
		// percent carried in arg1.
		Message msg = new Message();
		msg.what = 2;
		msg.arg1 = percent;
		progressHandler.sendMessage(msg);
	}
}
