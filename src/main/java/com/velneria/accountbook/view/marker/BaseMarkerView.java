/*
 * Draws an MPAndroidChart marker: a label with the highlighted value inside a bordered box whose
 * arrow points at the selected point. refreshContent calls fillContent first, which picks the
 * colour of the data set or pie slice, derives a readable fill colour from it and sets the text
 * from buildLabel, and then the base class lays out the view. draw later uses the stored
 * backgroundColor and contrastColor to paint the box and arrow. The box sits above or below the
 * point and left, centred or right of it, as chosen by getOffsetForDrawingAtPoint. Subclasses
 * override buildLabel, fillContent and the size hooks.
 */
package com.velneria.accountbook.view.marker;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.velneria.accountbook.util.MoneyFormatter;
import com.velneria.meirisheng.R;

@SuppressLint("ViewConstructor")
public class BaseMarkerView<T extends ChartData<? extends IDataSet<? extends Entry>>> extends MarkerView {

    protected TextView textView;

    /**
     * Colour of the highlighted data set or slice; used for both the text and the box border.
     */
    protected int backgroundColor;
    /**
     * Fill colour of the box: white or black at the lowest alpha that still reaches
     * getMinContrastBodyText against backgroundColor.
     */
    protected int contrastColor;

    public BaseMarkerView(Chart<T> chartView) {
        super(chartView.getContext(), R.layout.view_simple_marker);
        setChartView(chartView);

        textView = findViewById(R.id.tv);
    }

    /**
     * 构造标记内容。
     */
    protected CharSequence buildLabel(Entry e, Highlight highlight) {

        // Looks up the set that owns the entry; when no set contains it, the highlight's data set
        // index is used instead.
        ChartData data = getChartView().getData();
        IDataSet set = data.getDataSetForEntry(e);

        if (set == null) {
            set = data.getDataSetByIndex(highlight.getDataSetIndex());
        }
        String label = set.getLabel();
        // Pie slices carry their own labels, so a slice shows its name rather than the set's
        // label.
        if (e instanceof PieEntry) {
            label = ((PieEntry) e).getLabel();
        }
        String valueText = MoneyFormatter.format(e.getY());
        // With no label only the formatted value is shown; otherwise label "Food" gives "Food:"
        // followed by the formatted value.
        if (TextUtils.isEmpty(label)) {
            return valueText;
        }
        return String.format("%s:%s", label, valueText);
    }

