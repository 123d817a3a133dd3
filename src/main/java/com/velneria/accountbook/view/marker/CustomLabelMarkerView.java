/*
 * Lets the caller name the first marker line per X position: setLabels stores the list, and a null
 * list becomes an empty one, so every entry then falls back to the axis text. The rest of the
 * marker comes from StackedMarkerView.
 */
package com.velneria.accountbook.view.marker;

import android.annotation.SuppressLint;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.Collections;
import java.util.List;

/**
 * 第一行使用给定的文字（按 X 值取），其余同 {@link StackedMarkerView}。
 */
@SuppressLint("ViewConstructor")
public class CustomLabelMarkerView<T extends ChartData<? extends IDataSet<? extends Entry>>> extends StackedMarkerView<T> {

    private List<String> labels = Collections.emptyList();

    public CustomLabelMarkerView(Chart<T> chartView) {
        super(chartView);
    }

    public void setLabels(List<String> labels) {
        this.labels = labels == null ? Collections.<String>emptyList() : labels;
    }

    @Override
    protected String getXLabel(Entry e, AxisBase xAxis) {
        // The cast truncates toward zero, so X 2.7 picks labels[2] and X -0.5 picks labels[0].
        int index = (int) e.getX();
        // X values outside the labels fall back to the axis text.
        if (index >= 0 && index < labels.size()) {
            return labels.get(index);
        }
        return super.getXLabel(e, xAxis);
    }
}
