/*
 * Stand-in for the gesture lock library (com.syd.oden.gesturelock), written for this app from
 * SecurityLockActivity: told whether a drawing matches the saved pattern.
 */
package com.syd.oden.gesturelock.view.listener;

public interface GestureEventListener {
    /** The result of a drawing checked against the saved pattern, and the tries left after it. */
    void onGestureEvent(boolean matched, int remainingTimes);
}
