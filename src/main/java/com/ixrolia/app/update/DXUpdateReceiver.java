/*
 * Handles only the new-update broadcast action. It reads the version code, priority, description,
 * version name and file size extras, formats the size in megabytes, then stores the info in
 * UpdateChecker and shows its update notification.
 */
package com.ixrolia.app.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixrolia.app.config.AppConfig;

/**
 * Broadcast receiver for the new update broadcast; stores the update info
 * carried by the intent.
 */
public class DXUpdateReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.daldato.appupdate.intent.NEW_UPDATE".equals(intent.getAction())) {
            if(AppConfig.DEBUG) {
                Log.e("DXUpdateWallpaperReceiver", "New update broadcast received");
            }
            
            //软件最新版本号
            int versionCode = intent.getIntExtra("new_vc", 0);
            
            //软件更新优先级
            int priority = intent.getIntExtra("update-pri", 0);
            
            //软件更新描述
            String description = intent.getStringExtra("update-dspt");
            
            //软件最新版本名
            String versionName = intent.getStringExtra("new-vn");
            
            //软件更新版本大小
            String size = intent.getStringExtra("update-file-size");
            // Fallback text used when the size extra is missing or not an integer;
            // Integer.parseInt throws in both cases and the empty catch keeps this value.
            String apkSize  = "2.00M";
            try{
                int sizeBytes = Integer.parseInt(size);
                // Converts bytes to megabytes with two decimals, for example 3145728 becomes
                // 3.00M.
                apkSize = String.format("%1.2fM",  sizeBytes/(1024*1024.0f));
            }catch (Exception e) {}
            
            UpdateChecker.storeUpdateInfo(versionCode,
                    versionName, description, priority, apkSize);
            UpdateChecker.showUpdateNotification(context);
        }
    }
   
}
