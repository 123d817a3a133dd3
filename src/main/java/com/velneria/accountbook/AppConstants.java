package com.velneria.accountbook;

import com.velneria.accountbook.util.AppPrefs;

import okhttp3.HttpUrl;

/**
 * Server addresses. The WebDAV server and the update server are settings, so that another server
 * (a local one under test) can take their place.
 */
public final class AppConstants {
    /**
     * Setting: base URL of the WebDAV service that keeps the backups.
     */
    public static final String KEY_DAV_SERVER_URL = "dav_server_url";
    /**
     * Setting: base URL of the update server, which answers the update check at "update.json".
     */
    public static final String KEY_UPDATE_SERVER_URL = "update_server_url";
    private static final String DEFAULT_DAV_SERVER_URL = "https://dav.jianguoyun.com/dav/";
    private static final String DEFAULT_UPDATE_SERVER_URL = "https://www.ledger-app.example/";
    /**
     * The backups' folder, directly under the WebDAV root.
     */
    private static final String DAV_FOLDER = "AccountBook";

    /**
     * The page listing every release's changes, beside the update check.
     */
    public static final String updateLogUrl = getUpdateServerUrl() + "update_log.html";

    private AppConstants() {
    }

    public static String getDavServerUrl() {
        return withTrailingSlash(AppPrefs.getString(KEY_DAV_SERVER_URL, DEFAULT_DAV_SERVER_URL));
    }

    /**
     * updateLogUrl is built from this once, when the class loads, so it keeps the server that was
     * set at that moment.
     */
    public static String getUpdateServerUrl() {
        return withTrailingSlash(AppPrefs.getString(KEY_UPDATE_SERVER_URL, DEFAULT_UPDATE_SERVER_URL));
    }

    /**
     * The server path of the backup folder, e.g. "/dav/AccountBook"; monthly folders go below it.
     */
    public static String getDavPath() {
        // HttpUrl.get throws IllegalArgumentException for a setting that is not an http or https
        // URL. Because the path always ends with a slash, the folder joins without one: "/dav/"
        // gives "/dav/AccountBook".
        return HttpUrl.get(getDavServerUrl()).encodedPath() + DAV_FOLDER;
    }

    // Retrofit resolves paths against a base URL only when it ends with a slash.
    private static String withTrailingSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }
}
