/*
 * Stand-in for the app author's wheel picker library (lihb.library.wheelview), written for this
 * app from its callers: told when a row becomes the picked (centre) row or stops being it, so the
 * app can style it.
 */
package lihb.library.wheelview;

import android.view.View;

public interface OnWheelItemListener {
    void onItemStateChanged(View itemView, int position, boolean picked);
}
