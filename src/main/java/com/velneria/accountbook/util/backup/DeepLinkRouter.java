package com.velneria.accountbook.util.backup;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Routes the app's own links, chunjizhang://&lt;name&gt;, where the name is one of the launcher
 * shortcut actions (add_one, history, statistics): the screen declaring that action opens it.
 */
public final class DeepLinkRouter {
    public static final DeepLinkRouter INSTANCE = new DeepLinkRouter();
    private static final String SCHEME = "chunjizhang";
    private static final String ACTION_PREFIX = "com.velneria.accountbook.action.";

    private DeepLinkRouter() {
    }

    /**
     * Opens the screen the link names and returns true; returns false for any other link, or a
     * name no screen of the app declares, and opens nothing.
     */
    public boolean dispatch(Context context, Uri uri) {
        if (uri == null || !SCHEME.equals(uri.getScheme()) || TextUtils.isEmpty(uri.getHost())) {
            return false;
        }
        Intent intent = new Intent(ACTION_PREFIX + uri.getHost().toUpperCase(Locale.ROOT))
                .setPackage(context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checked first, because startActivity throws ActivityNotFoundException for an action no
        // screen declares.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }
}
