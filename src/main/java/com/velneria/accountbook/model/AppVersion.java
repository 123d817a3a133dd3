package com.velneria.accountbook.model;

/**
 * One release as the update server describes it (Gson-mapped).
 */
public final class AppVersion {
    /**
     * Gson leaves this at 0 when the server sends no versionCode.
     */
    private int versionCode;
    private String versionName;
    private String updateLog;
    private String apkUrl;
    /**
     * A forced update can be neither ignored nor cancelled.
     */
    private boolean force;

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getUpdateLog() {
        return updateLog;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    /**
     * False when the server omits "force", since Gson leaves an absent boolean at its default.
     */
    public boolean getForce() {
        return force;
    }
}
