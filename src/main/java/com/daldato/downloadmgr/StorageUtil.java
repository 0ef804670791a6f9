/*
 * Helpers for boolean preferences kept in a private preferences file named after the package, and
 * for deleting a file or directory tree.
 */
package com.daldato.downloadmgr;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class StorageUtil {

    public static boolean getPrefBoolean(Context context, String key, boolean defValue) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return settings.getBoolean(key, defValue);
    }

    public static void putPrefBoolean(Context context, String key, boolean value) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously, so the value is stored by the time this returns.
        editor.commit();
    }

    /**
     * Null or missing paths return at once. Directories are emptied depth-first before the
     * directory itself is deleted, and delete results are not checked.
     */
    public static void deleteRecursively(String path) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        if (file.isFile()) {
            file.delete();
            return;
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                deleteRecursively(files[i].getPath());
            }
            file.delete();
            return;
        }
    }
}
