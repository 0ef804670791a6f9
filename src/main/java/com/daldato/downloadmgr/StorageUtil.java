package com.daldato.downloadmgr;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class StorageUtil {

    public static boolean getPrefBoolean(Context context, String key, boolean defValue) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return settings.getBoolean(key, defValue);
    }

    public static void putPrefBoolean(Context context, String key, boolean defValue) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, defValue);
        editor.commit();
    }

    public static void deleteRecursively(String path) {
        if (path == null) {
            return;
        }
        File ele = new File(path);
        if (!ele.exists()) {
            return;
        }
        if (ele.isFile()) {
            ele.delete();
            return;
        } else if (ele.isDirectory()) {
            File[] files = ele.listFiles();
            for (int i = 0; i < files.length; i++) {
                deleteRecursively(files[i].getPath());
            }
            ele.delete();
            return;
        }
    }
}
