/*
 * Shows the update prompt built from UpdateChecker's static version, size, description and
 * priority fields. onCreate passes ah a tag string that depends on whether the prompt was launched
 * from the notification, from the menu or from neither. Only priority 0 gets a cancel button and,
 * outside the menu path, a no-ask-again checkbox. openMarket launches the first market intent that
 * resolves and otherwise falls back to UpdateChecker's notification, while finishWithPreference
 * saves the checkbox state with the new version code. onResume and onPause keep
 * UpdateChecker.downloadAskShowing true only while the prompt is in the foreground.
 */
package com.ixrolia.app.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.daldato.appupdate.ah;
import com.daldato.appupdate.ao;
import com.ixrolia.app.R;
import com.ixrolia.app.config.AppConfig;
import com.ixrolia.app.util.SharedPrefs;

import java.util.List;

/**
 * The activity to show ask dialog.
 *
 */
public class DownloadAskActivity extends Activity {
	
	private CheckBox noAskCheckBox;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_ask);
		
		boolean startFromMenu = false;
		Intent intent = getIntent();
		if(intent != null){
			// The notification flag takes precedence over the menu flag, and startFromMenu stays
			// false on this branch; it later decides whether the checkbox is shown.
			if(intent.getBooleanExtra("activity_start_from_notification", false)){
				ah.a(this).a("dl-stu");
			} else {
				startFromMenu = intent.getBooleanExtra("activity_start_from_menu", false);
				if(startFromMenu){
					ah.a(this).a("dl-ck");
				} else {
					ah.a(this).a("dl-sta");
				}
			}
		}
		
		// Set title;
		String appName = getString(R.string.app_name);
		TextView titleView = (TextView) findViewById(R.id.update_title);
		titleView.setText(R.string.market_update_title);
		
		// Set message;
		TextView msgView = (TextView) findViewById(R.id.update_message);
		String msg = getString(R.string.update_message,
				appName, UpdateChecker.versionName, UpdateChecker.apkSize);
		msgView.setText(msg + "\n" + UpdateChecker.description);

		// Button download
		Button downloadButton = (Button) findViewById(R.id.ok_btn);
		downloadButton.setOnClickListener(new DownloadAskClickListener(this));
		
        Button cancelButton = (Button) findViewById(R.id.no_wifi_btn);
        // Any non-zero priority hides cancel, leaving download as the only button.
        if (UpdateChecker.priority != 0) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setOnClickListener(new CancelDownloadClickListener(this));
        }

		noAskCheckBox = (CheckBox) findViewById(R.id.no_ask_again_checkbox);
		// Only this path makes the checkbox visible, and finishWithPreference ignores its checked
		// state unless it is visible.
		if(!startFromMenu && UpdateChecker.priority == 0){
			noAskCheckBox.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Opens the first market app that can handle the update, otherwise
	 * falls back to the update notification.
	 */
	final void openMarket() {
		List<ao> items = ah.a(
				this).m();
		PackageManager pm = getPackageManager();
		boolean marketFound = false;

		// Each item's c is an Intent. Items whose intent resolves to no activity are skipped, and
		// the loop stops at the first launchable one; an empty list falls through to the
		// notification.
		for (ao item : items) {
			if (AppConfig.DEBUG) {
				Log.d("DownloadAskActivity",
						"marketItem intent :" + item.c);
			}

			if (pm.queryIntentActivities(item.c, 0).isEmpty()) {
				continue;
			}

			if (AppConfig.DEBUG) {
				Log.d("DownloadAskActivity",
						"os has market intent :" + item.c);
			}
			marketFound = true;
			ah.a(this).a("cm");
			startActivity(item.c);
			break;
		}
		if (!marketFound) {
			UpdateChecker.showUpdateNotification(this);
		}
		// Finishes in both outcomes, whether a market was opened or the notification was shown.
		finish();
	}

	/**
	 * Finish the activity after storing user's preference for download ask.
	 */
	final void finishWithPreference() {
		// 仅当复选框可见且被选中时记住不再询问
		boolean noAskAgain = noAskCheckBox.getVisibility() == View.VISIBLE && noAskCheckBox.isChecked();
		// The flag is written even when false, so leaving the box unticked overwrites an earlier
		// no-ask choice; the version code is stored alongside it.
		saveNoAskPreference(getApplicationContext(), noAskAgain, UpdateChecker.newVersionCode);
		finish();
	}

	/**
	 * Save "no ask" preference to settings in SharedPreference.
	 */
	private static void saveNoAskPreference(Context context,
			boolean noAsk, int version) {
		SharedPrefs.setBoolean(
				context, "update_is_no_ask_again",
				noAsk);

		SharedPrefs.setInt(
				context, "update_no_ask_again_version",
				version);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		UpdateChecker.downloadAskShowing = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		UpdateChecker.downloadAskShowing = false;
	}
	
	@Override
	public void onBackPressed() {
	    //从通知或菜单进入时直接关闭
	    if(getIntent().getBooleanExtra("activity_start_from_notification", false)
                || getIntent().getBooleanExtra("activity_start_from_menu", false)) {
	        finish();
	        
	        return;
	    }
	   //优先级为2时，仅在从Activity启动时返回结果并关闭
	    if (UpdateChecker.priority == 2) {
	        if (getIntent().getBooleanExtra("isFromActivity", false)) {
	            this.setResult(Activity.RESULT_OK, new Intent().putExtra("finishActivity", true));
	            finish();
	        }
	        
	        return;
	    }
	    
	    // Only this path saves the no-ask preference on back; the notification, menu and priority
	    // 2 paths return earlier without saving it.
	    super.onBackPressed();
	    
	    finishWithPreference();
	}

}
