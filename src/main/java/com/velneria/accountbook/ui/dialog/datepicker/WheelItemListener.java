package com.velneria.accountbook.ui.dialog.datepicker;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import lihb.library.wheelview.OnWheelItemListener;

/**
 * Shows the picked row of each wheel in bold, the others in the normal style.
 */
final class WheelItemListener implements OnWheelItemListener {

    @Override
    public void onItemStateChanged(View itemView, int position, boolean picked) {
        // Rows that are not TextViews are left as they are.
        if (itemView instanceof TextView) {
            ((TextView) itemView).setTypeface(null, picked ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}
