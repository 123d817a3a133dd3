package com.velneria.accountbook.util;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared-element transitions between screens.
 */
public final class ActivityTransitions {
    private ActivityTransitions() {
    }

    /**
     * The shared elements for a scene transition: the system bar backgrounds (so they do not
     * flash over the moving views) followed by the given pairs; pairs without a view are dropped.
     */
    @SafeVarargs
    @SuppressWarnings("unchecked")
    public static Pair<View, String>[] makeSharedElements(Activity activity, boolean includeStatusBar, Pair<View, String>... sharedElements) {
        // Bar backgrounds are looked up in the activity's own decor view.
        View decor = activity.getWindow().getDecorView();
        List<Pair<View, String>> participants = new ArrayList<>();
        if (includeStatusBar) {
            // This view may be absent, and is then left out.
            View statusBar = decor.findViewById(android.R.id.statusBarBackground);
            if (statusBar != null) {
                participants.add(Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
            }
        }
        // Added whatever includeStatusBar says, whenever the view exists.
        View navigationBar = decor.findViewById(android.R.id.navigationBarBackground);
        if (navigationBar != null) {
            participants.add(Pair.create(navigationBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
        }
        if (sharedElements != null) {
            for (Pair<View, String> element : sharedElements) {
                // Null pairs and pairs without a view are dropped, so callers may pass views that
                // may not exist.
                if (element != null && element.first != null) {
                    participants.add(element);
                }
            }
        }
        // Generic arrays cannot be created directly, hence the raw Pair array and the unchecked
        // cast.
        return participants.toArray(new Pair[0]);
    }
}
