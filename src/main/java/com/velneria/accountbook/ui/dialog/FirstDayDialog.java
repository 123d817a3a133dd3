package com.velneria.accountbook.ui.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.velneria.accountbook.event.EventBus;
import com.velneria.accountbook.event.FirstDayChangedEvent;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.meirisheng.R;

/**
 * Picks the day of the month on which the accounting month starts (1 to 31; a shorter month
 * starts on its last day). Home, statistics and budgets follow it through FirstDayChangedEvent.
 */
public final class FirstDayDialog {
    private final Context context;

    public FirstDayDialog(Context context) {
        this.context = context;
    }

    /**
     * Shows the choice with the current day checked; a different day is stored and announced.
     */
    public void show() {
        // Index i stands for day i + 1, so index 0 is day 1 and index 30 is day 31.
        String[] days = new String[31];
        for (int i = 0; i < days.length; i++) {
            days[i] = context.getString(R.string.which_day_event_month, String.valueOf(i + 1));
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.label_first_day)
                .setSingleChoiceItems(days, AppPrefs.getFirstDay() - 1, (dialog, which) -> {
                    // Picking the current day stores nothing and posts no event.
                    if (which + 1 != AppPrefs.getFirstDay()) {
                        AppPrefs.setFirstDay(which + 1);
                        EventBus.post(new FirstDayChangedEvent());
                    }
                    // Any pick closes the dialog, changed or not.
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
