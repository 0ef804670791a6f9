/*
 * Gives a page two kinds of key-value storage. Strings go to a private preferences file reached
 * through the host fragment's context. The in-memory map can be taken out with getDataMap and put
 * back with setDataMap around saved state. After release, preference reads return "" and writes
 * are ignored.
 */
package com.daldato.download.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.daldato.webui.WebUIFragment;

import java.util.HashMap;

/**
 * Page storage: preferences that last, and map data kept with the fragment's saved state.
 */
public class StorageHelper {
    private WebUIFragment host;
    private HashMap<String, String> dataMap = new HashMap<String, String>();

    public StorageHelper(WebUIFragment host) {
        this.host = host;
    }

    private SharedPreferences prefs() {
        Context context = host == null ? null : host.getHostContext();
        return context == null ? null : context.getSharedPreferences("dianxin_storage", Context.MODE_PRIVATE);
    }

    public void writeSharePreference(String key, String value) {
        SharedPreferences prefs = prefs();
        if (prefs != null && key != null) {
            prefs.edit().putString(key, value).commit();
        }
    }

    public String readSharePreference(String key) {
        SharedPreferences prefs = prefs();
        // A null key or a missing context gives "" rather than null, the same as a missing key.
        return prefs == null || key == null ? "" : prefs.getString(key, "");
    }

    public synchronized void putMapData(String key, String value) {
        dataMap.put(key, value);
    }

    public synchronized String getMapData(String key) {
        String value = dataMap.get(key);
        // Missing keys read as "", never null.
        return value == null ? "" : value;
    }

    public synchronized HashMap<String, String> getDataMap() {
        return dataMap;
    }

    public synchronized void setDataMap(HashMap<String, String> map) {
        dataMap = map;
    }

    public void release() {
        host = null;
    }
}
