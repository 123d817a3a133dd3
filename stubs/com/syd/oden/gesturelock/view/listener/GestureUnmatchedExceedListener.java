/*
 * Stand-in for the gesture lock library (com.syd.oden.gesturelock), written for this app from
 * SecurityLockActivity: told when the tries run out, and asked whether drawings are still
 * locked out once they have.
 */
package com.syd.oden.gesturelock.view.listener;

public interface GestureUnmatchedExceedListener {
    /** With no tries left: true while drawings are locked out (they are then not checked). */
    boolean isLockedOut();

    /** The last try failed. */
    void onUnmatchedExceedBoundary();
}
