/*
 * Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting), written for this app from its
 * callers: the base of the charts with x and y axes. It draws bars and lines inside the axes, the
 * axis lines, labels, grid and zero lines, and highlights the value nearest to a touch. The
 * stand-in never zooms or scrolls: the whole range is always shown.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointF;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Recomputes the axis ranges and the content rectangle from the whole data on every draw, then
 * draws the data clipped to that rectangle, and maps touches back to values through the same
 * ranges; where it parts from the library is noted at each place.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {

    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private boolean mDrawGridBackground = true;
    private boolean mDrawBorders = false;
    private boolean mHighlightPerDragEnabled = true;
    private boolean mPinchZoom = false;
    private boolean mScaleEnabled = true;
    private boolean mDoubleTapToZoomEnabled = true;
    protected boolean mDrawBarShadow = false;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    public boolean isHighlightPerDragEnabled() {
        return mHighlightPerDragEnabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDragEnabled = enabled;
    }

    @Override
    protected boolean isHighlightPerDrag() {
        return mHighlightPerDragEnabled;
    }

    /** Kept for the callers; the stand-in never zooms, so pinch, scale and double tap do nothing. */
    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public boolean isDoubleTapToZoomEnabled() {
        return mDoubleTapToZoomEnabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoomEnabled = enabled;
    }

    /** Shows the whole x and y range; the stand-in is never zoomed, so it only redraws. */
    public void fitScreen() {
        invalidate();
    }

    // ---- data of the subclasses ----

    protected abstract List<BarDataSet> getBarDataSets();

    protected abstract List<ILineDataSet> getLineDataSets();

    /** The data a highlight's data index counts, or null when highlights have no data index. */
    protected List<ChartData<?>> getHighlightData() {
        return null;
    }

    private IDataSet<? extends Entry> getSetForHighlight(Highlight h) {
        List<ChartData<?>> all = getHighlightData();
        if (all == null || h.getDataIndex() < 0) {
            return mData.getDataSetByIndex(h.getDataSetIndex());
        }
        return h.getDataIndex() < all.size() ? all.get(h.getDataIndex()).getDataSetByIndex(h.getDataSetIndex()) : null;
    }

    private YAxis axisOf(IDataSet<? extends Entry> set) {
        return set.getAxisDependency() == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
    }

    /** The index of the shown entry of the set nearest to x (ties go to the nearer y), or -1. */
    private int nearestIndex(IDataSet<? extends Entry> set, float x, float y) {
        int best = -1;
        int count = set.getEntryCount();
        for (int i = 0; i < count && isShown(i, count); i++) {
            Entry e = set.getEntryForIndex(i);
            if (best < 0) {
                best = i;
                continue;
            }
            Entry b = set.getEntryForIndex(best);
            float dx = Math.abs(e.getX() - x);
            float bestDx = Math.abs(b.getX() - x);
            if (dx < bestDx || (dx == bestDx && !Float.isNaN(y) && Math.abs(e.getY() - y) < Math.abs(b.getY() - y))) {
                best = i;
            }
        }
        return best;
    }

    // ---- geometry ----

    private void calcRanges() {
        float xMin = mData.getXMin();
        float xMax = mData.getXMax();
        // Whenever bar data is present, the x range is widened by half a bar on each side. The
        // library does this only after setFitBars(true); by default it leaves the range unwidened,
        // so the outer bars are cut in half at the edges.
        if (!getBarDataSets().isEmpty()) {
            xMin -= BarData.BAR_WIDTH / 2f;
            xMax += BarData.BAR_WIDTH / 2f;
        }
        mXAxis.calculate(xMin, xMax, 0f);
        calcYRange(mAxisLeft, YAxis.AxisDependency.LEFT, YAxis.AxisDependency.RIGHT);
        calcYRange(mAxisRight, YAxis.AxisDependency.RIGHT, YAxis.AxisDependency.LEFT);
    }

    private void calcYRange(YAxis axis, YAxis.AxisDependency own, YAxis.AxisDependency other) {
        float min = mData.getYMin(own);
        float max = mData.getYMax(own);
        if (Float.isNaN(min)) {
            min = mData.getYMin(other);
            max = mData.getYMax(other);
        }
        if (Float.isNaN(min)) {
            min = 0f;
            max = 1f;
        }
        axis.calculate(min, max, 0.1f);
    }

    private boolean showsLabels(AxisBase axis) {
        return axis.isEnabled() && axis.isDrawLabelsEnabled();
    }

    private void computeContent() {
        float pad = dp(8f);
        float left = getPaddingLeft() + pad;
        float right = getWidth() - getPaddingRight() - pad;
        float top = getPaddingTop() + pad;
        float bottom = getHeight() - getPaddingBottom() - pad - getLegendHeight();
        if (showsLabels(mAxisLeft)) left += maxLabelWidth(mAxisLeft) + dp(4f);
        if (showsLabels(mAxisRight)) right -= maxLabelWidth(mAxisRight) + dp(4f);
        if (showsLabels(mXAxis)) {
            float labelHeight = mTextPaint.getTextSize() + dp(4f);
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) bottom -= labelHeight;
            else top += labelHeight;
        }
        mContent.set(left, top, Math.max(left + 1f, right), Math.max(top + 1f, bottom));
    }

    private float maxLabelWidth(YAxis axis) {
        float width = 0f;
        for (float v : axisValues(axis)) {
            width = Math.max(width, mTextPaint.measureText(axis.getValueFormatter().getAxisLabel(v, axis)));
        }
        return width;
    }

    /** The values that get a label: about labelCount steps of a round size, never below the granularity. */
    private List<Float> axisValues(AxisBase axis) {
        List<Float> values = new ArrayList<>();
        double min = axis.getAxisMinimum();
        double max = axis.getAxisMaximum();
        double range = Math.abs(max - min);
        if (range == 0 || Double.isInfinite(range) || Double.isNaN(range)) return values;
        double interval = roundToNextSignificant(range / axis.getLabelCount());
        if (axis.isGranularityEnabled() && interval < axis.getGranularity()) {
            interval = axis.getGranularity();
        }
        double magnitude = roundToNextSignificant(Math.pow(10, (int) Math.log10(interval)));
        if ((int) (interval / magnitude) > 5) {
            interval = Math.floor(10 * magnitude);
        }
        if (interval <= 0) return values;
        double first = Math.ceil(min / interval) * interval;
        for (double v = first; v <= max + interval * 1e-6; v += interval) {
            values.add((float) v);
        }
        return values;
    }

    private static double roundToNextSignificant(double number) {
        if (Double.isInfinite(number) || Double.isNaN(number) || number == 0) return 0;
        float d = (float) Math.ceil((float) Math.log10(number < 0 ? -number : number));
        int pw = 1 - (int) d;
        float magnitude = (float) Math.pow(10, pw);
        long shifted = Math.round(number * magnitude);
        return shifted / magnitude;
    }

    protected float xToPx(float x) {
        return mContent.left + (x - mXAxis.getAxisMinimum()) / (mXAxis.getAxisMaximum() - mXAxis.getAxisMinimum()) * mContent.width();
    }

    private float pxToX(float px) {
        return mXAxis.getAxisMinimum() + (px - mContent.left) / mContent.width() * (mXAxis.getAxisMaximum() - mXAxis.getAxisMinimum());
    }

    protected float yToPx(float y, YAxis axis) {
        return mContent.bottom - (y - axis.getAxisMinimum()) / (axis.getAxisMaximum() - axis.getAxisMinimum()) * mContent.height();
    }

    private float pxToY(float py, YAxis axis) {
        return axis.getAxisMinimum() + (mContent.bottom - py) / mContent.height() * (axis.getAxisMaximum() - axis.getAxisMinimum());
    }

    // ---- drawing ----

    @Override
    protected void drawChart(Canvas canvas) {
        calcRanges();
        computeContent();
        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(mContent, mPaint);
        }
        drawGridLines(canvas);
        int save = canvas.save();
        canvas.clipRect(mContent);
        drawData(canvas);
        drawHighlightLines(canvas);
        canvas.restoreToCount(save);
        drawAxes(canvas);
        if (mDrawBorders) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(1f));
            mPaint.setColor(Color.BLACK);
            mPaint.setPathEffect(null);
            canvas.drawRect(mContent, mPaint);
        }
    }

    /** Draws bars then lines. */
    protected void drawData(Canvas canvas) {
        drawBars(canvas);
        drawLines(canvas);
    }

    private void drawGridLines(Canvas canvas) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(1f));
        // Grid lines here are always gray and 1 dp wide. The library draws them in the axis's own
        // grid color and grid line width.
        mPaint.setColor(Color.GRAY);
        if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()) {
            mPaint.setPathEffect(dash(mXAxis.isGridDashedLineEnabled()));
            for (float v : axisValues(mXAxis)) {
                float x = xToPx(v);
                canvas.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
            }
        }
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            if (!axis.isEnabled()) continue;
            mPaint.setColor(Color.GRAY);
            mPaint.setStrokeWidth(dp(1f));
            if (axis.isDrawGridLinesEnabled()) {
                mPaint.setPathEffect(dash(axis.isGridDashedLineEnabled()));
                for (float v : axisValues(axis)) {
                    float y = yToPx(v, axis);
                    canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
                }
            }
            if (axis.isDrawZeroLineEnabled()) {
                mPaint.setPathEffect(null);
                mPaint.setColor(axis.getZeroLineColor());
                mPaint.setStrokeWidth(dp(axis.getZeroLineWidth()));
                float y = yToPx(0f, axis);
                if (y >= mContent.top && y <= mContent.bottom) {
                    canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
                }
            }
        }
        mPaint.setPathEffect(null);
    }

    private DashPathEffect dash(boolean dashed) {
        return dashed ? new DashPathEffect(new float[]{dp(10f), dp(5f)}, 0f) : null;
    }

    private void drawAxes(Canvas canvas) {
        float textHeight = mTextPaint.getTextSize();
        if (mXAxis.isEnabled()) {
            boolean bottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
            float lineY = bottom ? mContent.bottom : mContent.top;
            drawAxisLine(canvas, mXAxis, mContent.left, lineY, mContent.right, lineY);
            if (mXAxis.isDrawLabelsEnabled()) {
                mTextPaint.setColor(mXAxis.getTextColor());
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                float y = bottom ? mContent.bottom + dp(4f) + textHeight : mContent.top - dp(4f);
                for (float v : axisValues(mXAxis)) {
                    String label = mXAxis.getValueFormatter().getAxisLabel(v, mXAxis);
                    float x = xToPx(v);
                    // Every label is clamped into the view's width here. The library moves only
                    // the first and the last label when it avoids clipping.
                    if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                        float half = mTextPaint.measureText(label) / 2f;
                        x = Math.max(half, Math.min(x, getWidth() - half));
                    }
                    canvas.drawText(label, x, y, mTextPaint);
                }
            }
        }
        drawYAxis(canvas, mAxisLeft, mContent.left, Paint.Align.RIGHT, -dp(4f));
        drawYAxis(canvas, mAxisRight, mContent.right, Paint.Align.LEFT, dp(4f));
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float lineX, Paint.Align align, float textOffset) {
        if (!axis.isEnabled()) return;
        drawAxisLine(canvas, axis, lineX, mContent.top, lineX, mContent.bottom);
        if (!axis.isDrawLabelsEnabled()) return;
        mTextPaint.setColor(axis.getTextColor());
        mTextPaint.setTextAlign(align);
        for (float v : axisValues(axis)) {
            float y = yToPx(v, axis) + mTextPaint.getTextSize() / 3f;
            canvas.drawText(axis.getValueFormatter().getAxisLabel(v, axis), lineX + textOffset, y, mTextPaint);
        }
    }

    private void drawAxisLine(Canvas canvas, AxisBase axis, float x1, float y1, float x2, float y2) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(axis.getAxisLineColor());
        mPaint.setStrokeWidth(dp(axis.getAxisLineWidth()));
        mPaint.setPathEffect(dash(axis.isAxisLineDashedLineEnabled()));
        canvas.drawLine(x1, y1, x2, y2, mPaint);
        mPaint.setPathEffect(null);
    }

    protected void drawBars(Canvas canvas) {
        Entry highlighted = mHighlight != null ? getEntryForHighlight(mHighlight) : null;
        for (BarDataSet set : getBarDataSets()) {
            YAxis axis = axisOf(set);
            int count = set.getEntryCount();
            for (int i = 0; i < count && isShown(i, count); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float left = xToPx(e.getX() - BarData.BAR_WIDTH / 2f);
                float right = xToPx(e.getX() + BarData.BAR_WIDTH / 2f);
                mPaint.setStyle(Paint.Style.FILL);
                if (mDrawBarShadow) {
                    mPaint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(left, mContent.top, right, mContent.bottom, mPaint);
                }
                float[] vals = e.getYVals();
                if (vals == null) vals = new float[]{e.getY()};
                float pos = 0f;
                float neg = 0f;
                for (int k = 0; k < vals.length; k++) {
                    float from = vals[k] >= 0 ? pos : neg;
                    float to = from + vals[k];
                    if (vals[k] >= 0) pos = to;
                    else neg = to;
                    float top = yToPx(Math.max(from, to), axis);
                    float bottom = yToPx(Math.min(from, to), axis);
                    mPaint.setColor(set.getColor(e.getYVals() == null ? i : k));
                    canvas.drawRect(left, top, right, bottom, mPaint);
                    if (e == highlighted && (e.getYVals() == null || mHighlight.getStackIndex() < 0 || mHighlight.getStackIndex() == k)) {
                        mPaint.setColor(Color.argb(120, 0, 0, 0));
                        canvas.drawRect(left, top, right, bottom, mPaint);
                    }
                }
                if (set.isDrawValuesEnabled()) {
                    drawValue(canvas, e.getY(), (left + right) / 2f, yToPx(e.getY(), axis) - dp(4f));
                }
            }
        }
    }

    protected void drawLines(Canvas canvas) {
        for (ILineDataSet iSet : getLineDataSets()) {
            LineDataSet set = (LineDataSet) iSet;
            YAxis axis = axisOf(set);
            int count = set.getEntryCount();
            Path path = new Path();
            float firstX = 0f;
            float prevX = 0f;
            float prevY = 0f;
            int shown = 0;
            for (int i = 0; i < count && isShown(i, count); i++, shown++) {
                Entry e = set.getEntryForIndex(i);
                float x = xToPx(e.getX());
                float y = yToPx(e.getY(), axis);
                if (i == 0) {
                    path.moveTo(x, y);
                    firstX = x;
                } else if (set.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                    float midX = prevX + (x - prevX) / 2f;
                    path.cubicTo(midX, prevY, midX, y, x, y);
                } else {
                    path.lineTo(x, y);
                }
                prevX = x;
                prevY = y;
            }
            if (shown == 0) continue;
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(path);
                float baseY = yToPx(Math.max(axis.getAxisMinimum(), Math.min(0f, axis.getAxisMaximum())), axis);
                fill.lineTo(prevX, baseY);
                fill.lineTo(firstX, baseY);
                fill.close();
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getFillColor());
                mPaint.setAlpha(85);
                canvas.drawPath(fill, mPaint);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(set.getColor());
            mPaint.setStrokeWidth(dp(set.getLineWidth()));
            mPaint.setPathEffect(dash(set.isDashedLineEnabled()));
            canvas.drawPath(path, mPaint);
            mPaint.setPathEffect(null);
            mPaint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < shown; i++) {
                Entry e = set.getEntryForIndex(i);
                float x = xToPx(e.getX());
                float y = yToPx(e.getY(), axis);
                if (set.isDrawCirclesEnabled()) {
                    mPaint.setColor(set.getCircleColor());
                    canvas.drawCircle(x, y, dp(set.getCircleRadius()), mPaint);
                    if (set.isDrawCircleHoleEnabled() && set.getCircleHoleRadius() < set.getCircleRadius()) {
                        mPaint.setColor(Color.WHITE);
                        canvas.drawCircle(x, y, dp(set.getCircleHoleRadius()), mPaint);
                    }
                }
                if (set.isDrawValuesEnabled()) {
                    drawValue(canvas, e.getY(), x, y - dp(6f));
                }
            }
        }
    }

    /**
     * Values are always drawn in dark gray, in the chart's text size, with the fixed pattern
     * below. The library uses each data set's value formatter, value text color and value text
     * size.
     */
    private void drawValue(Canvas canvas, float value, float x, float y) {
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(new DecimalFormat("#,##0.#").format(value), x, y, mTextPaint);
    }

    private void drawHighlightLines(Canvas canvas) {
        if (mHighlight == null) return;
        IDataSet<? extends Entry> set = getSetForHighlight(mHighlight);
        if (!(set instanceof LineDataSet)) return;
        LineDataSet lineSet = (LineDataSet) set;
        Entry e = getEntryForHighlight(mHighlight);
        if (e == null) return;
        float x = xToPx(e.getX());
        float y = yToPx(e.getY(), axisOf(set));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.rgb(255, 187, 115));
        mPaint.setStrokeWidth(dp(0.5f));
        mPaint.setPathEffect(dash(lineSet.isDashedHighlightLineEnabled()));
        if (lineSet.isVerticalHighlightIndicatorEnabled()) {
            canvas.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
        }
        if (lineSet.isHorizontalHighlightIndicatorEnabled()) {
            canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
        }
        mPaint.setPathEffect(null);
    }

    // ---- highlight ----

    @Override
    protected Entry getEntryForHighlight(Highlight highlight) {
        IDataSet<? extends Entry> set = getSetForHighlight(highlight);
        if (set == null) return null;
        int index = nearestIndex(set, highlight.getX(), highlight.getY());
        return index < 0 ? null : set.getEntryForIndex(index);
    }

    /** The top of the highlighted layer of a stacked bar, else the entry's value. */
    private float highlightedY(Entry entry, int stackIndex) {
        float[] vals = entry instanceof BarEntry ? ((BarEntry) entry).getYVals() : null;
        if (vals == null || stackIndex < 0 || stackIndex >= vals.length) return entry.getY();
        float top = 0f;
        for (int k = 0; k <= stackIndex; k++) {
            if ((vals[k] >= 0) == (vals[stackIndex] >= 0)) top += vals[k];
        }
        return top;
    }

    @Override
    protected MPPointF getMarkerPosition(Entry entry, Highlight highlight) {
        IDataSet<? extends Entry> set = getSetForHighlight(highlight);
        return new MPPointF(xToPx(entry.getX()), yToPx(highlightedY(entry, highlight.getStackIndex()), axisOf(set)));
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        // The nearest entry by x is chosen however far away the touch is. The library ignores a
        // touch whose nearest value lies beyond the chart's maximum highlight distance.
        if (mContent.isEmpty()) return null;
        float xValue = pxToX(x);
        Highlight best = null;
        float bestDx = Float.MAX_VALUE;
        float bestDy = Float.MAX_VALUE;
        List<ChartData<?>> all = getHighlightData();
        int dataCount = all == null ? 1 : all.size();
        for (int d = 0; d < dataCount; d++) {
            ChartData<?> data = all == null ? mData : all.get(d);
            for (int s = 0; s < data.getDataSets().size(); s++) {
                IDataSet<? extends Entry> set = data.getDataSetByIndex(s);
                int index = nearestIndex(set, xValue, Float.NaN);
                if (index < 0) continue;
                Entry e = set.getEntryForIndex(index);
                YAxis axis = axisOf(set);
                int stackIndex = e instanceof BarEntry && ((BarEntry) e).getYVals() != null
                        ? stackIndexAt(((BarEntry) e).getYVals(), pxToY(y, axis)) : -1;
                float dx = Math.abs(e.getX() - xValue);
                float dy = Math.abs(yToPx(highlightedY(e, stackIndex), axis) - y);
                if (dx < bestDx - 1e-4f || (Math.abs(dx - bestDx) <= 1e-4f && dy < bestDy)) {
                    best = new Highlight(e.getX(), e.getY(), s, stackIndex);
                    if (all != null) best.setDataIndex(d);
                    bestDx = dx;
                    bestDy = dy;
                }
            }
        }
        return best;
    }

    /** The layer of a stacked bar that holds the value (the nearest layer when outside the bar). */
    private static int stackIndexAt(float[] vals, float value) {
        float pos = 0f;
        float neg = 0f;
        int nearest = 0;
        float nearestDistance = Float.MAX_VALUE;
        for (int k = 0; k < vals.length; k++) {
            float from = vals[k] >= 0 ? pos : neg;
            float to = from + vals[k];
            if (vals[k] >= 0) pos = to;
            else neg = to;
            if (value >= Math.min(from, to) && value <= Math.max(from, to)) return k;
            float distance = Math.min(Math.abs(value - from), Math.abs(value - to));
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = k;
            }
        }
        return nearest;
    }
}
