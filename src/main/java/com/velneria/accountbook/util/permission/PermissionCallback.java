package com.velneria.accountbook.util.permission;

/**
 * The outcome of a PermissionRequest.
 */
public interface PermissionCallback {
    /**
     * Every permission asked for is held.
     */
    void onGranted();

    /**
     * The user declined these permissions; the system would ask again.
     */
    void onDenied(String[] permissions);

    /**
     * A permission was refused for good; only the system settings can grant it now.
     */
    void onFailed();
}
