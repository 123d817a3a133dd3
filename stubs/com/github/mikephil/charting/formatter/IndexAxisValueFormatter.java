/*
 * Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting), written for this app from its
 * callers: labels whole x values 0, 1, 2 ... with the given texts.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

import java.util.Collection;

public class IndexAxisValueFormatter extends ValueFormatter {
    private final String[] mValues;

    public IndexAxisValueFormatter(Collection<String> values) {
        mValues = values.toArray(new String[0]);
    }

    /** The text at the value's index, or "" for a value that is not a whole index in range. */
    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        int index = Math.round(value);
        if (index < 0 || index >= mValues.length || index != (int) value) {
            return "";
        }
        return mValues[index];
    }
}
