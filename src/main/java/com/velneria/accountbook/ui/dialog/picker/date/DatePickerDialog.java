package com.velneria.accountbook.ui.dialog.picker.date;

import android.content.Context;
import android.content.DialogInterface;

import com.velneria.accountbook.ui.dialog.datepicker.CalendarDatePickerDialog;
import com.velneria.accountbook.ui.dialog.datepicker.WheelDatePickerDialog;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.accountbook.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * The date picker: holds the title, the starting date and the callbacks, and shows them in the
 * calendar variant or the wheel variant (the "picker date dialog V2" setting). Each variant can
 * switch to the other one, which stores the choice.
 */
public final class DatePickerDialog {

    /**
     * Plain interfaces that wrap the Kotlin lambdas, for the two variants to call.
     */
    public interface StringCallback {
        void onDateSelected(String date);
    }

    public interface DateCallback {
        void onDateSelected(Date date);
    }

    public interface CancelListener {
        void onCancel(DialogInterface dialog);
    }

    private final Context context;
    private CharSequence title;
    private Date date;
    /**
     * Defaults to true; false picks only a month and year.
     */
    private boolean showDay = true;
    private StringCallback stringCallback;
    private DateCallback dateCallback;
    private CancelListener cancelListener;
    private DialogInterface.OnDismissListener onDismissListener;

    public DatePickerDialog(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    /**
     * The day shown first; null shows today.
     */
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * A "yyyy-MM-dd" day; other text (such as a "choose a date" label) shows today.
     */
    public void setDate(String day) {
        this.date = DateUtil.parseDate(day);
    }

    /**
     * The wheels start at 1970, the calendar allows no day before it.
     */
    public Date getMinDate() {
        // clear() zeroes every field, so this is local midnight, not the UTC epoch.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(1970, Calendar.JANUARY, 1);
        return calendar.getTime();
    }

    public boolean isShowDay() {
        return showDay;
    }

    public void setShowDay(boolean showDay) {
        this.showDay = showDay;
    }

    /**
     * Every caller picks at least a month.
     */
    public boolean isShowMonth() {
        return true;
    }

    public StringCallback getStringCallback() {
        return stringCallback;
    }

    /**
     * Told the picked day as "yyyy-MM-dd" text.
     */
    public void setOnDateSelected(final Function1<? super String, Unit> callback) {
        // Passing null removes the callback.
        this.stringCallback = callback == null ? null : new StringCallback() {
            @Override
            public void onDateSelected(String date) {
                callback.invoke(date);
            }
        };
    }

    public DateCallback getDateCallback() {
        return dateCallback;
    }

    /**
     * Told the picked day as a Date.
     */
    public void setOnDateSelectedListener(final Function1<? super Date, Unit> callback) {
        // Passing null removes the callback.
        this.dateCallback = callback == null ? null : new DateCallback() {
            @Override
            public void onDateSelected(Date date) {
                callback.invoke(date);
            }
        };
    }

    public CancelListener getCancelListener() {
        return cancelListener;
    }

    /**
     * With this set, the picker offers a cancel button, which runs it.
     */
    public void setOnReset(final Function0<Unit> callback) {
        // Passing null removes the listener and with it the cancel button.
        this.cancelListener = callback == null ? null : new CancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.invoke();
            }
        };
    }

    public DialogInterface.OnDismissListener getOnDismissListener() {
        return onDismissListener;
    }

    /**
     * Runs whenever the picker closes, after any date callback.
     */
    public void setOnDismiss(final Function0<Unit> callback) {
        // Passing null removes the listener.
        this.onDismissListener = callback == null ? null : new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                callback.invoke();
            }
        };
    }

    /**
     * Shows the variant the setting picks.
     */
    public void show() {
        // Reads the setting on every call, so a switch made inside a variant applies the next
        // time.
        show(AppPrefs.isPickerDateDialogV2());
    }

    /**
     * true shows the wheels, false the calendar; both read their settings from this object.
     */
    public void show(boolean useWheel) {
        if (useWheel) {
            new WheelDatePickerDialog(this).show();
        } else {
            new CalendarDatePickerDialog(this).show();
        }
    }
}
