/*
 * Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting), written for this app from its
 * callers: the data sets one chart shows.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ChartData<T extends IDataSet<? extends Entry>> {
    protected List<T> mDataSets;
    private boolean mHighlightEnabled = true;

    public ChartData() {
        mDataSets = new ArrayList<>();
    }

    @SafeVarargs
    public ChartData(T... dataSets) {
        mDataSets = new ArrayList<>(Arrays.asList(dataSets));
    }

    public ChartData(List<T> dataSets) {
        mDataSets = dataSets;
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    public T getDataSetByIndex(int index) {
        return index >= 0 && index < mDataSets.size() ? mDataSets.get(index) : null;
    }

    /** The data set holding the entry, or null. */
    public T getDataSetForEntry(Entry e) {
        if (e == null) return null;
        for (T set : mDataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry other = set.getEntryForIndex(i);
                if (other == e || (other.getX() == e.getX() && other.getY() == e.getY())) return set;
            }
        }
        return null;
    }

    /** The colours of all data sets, one after the other. */
    public int[] getColors() {
        List<Integer> all = new ArrayList<>();
        for (T set : mDataSets) all.addAll(set.getColors());
        int[] colors = new int[all.size()];
        for (int i = 0; i < colors.length; i++) colors[i] = all.get(i);
        return colors;
    }

    public void setDrawValues(boolean enabled) {
        for (T set : mDataSets) set.setDrawValues(enabled);
    }

    public boolean isHighlightEnabled() {
        return mHighlightEnabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }

    public int getEntryCount() {
        int count = 0;
        for (T set : mDataSets) count += set.getEntryCount();
        return count;
    }

    public float getXMin() {
        float min = Float.MAX_VALUE;
        for (T set : mDataSets) for (int i = 0; i < set.getEntryCount(); i++) min = Math.min(min, set.getEntryForIndex(i).getX());
        return min;
    }

    public float getXMax() {
        float max = -Float.MAX_VALUE;
        for (T set : mDataSets) for (int i = 0; i < set.getEntryCount(); i++) max = Math.max(max, set.getEntryForIndex(i).getX());
        return max;
    }

    /** The smallest y of the sets on that axis (NaN when no set uses it). */
    public float getYMin(YAxis.AxisDependency axis) {
        // When no set uses this axis, the stub gives NaN. MPAndroidChart instead falls back to the
        // minimum of the other axis.
        float min = Float.NaN;
        for (T set : mDataSets) {
            if (set.getAxisDependency() != axis) continue;
            for (int i = 0; i < set.getEntryCount(); i++) {
                float y = set.getEntryForIndex(i).getY();
                min = Float.isNaN(min) ? y : Math.min(min, y);
            }
        }
        return min;
    }

    /** The largest y of the sets on that axis (NaN when no set uses it). */
    public float getYMax(YAxis.AxisDependency axis) {
        // The same applies here: the stub gives NaN where MPAndroidChart falls back to the maximum
        // of the other axis.
        float max = Float.NaN;
        for (T set : mDataSets) {
            if (set.getAxisDependency() != axis) continue;
            for (int i = 0; i < set.getEntryCount(); i++) {
                float y = set.getEntryForIndex(i).getY();
                max = Float.isNaN(max) ? y : Math.max(max, y);
            }
        }
        return max;
    }
}
