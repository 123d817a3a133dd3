package com.velneria.accountbook.ui.activity;

import com.velneria.accountbook.util.AppPrefs;

/**
 * Keeps the lock pattern of the gesture view in the app's settings, under the launcher password
 * that the settings screen and the start-up lock check read.
 */
public final class GestureSpListener implements com.syd.oden.gesturelock.view.listener.GestureSpListener {

    @Override
    public String readPassword() {
        return AppPrefs.getLauncherPassword();
    }

    @Override
    public void savePassword(String password) {
        // Saved as handed over; readPassword returns exactly this, and the start-up lock check
        // reads the same setting.
        AppPrefs.setLauncherPassword(password);
    }
}
