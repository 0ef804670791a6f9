package com.daldato.appupdate;

/**
 * Stand-in for the maker's update library (obfuscated, outside code): its setting of where the
 * update info lives. init(env) takes the backend's base
 * URL; a name without a scheme leaves it as it is.
 */
public class UpdateConfig {
    static String infoUrl;

    public static void init(String env) {
        if (env == null || env.indexOf("://") == -1) {
            return;
        }
        infoUrl = (env.endsWith("/") ? env : env + "/") + "update.json";
    }
}
