/*
 * Shows a bottom-anchored dialog with year, month and day wheels, configured from a
 * DatePickerDialog builder, and reports dates as zero-padded year-month-day strings and parsed
 * Dates through the builder's callbacks. The view is built in onCreate via initView, so it does
 * not exist until the dialog is first shown. Every wheel change, the confirm button and the today
 * button all go through onDateSelected, so callbacks fire on each wheel change and not only on
 * confirm. The year and month listeners swap the day wheel among 28, 29, 30 and 31-entry lists and
 * clamp its index so the day stays valid. One Calendar instance is reused as scratch state
 * throughout.
 */
package com.velneria.accountbook.ui.dialog.datepicker;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.velneria.accountbook.adapter.WheelDateAdapter;
import com.velneria.accountbook.ui.dialog.picker.date.DatePickerDialog;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.accountbook.util.DateUtil;
import com.velneria.meirisheng.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import lihb.library.wheelview.WheelView;

public final class WheelDatePickerDialog extends AppCompatDialog {

    /**
     * Scratch calendar shared by initView and the today button; each use calls setTime first, so
     * no value carries over between uses.
     */
    private Calendar calendar;

    /**
     * Stays false until the end of initView, so onDateSelected drops any value-change callback
     * fired while the wheels are being filled and positioned.
     */
    private boolean initialized;

    private final DatePickerDialog builder;

    /**
     * Month and day arrive 1-based and are zero-padded, e.g. (2024, 3, 5) gives "2024-03-05"; the
     * string callback gets that text and the Date callback gets it parsed by DateUtil.
     */
    private final void onDateSelected(int year, int month, int day) {
        if (initialized) {
            String dateString = String.format("%04d-%02d-%02d", year, month, day);
            Log.i("TAG", dateString);
            DatePickerDialog.StringCallback stringCallback = builder.getStringCallback();
            if (stringCallback != null) {
                stringCallback.onDateSelected(dateString);
            }

            DatePickerDialog.DateCallback dateCallback = builder.getDateCallback();
            if (dateCallback != null) {
                dateCallback.onDateSelected(DateUtil.parseDate(dateString));
            }

        }

    }

