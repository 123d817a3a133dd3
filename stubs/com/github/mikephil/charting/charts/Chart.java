/*
 * Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting), written for this app from its
 * callers: the base of all charts. It holds the data, draws it (through the subclass), the legend
 * and the no-data text, highlights the value under a tap and shows the marker there.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.MPPointF;

public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends ViewGroup {

    protected T mData;
    protected final XAxis mXAxis = new XAxis();
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private IMarker mMarker;
    protected Highlight mHighlight;
    private boolean mHighlightPerTapEnabled = true;
    private String mNoDataText = "No chart data available.";
    private int mNoDataTextColor = Color.rgb(247, 189, 51);

    /** The part of the entries drawn, from 0 to 1 while animateX runs. */
    protected float mPhaseX = 1f;
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final RectF mContent = new RectF();

    private float mDownX;
    private float mDownY;
    private boolean mMoved;

    public Chart(Context context) {
        super(context);
        init();
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        mTextPaint.setTextSize(dp(10f));
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    public T getData() {
        return mData;
    }

    /** Sets the data to show; any highlight is cleared. */
    public void setData(T data) {
        mData = data;
        mHighlight = null;
        invalidate();
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public IMarker getMarker() {
        return mMarker;
    }

    public void setMarker(IMarker marker) {
        mMarker = marker;
    }

    public boolean isHighlightPerTapEnabled() {
        return mHighlightPerTapEnabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTapEnabled = enabled;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setNoDataTextColor(int color) {
        mNoDataTextColor = color;
    }

    /** Highlights the value at x in the data set of that index, or clears the highlight. */
    public void highlightValue(float x, int dataSetIndex) {
        if (mData == null || dataSetIndex < 0 || dataSetIndex >= mData.getDataSets().size()) {
            highlightValue(null);
        } else {
            highlightValue(new Highlight(x, Float.NaN, dataSetIndex));
        }
    }

    /** Highlights a value (the marker is shown there), or clears the highlight with null. */
    public void highlightValue(Highlight highlight) {
        mHighlight = highlight;
        invalidate();
    }

    /** Draws the entries from left to right over the given time. */
    public void animateX(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(animation -> {
            mPhaseX = (float) animation.getAnimatedValue();
            invalidate();
        });
        mPhaseX = 0f;
        animator.start();
    }

    /** Whether the entry at that index of a set of that size is drawn at the current phase. */
    protected boolean isShown(int index, int count) {
        return index <= Math.ceil(count * mPhaseX) - 1 || mPhaseX >= 1f;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(left, top, right, bottom);
        }
    }

    // ---- drawing ----

    /** Sets the content rectangle and draws the data. */
    protected abstract void drawChart(Canvas canvas);

    /** The entry a highlight points at, or null. */
    protected abstract Entry getEntryForHighlight(Highlight highlight);

    /** Where the marker of a highlighted entry is drawn. */
    protected abstract MPPointF getMarkerPosition(Entry entry, Highlight highlight);

    /** The highlight under a touch point, or null. */
    protected abstract Highlight getHighlightByTouchPoint(float x, float y);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.getEntryCount() == 0) {
            if (mNoDataText != null && !mNoDataText.isEmpty()) {
                mTextPaint.setColor(mNoDataTextColor);
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mTextPaint);
            }
            return;
        }
        // The description is never drawn in this stub, unlike MPAndroidChart, which draws an
        // enabled description text at the bottom right.
        drawChart(canvas);
        if (mLegend.isEnabled()) {
            drawLegend(canvas);
        }
        if (mMarker != null && mHighlight != null) {
            Entry entry = getEntryForHighlight(mHighlight);
            if (entry != null) {
                MPPointF pos = getMarkerPosition(entry, mHighlight);
                mMarker.refreshContent(entry, mHighlight);
                mMarker.draw(canvas, pos.x, pos.y);
            }
        }
    }

    /** The height the legend takes at the bottom when it is enabled. */
    protected float getLegendHeight() {
        return mLegend.isEnabled() ? mTextPaint.getTextSize() + dp(8f) : 0f;
    }

    private void drawLegend(Canvas canvas) {
        float box = mTextPaint.getTextSize();
        float x = getPaddingLeft() + dp(8f);
        float y = getHeight() - getPaddingBottom() - dp(4f);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setColor(mLegend.getTextColor());
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            if (set instanceof PieDataSet) {
                for (int i = 0; i < set.getEntryCount(); i++) {
                    x = drawLegendItem(canvas, x, y, box, set.getColor(i), ((PieDataSet) set).getEntryForIndex(i).getLabel());
                }
            } else if (set instanceof BarDataSet && ((BarDataSet) set).getStackSize() > 1) {
                String[] labels = ((BarDataSet) set).getStackLabels();
                for (int i = 0; i < labels.length; i++) {
                    x = drawLegendItem(canvas, x, y, box, set.getColor(i), labels[i]);
                }
            } else {
                x = drawLegendItem(canvas, x, y, box, set.getColor(), set.getLabel());
            }
        }
    }

    private float drawLegendItem(Canvas canvas, float x, float y, float box, int color, String label) {
        if (label == null || label.isEmpty()) return x;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(color);
        canvas.drawRect(x, y - box, x + box, y, mPaint);
        canvas.drawText(label, x + box + dp(4f), y, mTextPaint);
        return x + box + dp(4f) + mTextPaint.measureText(label) + dp(12f);
    }

    // ---- touch ----

    /** Whether dragging over the chart moves the highlight. */
    protected boolean isHighlightPerDrag() {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData == null || !mData.isHighlightEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mMoved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - mDownX) > slop || Math.abs(event.getY() - mDownY) > slop) {
                    mMoved = true;
                }
                if (mMoved && isHighlightPerDrag()) {
                    Highlight h = getHighlightByTouchPoint(event.getX(), event.getY());
                    if (h != null) highlightValue(h);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mMoved && mHighlightPerTapEnabled) {
                    Highlight h = getHighlightByTouchPoint(event.getX(), event.getY());
                    // tapping the highlighted value again clears the highlight
                    highlightValue(h == null || h.equalTo(mHighlight) ? null : h);
                }
                performClick();
                return true;
            default:
                return true;
        }
    }
}
