/*
 * Shows the progress of one download, named by the URL in the launching intent; the progress
 * notification opens this screen. While resumed, the screen is the receiver's static progress
 * listener. Callbacks for other URLs are dropped, and matching ones become handler messages, so
 * the progress bar and finish() run on the main thread. Close only leaves the screen, while cancel
 * removes the download first. A new intent swaps in a new URL and text.
 */
package com.ixrolia.app.download;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrolia.app.R;

public class DownloadProgressActivity extends Activity implements DownloadProgressListener{

	/**
	 * True between onResume and onPause; it gates progress updates only.
	 */
	private boolean resumed = false;
	
	/**
	 * URL of the download shown, taken from the intent data; when null, every callback is ignored.
	 */
	String dataUrl;
	ProgressBar progressBar;
	
	private ProgressHandler handler;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_download_progress);
        
        dataUrl = getIntent().getDataString();
        
        // Built in onCreate on the main thread, so the no-argument Handler posts to the main
        // looper.
        handler = new ProgressHandler(this);
        
        String appName = getIntent().getStringExtra("title");
        
        String text = getString(R.string.ixrolia_download_progress_text, appName);
        
		TextView tv = (TextView) findViewById(R.id.ly_dp_title);
		tv.setText(R.string.ixrolia_download_progress_title);
		
		tv = (TextView) findViewById(R.id.ly_dp_text);
		tv.setText(text);
		
		progressBar = (ProgressBar)findViewById(R.id.ly_dp_progressBar);
		// A max of 100 matches the whole percentages the update listener sends.
		progressBar.setMax(100);
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		
		Button closeBtn = (Button)findViewById(R.id.ly_dp_closeBtn);
		closeBtn.setVisibility(View.VISIBLE);
		closeBtn.setText(R.string.ixrolia_download_progress_close);
		closeBtn.setOnClickListener(new CloseClickListener(this));
		
		Button cancelBtn = (Button)findViewById(R.id.ly_dp_cancelBtn);
		cancelBtn.setVisibility(View.VISIBLE);
		cancelBtn.setText(R.string.app_cancel);
		cancelBtn.setOnClickListener(new CancelClickListener(this));
    }
    
    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // The receiver holds one static listener, so clearing it here stops callbacks to a paused
        // screen, and a later onResume sets it again.
        DownloadReceiver.setProgressListener(null);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        DownloadReceiver.setProgressListener(this);
    }
    

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        // Only the URL and text change; the bar keeps its last value until a matching update
        // arrives.
        dataUrl = intent.getDataString();
        String appName = intent.getStringExtra("title");
        
        String text = getString(R.string.ixrolia_download_progress_text, appName);
        
		TextView tv = (TextView) findViewById(R.id.ly_dp_text);
		tv.setText(text);
        
    }
    
    private void sendProgress(int progress) {
    	// what 2 carries the percentage in arg1 for ProgressHandler.
    	Message m = new Message();
        m.what = 2;
        m.arg1 = progress;
        handler.sendMessage(m);
    }
    
    @Override
    public void onProgressUpdate(String url, int progress) {
    	// Dropped unless the screen is resumed and the URL matches; for example, an update for
    	// another download does nothing.
    	if (resumed) {
    		if (dataUrl != null && dataUrl.equals(url)) {
    			sendProgress(progress);
    		}
    	}
    }
    
    @Override
    public void onDownloadFinished(String url, boolean success) {
    	// Success is not checked: either outcome sends what 1, which closes the screen.
    	if (dataUrl != null && dataUrl.equals(url)) {
    		handler.sendEmptyMessage(1);
    	}
    }
}
