/*
 * Stand-in for the gesture lock library (com.syd.oden.gesturelock), written for this app from
 * SecurityLockActivity: where the pattern is kept (the app keeps it in its settings).
 */
package com.syd.oden.gesturelock.view.listener;

public interface GestureSpListener {
    /** The saved pattern, or null or "" when none is set. */
    String readPassword();

    /** Saves the pattern; null removes it. */
    void savePassword(String password);
}