    private final void initView(Context context) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_selected_date_v2, null, false);
        View ivCalendar = contentView.findViewById(R.id.iv_calendar);
        final WheelView wheelYear = contentView.findViewById(R.id.wheel_year);
        final WheelView wheelMonth = contentView.findViewById(R.id.wheel_month);
        final WheelView wheelDay = contentView.findViewById(R.id.wheel_day);
        boolean showDay = builder.isShowDay();
        if (showDay) {
            wheelDay.setVisibility(View.VISIBLE);
            ivCalendar.setVisibility(View.VISIBLE);
        } else {
            wheelDay.setVisibility(View.GONE);
            ivCalendar.setVisibility(View.GONE);
        }
        // The month block runs second and wins: hiding the month also hides the day wheel and
        // calendar icon whatever isShowDay returned, while showing the month makes the icon
        // visible even with the day hidden.
        boolean showMonth = builder.isShowMonth();
        if (showMonth) {
            wheelMonth.setVisibility(View.VISIBLE);
            ivCalendar.setVisibility(View.VISIBLE);
        } else {
            wheelMonth.setVisibility(View.GONE);
            wheelDay.setVisibility(View.GONE);
            ivCalendar.setVisibility(View.GONE);
        }
        final TextView tvToday = contentView.findViewById(R.id.tv_today);
        final TextView tvConfirm = contentView.findViewById(R.id.tv_confirm);
        final TextView tvCancel = contentView.findViewById(R.id.tv_cancel);
        final WheelDateAdapter yearAdapter = new WheelDateAdapter(1);
        final WheelDateAdapter monthAdapter = new WheelDateAdapter(2);
        final WheelDateAdapter dayAdapter = new WheelDateAdapter(3);
        ArrayList years = new ArrayList();
        final ArrayList months = new ArrayList();
        final ArrayList days29 = new ArrayList();
        final ArrayList days30 = new ArrayList();
        final ArrayList days28 = new ArrayList();
        final ArrayList days31 = new ArrayList();
        // The minimum date's year becomes startYear, the value of year index 0; it is read before
        // the shared calendar is reset below.
        Calendar minCalendar = this.calendar;
        minCalendar.setTime(builder.getMinDate());
        // Field 1 is Calendar.YEAR; later 2 is MONTH, zero-based, and 5 is DAY_OF_MONTH.
        final int startYear = this.calendar.get(1);

        // Runs 201 times, so the year wheel spans startYear to startYear+200 (2020 gives 2020 to
        // 2220), while the other lists stop at 12 months and 28, 29, 30 and 31 days.
        for (int i = 0; i <= 200; ++i) {
            if (i < 12) {
                months.add(String.valueOf(i + 1));
            }

            if (i < 30) {
                days30.add(String.valueOf(i + 1));
            }

            if (i < 28) {
                days28.add(String.valueOf(i + 1));
            }

            if (i < 29) {
                days29.add(String.valueOf(i + 1));
            }

            if (i < 31) {
                days31.add(String.valueOf(i + 1));
            }

            years.add(String.valueOf(i + startYear));
        }

        yearAdapter.setData(years);
        monthAdapter.setData(months);
        // The day wheel starts with the 31-day list whatever the initial month; it is refitted
        // only when the year or month wheel changes.
        dayAdapter.setData(days31);
        WheelItemListener itemListener = new WheelItemListener();
        yearAdapter.setOnWheelItemListener(itemListener);
        monthAdapter.setOnWheelItemListener(itemListener);
        dayAdapter.setOnWheelItemListener(itemListener);
        yearAdapter.setOnValueChangedListener(new Function3() {
            @Override
            public Object invoke(Object wheelView, Object customCellItem, Object index) {
                onValueChanged((WheelView) wheelView, (WheelView.CellItem) customCellItem, ((Number) index).intValue());
                return Unit.INSTANCE;
            }

            public final void onValueChanged(WheelView wheelView, WheelView.CellItem customCellItem, int index) {
                // February: refit the day list to the newly selected year
                if (monthAdapter.getCurrentIndex() == 1) {
                    int year = index + startYear;
                    int dayIndex = dayAdapter.getCurrentIndex();
                    // Gregorian leap test on the new year. Index 28 is day 29, so moving from 29
                    // Feb 2024 (index 28) to 2023 clamps to index 27, 28 Feb.
                    if (year % 400 == 0 || year % 4 == 0 && year % 100 != 0) {
                        if (dayIndex > 28) {
                            dayIndex = 28;
                        }

                        dayAdapter.setData(days29);
                        dayAdapter.notifyDataSetChanged();
                        dayAdapter.setCurrentIndex(dayIndex);
                    } else {
                        if (dayIndex > 27) {
                            dayIndex = 27;
                        }

                        dayAdapter.setData(days28);
                        dayAdapter.notifyDataSetChanged();
                        dayAdapter.setCurrentIndex(dayIndex);
                    }
                }

                // Wheel positions become a date by adding startYear to the year index and one to
                // the month and day indexes.
                WheelDatePickerDialog.this.onDateSelected(yearAdapter.getCurrentIndex() + startYear, monthAdapter.getCurrentIndex() + 1, dayAdapter.getCurrentIndex() + 1);
            }
        });
        monthAdapter.setOnValueChangedListener(new Function3() {
            @Override
            public Object invoke(Object wheelView, Object customCellItem, Object index) {
                onValueChanged((WheelView) wheelView, (WheelView.CellItem) customCellItem, ((Number) index).intValue());
                return Unit.INSTANCE;
            }

            public final void onValueChanged(WheelView widget, WheelView.CellItem customCellItem, int index) {
                // Refit the day list to the length of the newly selected month
                int dayIndex = index + 1;
                int value;
                if (dayIndex != 1) {
                    if (dayIndex == 2) {
                        value = yearAdapter.getCurrentIndex() + startYear;
                        dayIndex = dayAdapter.getCurrentIndex();
                        // Same leap test as the year listener, using the year wheel's current
                        // value; February clamps to index 27 or 28.
                        if (value % 400 != 0 && (value % 4 != 0 || value % 100 == 0)) {
                            if (dayIndex > 27) {
                                dayIndex = 27;
                            }

                            dayAdapter.setData(days28);
                        } else {
                            if (dayIndex > 28) {
                                dayIndex = 28;
                            }

                            dayAdapter.setData(days29);
                        }

                        dayAdapter.notifyDataSetChanged();
                    } else if (dayIndex != 3 && dayIndex != 5 && dayIndex != 10 && dayIndex != 12 && dayIndex != 7 && dayIndex != 8) {
                        value = dayAdapter.getCurrentIndex();
                        dayIndex = value;
                        if (value > 29) {
                            dayIndex = 29;
                        }

                        dayAdapter.setData(days30);
                        dayAdapter.notifyDataSetChanged();
                    } else {
                        // 31-day months keep the day index unchanged, since every index from a
                        // shorter list fits.
                        value = dayAdapter.getCurrentIndex();
                        dayIndex = value;
                        dayAdapter.setData(days31);
                        dayAdapter.notifyDataSetChanged();
                    }
                } else {
                    value = dayAdapter.getCurrentIndex();
                    dayIndex = value;
                    dayAdapter.setData(days31);
                    dayAdapter.notifyDataSetChanged();
                }

                // Reapplies the kept or clamped day to the freshly swapped list before the date is
                // reported.
                dayAdapter.setCurrentIndex(dayIndex);
                WheelDatePickerDialog.this.onDateSelected(yearAdapter.getCurrentIndex() + startYear, monthAdapter.getCurrentIndex() + 1, dayAdapter.getCurrentIndex() + 1);
            }
        });
        dayAdapter.setOnValueChangedListener(new Function3() {
            @Override
            public Object invoke(Object wheelView, Object customCellItem, Object index) {
                onValueChanged((WheelView) wheelView, (WheelView.CellItem) customCellItem, ((Number) index).intValue());
                return Unit.INSTANCE;
            }

            public final void onValueChanged(WheelView widget, WheelView.CellItem customCellItem, int index) {
                WheelDatePickerDialog.this.onDateSelected(yearAdapter.getCurrentIndex() + startYear, monthAdapter.getCurrentIndex() + 1, dayAdapter.getCurrentIndex() + 1);
            }
        });
        wheelYear.setAdapter(yearAdapter);
        wheelMonth.setAdapter(monthAdapter);
        wheelDay.setAdapter(dayAdapter);
        Calendar selectedCalendar = this.calendar;
        Date selectedDate = builder.getDate();
        Date initialDate = selectedDate;
        // With no builder date the wheels open on today; the year index is the offset from
        // startYear and the day index is the day minus one.
        if (selectedDate == null) {
            initialDate = new Date(System.currentTimeMillis());
        }

        selectedCalendar.setTime(initialDate);
        int year = this.calendar.get(1);
        int month = this.calendar.get(2);
        int day = this.calendar.get(5);
        yearAdapter.setCurrentIndex(year - startYear);
        monthAdapter.setCurrentIndex(month);
        dayAdapter.setCurrentIndex(day - 1);
        tvToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Reports today straight from the calendar without moving the wheels, then closes.
                Calendar todayCalendar = WheelDatePickerDialog.this.calendar;
                todayCalendar.setTime(new Date());
                WheelDatePickerDialog.this.onDateSelected(WheelDatePickerDialog.this.calendar.get(1), WheelDatePickerDialog.this.calendar.get(2) + 1, WheelDatePickerDialog.this.calendar.get(5));
                WheelDatePickerDialog.this.dismiss();
            }
        });
        ivCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Stores false and reopens through builder.show(false), the reverse of the
                // calendar dialog's title click.
                AppPrefs.setPickerDateDialogV2(false);
                WheelDatePickerDialog.this.dismiss();
                getBuilder(WheelDatePickerDialog.this).show(false);
            }
        });
        // The cancel text appears only with a cancel listener, which receives this dialog before
        // it is dismissed.
        if (builder.getCancelListener() != null) {
            tvCancel.setVisibility(View.VISIBLE);
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    DatePickerDialog.CancelListener cancelListener = getBuilder(WheelDatePickerDialog.this).getCancelListener();
                    if (cancelListener != null) {
                        cancelListener.onCancel(WheelDatePickerDialog.this);
                    }

                    dismiss();
                }
            });
        } else {
            tvCancel.setVisibility(View.GONE);
        }

        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Each wheel is stopped before the adapters' current indexes are read and
                // reported.
                wheelYear.stopScroll();
                wheelMonth.stopScroll();
                wheelDay.stopScroll();
                WheelDatePickerDialog.this.onDateSelected(yearAdapter.getCurrentIndex() + startYear, monthAdapter.getCurrentIndex() + 1, dayAdapter.getCurrentIndex() + 1);
                dismiss();
            }
        });
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(true);
        this.setContentView(contentView);
        // The builder's dismiss listener runs on each close path: confirm, today, cancel,
        // switching picker and touch outside.
        this.setOnDismissListener(builder.getOnDismissListener());
        Window window = this.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
        }

        window = this.getWindow();
        if (window != null) {
            // 2 | 1 is 3, WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN.
            window.setSoftInputMode(2 | 1);
        }

        window = this.getWindow();
        WindowManager.LayoutParams attributes;
        if (window != null) {
            attributes = window.getAttributes();
        } else {
            attributes = null;
        }

        if (attributes != null) {
            // -1 is MATCH_PARENT, so the dialog spans the window width.
            attributes.width = -1;
        }

        // Set last, so only changes after setup reach the callbacks.
        this.initialized = true;
    }

    public static final DatePickerDialog getBuilder(WheelDatePickerDialog dialog) {
        return dialog.builder;
    }

    /**
     * Builder values are read here, when the dialog is first shown, not at construction.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = this.getContext();
        this.initView(context);
    }

    /**
     * Only stores the builder and creates the scratch calendar; the view waits for onCreate.
     */
    public WheelDatePickerDialog(DatePickerDialog builder) {
        super(builder.getContext(), R.style.DialogWheelPickerDate);
        this.builder = builder;
        this.calendar = Calendar.getInstance();
    }
}
