/*
 * Turns each calendar tap into "yyyy-MM-dd" text in the dialog's date view.
 */
package com.velneria.accountbook.ui.dialog.datepicker;

import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.velneria.accountbook.util.DateUtil;

/**
 * Writes the day tapped in the calendar into the text view, which OK reads back.
 */
final class DateChangedListener implements OnDateSelectedListener {

    private final TextView dateText;

    DateChangedListener(TextView dateText) {
        this.dateText = dateText;
    }

    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        // Without a date view the tap is ignored.
        if (dateText != null) {
            dateText.setText(DateUtil.formatDate(date.getDate()));
        }
    }
}
