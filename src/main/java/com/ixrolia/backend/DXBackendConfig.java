/*
 * Sets up the stats, update and app configuration classes for one environment name, in that order.
 * An exception from any of them skips the rest and is logged as a warning.
 */
package com.ixrolia.backend;

import android.util.Log;

import com.daldato.appupdate.UpdateConfig;
import com.daldato.stats.config.StatsConfig;
import com.ixrolia.app.config.AppConfig;

public class DXBackendConfig {
    /**
     * Same as initBackends("test").
     */
    public static void initTestBackends() {
        try {
            StatsConfig.init("test");
            UpdateConfig.init("test");
            AppConfig.init("test");
        } catch (Exception e) {
            Log.w("DXBackendConfig", e);
        }
    }

    public static void initBackends(String env) {
        try {
            StatsConfig.init(env);
            UpdateConfig.init(env);
            AppConfig.init(env);
        } catch (Exception e) {
            Log.w("DXBackendConfig", e);
        }
    }
}
