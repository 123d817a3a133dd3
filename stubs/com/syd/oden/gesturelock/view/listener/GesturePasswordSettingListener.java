/*
 * Stand-in for the gesture lock library (com.syd.oden.gesturelock), written for this app from
 * SecurityLockActivity: told how setting a new pattern goes.
 */
package com.syd.oden.gesturelock.view.listener;

public interface GesturePasswordSettingListener {
    /** The first drawing has that many points; returns false to reject it (it is drawn again). */
    boolean onFirstInputComplete(int pointCount);

    /** The confirming drawing differs from the first; setting starts over. */
    void onFail();

    /** The confirming drawing matches the first and the pattern is saved. */
    void onSuccess();
}
