package com.velneria.accountbook.model;

import java.util.Map;

/**
 * The update server's answer: the latest release per distribution channel (Gson-mapped), e.g.
 * {"versions": {"Mi": {"versionCode": 72, "versionName": "V3.3.0", "updateLog": "...",
 * "apkUrl": "https://...", "force": false}}}.
 */
public final class AppUpdate {
    /**
     * Null when the answer has no "versions" object; getVersion then returns null for every
     * channel.
     */
    private Map<String, AppVersion> versions;

    /**
     * The release for the given channel, or null when the server lists none for it.
     */
    public AppVersion getVersion(String flavor) {
        return versions != null ? versions.get(flavor) : null;
    }
}
