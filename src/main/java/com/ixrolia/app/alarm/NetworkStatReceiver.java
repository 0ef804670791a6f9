/*
 * On each connectivity broadcast it sends the app's own NOTIFY action, so BootReceiver gets a
 * chance to fetch config, and when a network is available it also sends a PRELOAD action. Both
 * branches send NOTIFY because BootReceiver itself checks the network before fetching.
 */
package com.ixrolia.app.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daldato.webview.util.NetworkUtils;

public class NetworkStatReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        
        if (NetworkUtils.isNetworkAvailable()) {
            //发起信息获取请求
            context.sendBroadcast(new Intent(
                    "com.daldato.dxhot.intent.NOTIFY")
                    .setPackage(context.getPackageName()));
            
            //发起预加载
            context.sendBroadcast(new Intent(
                    "com.daldato.dxhot.intent.PRELOAD")
                    .setPackage(context.getPackageName()));
        } else {
            // 发起信息获取请求
            context.sendBroadcast(new Intent(
                    "com.daldato.dxhot.intent.NOTIFY")
                    .setPackage(context.getPackageName()));                    
        }
    }

}
