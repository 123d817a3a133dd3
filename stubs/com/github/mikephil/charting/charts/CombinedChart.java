/*
 * Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting), written for this app from its
 * callers: bars and lines in one chart, drawn in the given order.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.Collections;
import java.util.List;

public class CombinedChart extends BarLineChartBase<CombinedData> {

    public enum DrawOrder {
        BAR, LINE
    }

    /**
     * Only BAR and LINE exist here; MPAndroidChart also has BUBBLE, CANDLE and SCATTER.
     */
    private DrawOrder[] mDrawOrder = {DrawOrder.BAR, DrawOrder.LINE};

    public CombinedChart(Context context) {
        super(context);
    }

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawOrder[] getDrawOrder() {
        return mDrawOrder;
    }

    /** The order in which the kinds of data are drawn, the last on top; kinds left out are not drawn. */
    public void setDrawOrder(DrawOrder[] order) {
        mDrawOrder = order;
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (DrawOrder order : mDrawOrder) {
            if (order == DrawOrder.BAR) drawBars(canvas);
            else drawLines(canvas);
        }
    }

    @Override
    protected List<BarDataSet> getBarDataSets() {
        return mData.getBarData() == null ? Collections.<BarDataSet>emptyList() : mData.getBarData().getDataSets();
    }

    @Override
    protected List<ILineDataSet> getLineDataSets() {
        return mData.getLineData() == null ? Collections.<ILineDataSet>emptyList() : mData.getLineData().getDataSets();
    }

    @Override
    protected List<ChartData<?>> getHighlightData() {
        return mData.getAllData();
    }
}
