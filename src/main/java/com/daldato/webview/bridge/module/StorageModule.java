/*
 * Two key-value stores exposed to page scripts through a StorageHelper built for the host
 * fragment: one read and written by the preference-named methods, one by the map-named methods.
 * Each accessor is checked with checkPermission under its own name. Only the map, taken from
 * getDataMap, is carried across fragment recreation through the saved-state Bundle.
 */
package com.daldato.webview.bridge.module;

import android.os.Bundle;

import com.daldato.webui.WebUIFragment;
import com.daldato.download.util.StorageHelper;

import java.util.HashMap;

public class StorageModule extends BaseModule {
    private final String moduleName = "dianxin_storage";
    private StorageHelper storageHelper;
    private WebUIFragment host;

    public StorageModule(WebUIFragment host) {
        storageHelper = new StorageHelper(host);
        this.host = host;
    }

    @Override
    public String descriptor() {
        return "dianxin_storage";
    }

    public void writeSharePreference(String key, String value) {
        if (!checkPermission(host, "writeSharePreference")) {
            return;
        } else {
            storageHelper.writeSharePreference(key, value);
            return;
        }
    }

    public String readSharePreference(String key) {
        if (!checkPermission(host, "readSharePreference"))
            return ""; else
            return storageHelper.readSharePreference(key);
    }

    public void putMapData(String key, String value) {
        if (!checkPermission(host, "putMapData")) {
            return;
        } else {
            storageHelper.putMapData(key, value);
            return;
        }
    }

    public String getMapData(String key) {
        if (!checkPermission(host, "getMapData"))
            return ""; else
            return storageHelper.getMapData(key);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map is saved under the key hashmap, and restoreState reads the same key, so the two
        // must change together.
        outState.putSerializable("hashmap", storageHelper.getDataMap());
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        // A Bundle without that key gives null, and the helper's current map is then left
        // unchanged.
        HashMap map = (HashMap) savedInstanceState.getSerializable("hashmap");
        if (map != null)
            storageHelper.setDataMap(map);
    }

    @Override
    public void destory() {
        storageHelper.release();
    }
}
