/*
 * Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting), written for this app from its
 * callers: turns axis values into label text.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

import java.text.DecimalFormat;

public abstract class ValueFormatter {

    /** The label of an axis value. */
    public String getAxisLabel(float value, AxisBase axis) {
        return getFormattedValue(value, axis);
    }

    /** Formats a value of the axis; by default the number with up to two decimals. */
    public String getFormattedValue(float value, AxisBase axis) {
        // MPAndroidChart returns String.valueOf(value) here, giving 1234.5 rather than 1,234.5.
        return new DecimalFormat("#,##0.##").format(value);
    }
}
