/*
 * Holds the store's endpoint URLs, each built once at class load from one base URL, and the cache
 * directory layout. The directory values are public statics, and setCacheDir rewrites them so the
 * apks, images and others subdirectories sit under the current cache root.
 */
package com.daldato.downloadmgr;

public class DownloadConstants {

    public static String getBaseUrl() {
        return "https://mk.appstore.example/store/apk/";
    }

    public static final String UPDATE_URL = getBaseUrl() + "update";
    public static final String SEARCH_URL = getBaseUrl() + "search";
    public static final String CATEGORY_URL = getBaseUrl() + "category";
    public static final String DETAIL_URL = getBaseUrl() + "detail";
    public static final String LIST_URL = getBaseUrl() + "list";
    public static final String TOPICS_URL = getBaseUrl() + "topics";

    public static String cacheDir = "/.dxhome/cache";
    public static String apksDir = cacheDir + "/apks/";
    public static String imagesDir = cacheDir + "/images/";
    public static String othersDir = cacheDir + "/others/";
    public static String environment = "prod";

    /**
     * Change the root through this method rather than the field, or apksDir, imagesDir and
     * othersDir keep pointing under the old root.
     */
    public static void setCacheDir(String cacheDir) {
        DownloadConstants.cacheDir = cacheDir;
        DownloadConstants.apksDir = DownloadConstants.cacheDir + "/apks/";
        DownloadConstants.imagesDir = DownloadConstants.cacheDir + "/images/";
        DownloadConstants.othersDir = DownloadConstants.cacheDir + "/others/";
    }
}
