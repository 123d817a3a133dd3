/*
 * Stand-in for the app author's SharedPreferences content provider library
 * (com.lihb.spcontentprovider), written for this app from its callers: holds the application
 * context, which ContextHolderProvider stores when the app starts.
 */
package com.lihb.spcontentprovider;

import android.content.Context;

public final class ContextHolder {

    /** The application context; set before any activity is created. */
    public static Context context;

    private ContextHolder() {
    }
}
