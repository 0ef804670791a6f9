/*
 * Reads values from the application's manifest meta-data and returns a default instead of throwing
 * when the lookup fails or the value has another type.
 */
package com.ixrolia.app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class MetaDataReader {
    public static String getMetaString(Context context, String key) {
        String value = null;
        try {
            // A missing key, a failed lookup or a non-String value all give null.
            value = (String) getMetaValue(context, key);
        } catch (Exception e) {
        }
        return value;
    }

    public static Boolean getMetaBoolean(Context context, String key) {
        // Stays false only when the lookup throws, such as for a missing meta-data bundle or a
        // non-Boolean value. An absent key makes getMetaValue return null, so this method then
        // returns null.
        Boolean value = false;
        try {
            value = (Boolean) getMetaValue(context, key);
        } catch (Exception e) {
        }
        return value;
    }

    private static Object getMetaValue(Context context, String key) {
        Object object = null;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ainfo = pm.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none. The resulting exception is not
            // caught here and reaches the public getters, which catch it.
            object = ainfo.metaData.get(key);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return object;
    }
}
