package com.velneria.accountbook;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.velneria.accountbook.util.AppPrefs;

/**
 * The application. getInstance() is set first thing in onCreate, before anything reads AppPrefs
 * (whose static initializer needs it).
 *
 * It also runs the lock check: when the app returns from the background with a launcher password
 * set, the lock screen is shown over the first screen that comes back. An unlock cancels a pending
 * check (cancelLockCheck), so the lock is not shown twice.
 */
public class App extends Application {
    // named rather than referenced, so the application class does not load the lock screen
    private static final String LOCK_ACTIVITY = "com.velneria.accountbook.ui.activity.SecurityLockActivity";

    /**
     * Set before super.onCreate, so anything that reads AppPrefs from then on finds the
     * application.
     */
    private static App instance;

    /**
     * The number of activities between onStart and onStop across the whole app; 0 means no screen
     * is visible.
     */
    private int startedActivities;
    /**
     * Armed when the last screen stops. It is cleared by the next screen that starts, other than
     * the lock screen, or by cancelLockCheck.
     */
    private boolean lockCheckPending;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
        registerActivityLifecycleCallbacks(new LockCheck());
    }

    public void cancelLockCheck() {
        lockCheckPending = false;
    }

    private final class LockCheck implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
            // The lock screen starting must not open a second lock screen over itself.
            if (lockCheckPending && !LOCK_ACTIVITY.equals(activity.getClass().getName())) {
                lockCheckPending = false;
                activity.startActivity(new Intent().setClassName(activity, LOCK_ACTIVITY));
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivities--;
            // the last screen went away, not just turned round
            if (startedActivities == 0 && !activity.isChangingConfigurations()) {
                // Read each time the app goes to the background, so a password set or removed
                // since the last time takes effect.
                lockCheckPending = AppPrefs.hasLauncherPassword();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
