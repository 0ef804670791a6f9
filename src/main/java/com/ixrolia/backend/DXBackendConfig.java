package com.ixrolia.backend;

import android.util.Log;

import com.daldato.appupdate.UpdateConfig;
import com.daldato.stats.config.StatsConfig;
import com.ixrolia.app.config.AppConfig;

/**
 * Points the stats, update and app configs at one backend environment.
 */
public class DXBackendConfig {
    /** The loopback backend (stubs/backend served by BackendServer); -Ddx.backend names another. */
    static String testBackend() {
        return System.getProperty("dx.backend", "http://127.0.0.1:8080/");
    }

    public static void initTestBackends() {
        // One failing init skips the rest, since all share a single try block.
        try {
            StatsConfig.init(testBackend());
            UpdateConfig.init(testBackend());
            AppConfig.init(testBackend());
        } catch (Exception e) {
            Log.w("DXBackendConfig", e);
        }
    }

    /** A null env means the test backend. */
    public static void initBackends(String env) {
        if (env == null) {
            env = testBackend();
        }
        try {
            StatsConfig.init(env);
            UpdateConfig.init(env);
            AppConfig.init(env);
        } catch (Exception e) {
            Log.w("DXBackendConfig", e);
        }
    }
}
