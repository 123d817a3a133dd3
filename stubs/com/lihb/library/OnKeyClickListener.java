/*
 * Stand-in for the app author's number keyboard library (com.lihb.library), written for this app
 * from its callers: told of every key press before the keyboard acts on it.
 */
package com.lihb.library;

import android.view.View;

public interface OnKeyClickListener {
    /** Returns true when the press is handled, so the keyboard does not act on it. */
    boolean onKeyClick(View key);
}
