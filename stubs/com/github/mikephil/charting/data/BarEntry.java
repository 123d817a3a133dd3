/*
 * Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting), written for this app from its
 * callers: a bar value, plain or stacked from several layers.
 */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    private final float[] yVals;

    public BarEntry(float x, float y) {
        super(x, y);
        this.yVals = null;
    }

    /** A stacked bar; its y is the sum of the layers. */
    public BarEntry(float x, float[] vals) {
        super(x, sum(vals));
        this.yVals = vals;
    }

    /**
     * A null array throws here; MPAndroidChart's sum gives 0 for null.
     */
    private static float sum(float[] vals) {
        float sum = 0f;
        for (float v : vals) sum += v;
        return sum;
    }

    /** The layers of a stacked bar, or null for a plain bar. */
    public float[] getYVals() {
        return yVals;
    }
}
