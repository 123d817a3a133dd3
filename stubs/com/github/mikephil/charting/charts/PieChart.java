/*
 * Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting), written for this app from its
 * callers: a ring of slices around a hole with a centre text; a tapped slice is pulled out and
 * highlighted.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.text.DecimalFormat;

public class PieChart extends Chart<PieData> {

    /** The first slice starts at the top. */
    private static final float START_ANGLE = 270f;

    private boolean mDrawEntryLabels = true;
    private boolean mUsePercentValues = false;
    private CharSequence mCenterText = "";
    private float mCenterTextSize = 12f;
    private float mCenterX;
    private float mCenterY;
    private float mRadius;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Writes each slice's label on the slice. */
    public void setDrawEntryLabels(boolean enabled) {
        mDrawEntryLabels = enabled;
    }

    /** Shows slice values as percentages of the whole. */
    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    /** The centre text size in dp. */
    public void setCenterTextSize(float sizeDp) {
        mCenterTextSize = sizeDp;
    }

    public CharSequence getCenterText() {
        return mCenterText;
    }

    public void setCenterText(CharSequence text) {
        mCenterText = text == null ? "" : text;
        invalidate();
    }

    private float getHoleRadius() {
        return mRadius * 0.5f;
    }

    private float getSelectionShift() {
        return dp(6f);
    }

    private float getTotal(PieDataSet set) {
        float total = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) total += Math.abs(set.getEntryForIndex(i).getY());
        return total;
    }

    /** The sweep of each slice in degrees at the current phase. */
    private float[] getSweeps(PieDataSet set) {
        float total = getTotal(set);
        float[] sweeps = new float[set.getEntryCount()];
        for (int i = 0; i < sweeps.length; i++) {
            sweeps[i] = total == 0f ? 0f : Math.abs(set.getEntryForIndex(i).getY()) / total * 360f * mPhaseX;
        }
        return sweeps;
    }

    @Override
    protected void drawChart(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom() - getLegendHeight();
        mCenterX = getPaddingLeft() + width / 2f;
        mCenterY = getPaddingTop() + height / 2f;
        mRadius = Math.max(0f, Math.min(width, height) / 2f - getSelectionShift() - dp(4f));
        PieDataSet set = mData.getDataSet();
        if (set != null) {
            drawSlices(canvas, set);
        }
        drawCenterText(canvas);
    }

    private void drawSlices(Canvas canvas, PieDataSet set) {
        float[] sweeps = getSweeps(set);
        float total = getTotal(set);
        int highlighted = mHighlight != null ? (int) mHighlight.getX() : -1;
        float gap = mRadius > 0 ? (float) Math.toDegrees(dp(set.getSliceSpace()) / mRadius) : 0f;
        // The hole is fixed at half the radius and left unpainted, so the background shows
        // through. MPAndroidChart instead lets the hole size be set, at 50 % of the radius by
        // default, fills the hole with white, and draws a translucent ring around it.
        float hole = getHoleRadius();
        // Slices always start at the fixed top angle. MPAndroidChart starts them at a rotation
        // angle that can be set, 270 degrees by default, and that the user can also change by
        // dragging the chart.
        float angle = START_ANGLE;
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < sweeps.length; i++) {
            float sweep = sweeps[i] > gap ? sweeps[i] - gap : sweeps[i];
            float outer = i == highlighted ? mRadius + getSelectionShift() : mRadius;
            if (sweep > 0f) {
                Path path = new Path();
                RectF outerRect = new RectF(mCenterX - outer, mCenterY - outer, mCenterX + outer, mCenterY + outer);
                RectF innerRect = new RectF(mCenterX - hole, mCenterY - hole, mCenterX + hole, mCenterY + hole);
                if (sweep >= 360f) {
                    path.addOval(outerRect, Path.Direction.CW);
                    path.addOval(innerRect, Path.Direction.CCW);
                } else {
                    path.arcTo(outerRect, angle + gap / 2f, sweep);
                    path.arcTo(innerRect, angle + gap / 2f + sweep, -sweep);
                    path.close();
                }
                mPaint.setColor(set.getColor(i));
                canvas.drawPath(path, mPaint);
            }
            PieEntry e = set.getEntryForIndex(i);
            double mid = Math.toRadians(angle + sweeps[i] / 2f);
            float r = (mRadius + hole) / 2f;
            float x = mCenterX + (float) (r * Math.cos(mid));
            float y = mCenterY + (float) (r * Math.sin(mid));
            if (mDrawEntryLabels && e.getLabel() != null) {
                mTextPaint.setColor(Color.WHITE);
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(e.getLabel(), x, y, mTextPaint);
                y += mTextPaint.getTextSize();
            }
            if (set.isDrawValuesEnabled()) {
                String value = mUsePercentValues
                        ? new DecimalFormat("0.0").format(total == 0f ? 0f : Math.abs(e.getY()) / total * 100f) + " %"
                        : new DecimalFormat("#,##0.#").format(e.getY());
                mTextPaint.setColor(Color.WHITE);
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(value, x, y, mTextPaint);
            }
            angle += sweeps[i];
        }
    }

    private void drawCenterText(Canvas canvas) {
        if (mCenterText.length() == 0) return;
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(dp(mCenterTextSize));
        int width = (int) Math.max(1f, getHoleRadius() * 2f * 0.9f);
        StaticLayout layout = new StaticLayout(mCenterText, paint, width, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        int save = canvas.save();
        canvas.translate(mCenterX - width / 2f, mCenterY - layout.getHeight() / 2f);
        layout.draw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    protected Entry getEntryForHighlight(Highlight highlight) {
        PieDataSet set = mData.getDataSet();
        int index = (int) highlight.getX();
        if (set == null || index < 0 || index >= set.getEntryCount() || !isShown(index, set.getEntryCount())) {
            return null;
        }
        return set.getEntryForIndex(index);
    }

    @Override
    protected MPPointF getMarkerPosition(Entry entry, Highlight highlight) {
        PieDataSet set = mData.getDataSet();
        float[] sweeps = getSweeps(set);
        int index = (int) highlight.getX();
        float angle = START_ANGLE;
        for (int i = 0; i < index; i++) angle += sweeps[i];
        double mid = Math.toRadians(angle + sweeps[index] / 2f);
        float r = (mRadius + getHoleRadius()) / 2f;
        return new MPPointF(mCenterX + (float) (r * Math.cos(mid)), mCenterY + (float) (r * Math.sin(mid)));
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        PieDataSet set = mData.getDataSet();
        float dx = x - mCenterX;
        float dy = y - mCenterY;
        if (set == null || Math.hypot(dx, dy) > mRadius + getSelectionShift()) return null;
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        float fromStart = ((angle - START_ANGLE) % 360f + 360f) % 360f;
        float[] sweeps = getSweeps(set);
        float end = 0f;
        for (int i = 0; i < sweeps.length; i++) {
            end += sweeps[i];
            if (fromStart < end) {
                return new Highlight(i, set.getEntryForIndex(i).getY(), 0);
            }
        }
        return null;
    }
}
