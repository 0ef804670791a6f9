package com.daldato.stats.config;

/**
 * Stand-in for the maker's analytics service config: where stat messages are posted. init(env)
 * takes the backend's base URL; a name without a scheme leaves it as it is.
 */
public class StatsConfig {
    public static String statUrl;

    public static void init(String env) {
        if (env == null || env.indexOf("://") == -1) {
            return;
        }
        statUrl = (env.endsWith("/") ? env : env + "/") + "stat";
    }
}
