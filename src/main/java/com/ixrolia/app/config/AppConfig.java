package com.ixrolia.app.config;

/**
 * App-wide switches, preference keys and the backend URLs, which init sets from one base.
 */
public class AppConfig {
    public static final boolean DEBUG = false;

    // Preference keys (SharedPrefs)
    public static final String PREF_SHOW_LAST_URL = "pref_show_last_url";
    public static final String PREF_LAST_URL = "pref_last_url";
    public static final String SHOW_RECOMMEND_KEY = "pref_show_recommend";

    /**
     * Promo notification config, fetched by DxNotificationManager.
     */
    public static String CONFIG_URL;

    /**
     * Start page of the main screen, also preloaded by PreloadService.
     */
    public static String HOME_PAGE_URL;

    /**
     * env is the backend's base URL, e.g. "http://127.0.0.1:8080/"; a name without a scheme
     * leaves the URLs as they are.
     */
    public static void init(String env) {
        if (env == null || env.indexOf("://") == -1) {
            return;
        }
        String base = env.endsWith("/") ? env : env + "/";
        CONFIG_URL = base + "promo/config";
        HOME_PAGE_URL = base + "home/index.html";
    }

    /**
     * True for the home page with or without its query.
     */
    public static boolean isHomePage(String url) {
        return url != null && HOME_PAGE_URL != null && url.startsWith(HOME_PAGE_URL);
    }
}
