/*
 * Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting), written for this app from its
 * callers: the bar data sets of a bar chart.
 */
package com.github.mikephil.charting.data;

/**
 * The bar width is fixed here; MPAndroidChart's can be changed with setBarWidth.
 */
public class BarData extends ChartData<BarDataSet> {
    /** Width of a bar in x units. */
    public static final float BAR_WIDTH = 0.85f;

    public BarData(BarDataSet... dataSets) {
        super(dataSets);
    }
}