    /**
     * 根据选中项设置文字内容、文字颜色和背景对比色。
     */
    protected void fillContent(Entry e, Highlight highlight) {
        ChartData data = getChartView().getData();
        IDataSet set = data.getDataSetForEntry(e);
        if (set == null) set = data.getDataSetByIndex(highlight.getDataSetIndex());


        backgroundColor = set.getColor();
        if (e instanceof PieEntry) {
            // Pie colours are taken by entry position, with the highlight's data index as
            // fallback; when both are negative the set's first colour chosen above stays.
            int valueIndex = set.getEntryIndex(e);
            if (valueIndex < 0) valueIndex = highlight.getDataIndex();
            if (valueIndex >= 0) {
                backgroundColor = set.getColor(valueIndex);
            }
        }

        // calculateMinimumAlpha returns -1 when no alpha reaches the ratio, and Color.WHITE is -1
        // as an int, so the comparison picks translucent white whenever white can reach 4.5:1 and
        // falls back to black otherwise.
        int whiteAlpha = ColorUtils.calculateMinimumAlpha(backgroundColor, Color.WHITE, getMinContrastBodyText());
        int blackAlpha = ColorUtils.calculateMinimumAlpha(backgroundColor, Color.BLACK, getMinContrastBodyText());
        contrastColor = whiteAlpha != Color.WHITE ? ColorUtils.setAlphaComponent(Color.WHITE, whiteAlpha) : ColorUtils.setAlphaComponent(Color.BLACK, blackAlpha);

        textView.setText(buildLabel(e, highlight));
        textView.setTextColor(backgroundColor);
        // Text size in pixels is the larger of the caption dimension and the set's value text
        // size.
        float textSize = Math.max(getContext().getResources().getDimensionPixelSize(R.dimen.text_caption_size), set.getValueTextSize());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Size hooks for subclasses, all in pixels: border width here, arrow depth and base width
     * next, then the gap between arrow tip and point.
     */
    protected float getStrokeWidth() {
        return 4;
    }

    protected float getArrowSize() {
        return 40;
    }

    /**
     * With the defaults the arrow tip reaches 40 - 10 = 30 pixels beyond the box edge, so it stops
     * about 10 pixels short of the point and leaves room for the highlight dot.
     */
    protected float getCircleOffset() {
        return 10;
    }

    protected float getMinContrastBodyText() {
        return 4.5f;
    }

    /**
     * 绘制带箭头的背景框，箭头指向选中的点
     */
    @Override
    public void draw(Canvas canvas, float posX, float posY) {
        Paint strokePaint = new Paint();
        strokePaint.setStrokeWidth(getStrokeWidth());
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setColor(backgroundColor);
        Paint fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(contrastColor);

        ViewGroup chart = getChartView();

        float width = getWidth();
        float height = getHeight();
        MPPointF offset = getOffsetForDrawingAtPoint(posX, posY);

        // The path is built in box-local coordinates and then shifted to the point; save and
        // restoreToCount undo the later translate so the chart's further drawing is unaffected.
        int save = canvas.save();
        Path path;
        // Near the top there is no room above the point, so the box goes below it with the arrow
        // on its top edge; e.g. a 60-pixel-high box with the default 40-pixel arrow moves below
        // any point within 100 pixels of the top.
        if (posY <= height + getArrowSize()) {
            path = new Path();
            path.moveTo(0, 0);
            // The three horizontal cases mirror getOffsetForDrawingAtPoint: a box ending at the
            // point gets its arrow at the right corner, a centred box a centred arrow, and a box
            // starting at the point its arrow at the left corner.
            if (posX > chart.getWidth() - width) {
                path.lineTo(width - getArrowSize(), 0);
                path.lineTo(width, -getArrowSize() + getCircleOffset());
                path.lineTo(width, 0);
            } else if (posX > width / 2) {
                path.lineTo(width / 2 - getArrowSize() / 2, 0);
                path.lineTo(width / 2, -getArrowSize() + getCircleOffset());
                path.lineTo(width / 2 + getArrowSize() / 2, 0);
            } else {
                path.lineTo(0, -getArrowSize() + getCircleOffset());
                path.lineTo(getArrowSize(), 0);
            }
            path.lineTo(0 + width, 0);
            path.lineTo(0 + width, 0 + height);
            path.lineTo(0, 0 + height);
        } else {
            path = new Path();
            path.moveTo(0, 0);
            path.lineTo(0 + width, 0);
            path.lineTo(0 + width, 0 + height);
            if (posX > chart.getWidth() - width) {
                path.lineTo(width, height + getArrowSize() - getCircleOffset());
                path.lineTo(width - getArrowSize(), 0 + height);
            } else if (posX > width / 2) {
                path.lineTo(width / 2 + getArrowSize() / 2, 0 + height);
                path.lineTo(width / 2, height + getArrowSize() - getCircleOffset());
                path.lineTo(width / 2 - getArrowSize() / 2, 0 + height);
            } else {
                path.lineTo(getArrowSize(), 0 + height);
                path.lineTo(0, height + getArrowSize() - getCircleOffset());
            }
            path.lineTo(0, 0 + height);
        }
        path.lineTo(0, 0);
        path.offset(offset.x + posX, offset.y + posY);

        // Fill is painted before the border so the stroke stays visible on top of it.
        canvas.drawPath(path, fillPaint);
        canvas.drawPath(path, strokePaint);
        canvas.translate(posX + offset.x, posY + offset.y);
        // The view's own draw paints the laid-out label at the box position set by the translate.
        draw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {

        MPPointF offset = getOffset();

        ViewGroup chart = getChartView();

        float width = getWidth();
        float height = getHeight();

        // Below the point the box starts one arrow length down; above it, the box ends one arrow
        // length plus the stroke width up.
        offset.y = posY <= height + getArrowSize() ? getArrowSize() : -height - getArrowSize() - getStrokeWidth();
        // Points within one box width of the right edge get a box that ends at the point, points
        // past half a box width get a centred box, and points near the left start the box at the
        // point, which keeps the box inside the chart.
        if (posX > chart.getWidth() - width) {
            offset.x = -width;
        } else if (posX > width / 2) {
            offset.x = -width / 2;
        } else {
            offset.x = 0;
        }
        return offset;
    }

    @Override
    public final void refreshContent(Entry e, Highlight highlight) {
        // Content is filled before super.refreshContent so the base class measures and lays out
        // the view with the new text, and draw then sees the new size.
        fillContent(e, highlight);
        super.refreshContent(e, highlight);
    }
}
