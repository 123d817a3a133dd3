package com.velneria.accountbook.util;

import android.content.Context;

/**
 * Screen measures in pixels.
 */
public final class DensityUtil {
    private DensityUtil() {
    }

    /**
     * The system status bar's height; 0 when the system does not define it.
     */
    public static int getStatusBarHeight(Context context) {
        // The framework's own dimen, looked up by name; an id of 0 means it was not found.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 rounds to the nearest pixel: 10dp at density 2.75 gives 28, not 27.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
