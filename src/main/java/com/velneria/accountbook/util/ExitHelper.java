package com.velneria.accountbook.util;

import android.app.Activity;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open screens (BaseActivity adds and removes itself) so that the app can close them
 * all and quit.
 */
public final class ExitHelper {
    /**
     * Strong references: each screen must remove itself when destroyed, or it stays in memory.
     */
    private static final List<Activity> activities = new ArrayList<>();

    private ExitHelper() {
    }

    public static void add(Activity activity) {
        activities.add(activity);
    }

    public static void remove(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every open screen, newest first.
     */
    public static void finishAll() {
        // Screens that are finishing stay in the list until they remove themselves; isFinishing
        // skips them if this runs again.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * Closes every screen and ends the process.
     */
    public static void exit() {
        finishAll();
        // The process is killed right after the screens are asked to finish, so their onDestroy
        // may never run.
        Process.killProcess(Process.myPid());
    }
}
