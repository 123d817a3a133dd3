/*
 * Shows a month-calendar date picker as an AlertDialog built entirely from a DatePickerDialog
 * builder, which supplies the context, title, minimum and initial date, callbacks and listeners.
 * The chosen date is shown in a text view and read back from it when OK is pressed. It is then
 * passed to whichever of the string and Date callbacks is set. Clicking the calendar title records
 * a preference and has the builder show the wheel-style picker instead.
 */
package com.velneria.accountbook.ui.dialog.datepicker;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.velneria.accountbook.ui.dialog.picker.date.DatePickerDialog;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.accountbook.util.DateUtil;
import com.velneria.meirisheng.R;

import java.sql.Date;

public final class CalendarDatePickerDialog extends AlertDialog {

    /**
     * Kept so the button and title listeners fetch callbacks from the builder at click time
     * through getBuilder.
     */
    private final DatePickerDialog builder;

    public CalendarDatePickerDialog(DatePickerDialog builder) {
        super(builder.getContext());
        this.builder = builder;

        View view = View.inflate(getContext(), R.layout.dialog_select_date, null);

        final TextView dateText = (TextView) view.findViewById(R.id.textView);
        MaterialCalendarView calendarView = (MaterialCalendarView) view.findViewById(R.id.calendarView);
        calendarView.setOnDateChangedListener(new DateChangedListener(dateText));
        calendarView.addDecorator(new CalendarDecorator());
        MaterialCalendarView.StateBuilder stateBuilder = calendarView.state().edit();
        // Days before the builder's minimum date cannot be picked; the state edit takes effect
        // only on commit.
        stateBuilder.setMinimumDate(builder.getMinDate());
        stateBuilder.commit();
        // Without an initial date the calendar opens at its default month with nothing selected,
        // and the text view keeps its layout text.
        if (builder.getDate() != null) {
            calendarView.setCurrentDate(builder.getDate());
            calendarView.setSelectedDate(builder.getDate());
            if (dateText != null)
                dateText.setText(DateUtil.formatDate(builder.getDate()));
        }
        setTitle(builder.getTitle());
        setView(view);

        calendarView.setOnTitleClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Stores true, dismisses, then reopens through builder.show(true); the wheel
                // dialog's calendar icon does the reverse with false.
                AppPrefs.setPickerDateDialogV2(true);
                dismiss();
                getBuilder(CalendarDatePickerDialog.this).show(true);
            }
        });
        // -1 is the positive button. The result comes from dateText, not from the calendar widget,
        // so the string callback gets its text and the Date callback gets that text parsed by
        // DateUtil.
        setButton(-1, getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                DatePickerDialog.StringCallback stringCallback = getBuilder(CalendarDatePickerDialog.this).getStringCallback();
                if (stringCallback != null) {
                    stringCallback.onDateSelected(String.valueOf(dateText != null ? dateText.getText() : null));
                }
                DatePickerDialog.DateCallback dateCallback = getBuilder(CalendarDatePickerDialog.this).getDateCallback();
                if (dateCallback != null) {
                    dateCallback.onDateSelected(DateUtil.parseDate(String.valueOf(dateText != null ? dateText.getText() : null)));
                }
            }
        });
        // -2, the negative button, ignores the selection: the Date callback gets the current
        // moment including time of day, and the string callback gets DateUtil's today string.
        setButton(-2, getContext().getString(R.string.today), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                DatePickerDialog.DateCallback dateCallback = getBuilder(CalendarDatePickerDialog.this).getDateCallback();
                if (dateCallback != null) {
                    dateCallback.onDateSelected(new Date(System.currentTimeMillis()));
                }
                DatePickerDialog.StringCallback stringCallback = getBuilder(CalendarDatePickerDialog.this).getStringCallback();
                if (stringCallback != null) {
                    stringCallback.onDateSelected(DateUtil.getToday());
                }

            }
        });
        setOnDismissListener(builder.getOnDismissListener());
        // The neutral (-3) cancel button exists only when a cancel listener is set; the listener
        // is looked up again when clicked.
        if (builder.getCancelListener() != null) {
            setButton(-3, getContext().getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            DatePickerDialog.CancelListener cancelListener = getBuilder(CalendarDatePickerDialog.this).getCancelListener();
                            if (cancelListener != null) {
                                cancelListener.onCancel(dialog);
                            }
                        }
                    });
        }
    }

    public static final DatePickerDialog getBuilder(CalendarDatePickerDialog dialog) {
        return dialog.builder;
    }
}
