package com.daldato.downloadmgr.install;

import android.os.Environment;

public class InstallChecker {

    // Downloaded apks live on external storage: the installer can read them only while it is mounted.
    public static boolean isAllowed(boolean onExternalStorage) {
        // Files that are not on external storage are always allowed.
        return !onExternalStorage
                || Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
