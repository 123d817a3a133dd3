/*
 * Marks the calendar's current day in bold; the calendar asks shouldDecorate for each day and
 * applies decorate to each day that matches.
 */
package com.velneria.accountbook.ui.dialog.datepicker;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

/**
 * Shows today in bold in the picker's calendar.
 */
final class CalendarDecorator implements DayViewDecorator {

    /**
     * Today is fixed when the decorator is made, so if the picker stays open past midnight, the
     * earlier day stays bold.
     */
    private final CalendarDay today = CalendarDay.today();

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return today.equals(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new StyleSpan(Typeface.BOLD));
    }
}
