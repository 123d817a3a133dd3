/*
 * Extends the base marker so one label lists the value of every data set at the highlighted index,
 * splitting stacked bars into one line per stack segment and, for charts with an X axis, starting
 * with the axis text. fillContent chooses the box colour by chart kind: pie slices by entry index,
 * bars by stack segment or x position, and other sets by their first colour. Contrast, text and
 * text size then follow the same steps as in BaseMarkerView.
 */
package com.velneria.accountbook.view.marker;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;

import androidx.core.graphics.ColorUtils;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.velneria.accountbook.util.MoneyFormatter;
import com.velneria.meirisheng.R;

import java.util.List;

@SuppressLint("ViewConstructor")
public class StackedMarkerView<T extends ChartData<? extends IDataSet<? extends Entry>>> extends BaseMarkerView<T> {

    public StackedMarkerView(Chart<T> chartView) {
        super(chartView);
    }

    @Override
    protected CharSequence buildLabel(Entry e, Highlight highlight) {
        ChartData data = getChartView().getData();
        IDataSet set = data.getDataSetForEntry(e);
        if (set == null) set = data.getDataSetByIndex(highlight.getDataSetIndex());

        // The index found in the highlighted set is then read from every data set, with the
        // highlight's data index as fallback.
        int valueIndex = set.getEntryIndex(e);
        if (valueIndex < 0) valueIndex = highlight.getDataIndex();

        StringBuilder sb;
        // Pie charts have no X axis, so their label starts empty.
        if (!(getChartView() instanceof PieChart)){
            AxisBase xAxis = getChartView().getXAxis();
            sb = new StringBuilder(getXLabel(e, xAxis));
        }else {
            sb = new StringBuilder();
        }


        // 每个 DataSet 的 Y 值一行一个，堆叠柱状图每一层各占一行
        for (Object iSet : data.getDataSets()) {

            IDataSet dataSet = (IDataSet) iSet;
            String label = dataSet.getLabel();
            Entry entry = dataSet.getEntryForIndex(valueIndex);

            if (entry instanceof PieEntry) label = ((PieEntry) entry).getLabel();

            String valueText;
            // A stacked bar adds one line per stack label, pairing labels[i] with the i-th segment
            // value, and skips the single-value line below.
            if (iSet instanceof BarDataSet && ((BarDataSet) iSet).getStackSize() > 1) {
                BarDataSet barDataSet = (BarDataSet) iSet;
                float[] vals = barDataSet.getEntryForIndex(valueIndex).getYVals();
                String[] labels = barDataSet.getStackLabels();
                for (int i = 0; i < labels.length; i++) {
                    String stackLabel = labels[i];
                    valueText = MoneyFormatter.format(vals[i]);
                    sb.append("\n");
                    if (TextUtils.isEmpty(stackLabel)) {
                        sb.append(valueText);
                    } else {
                        sb.append(String.format("%s:%s", stackLabel, valueText));
                    }
                }
                continue;
            } else {
                valueText = MoneyFormatter.format(entry.getY());
            }

            // Each value line is preceded by a newline; a non-empty label such as "Out" turns the
            // line into "Out:" followed by the formatted amount.
            if (TextUtils.isEmpty(label)) {
                sb.append("\n");
            } else {
                sb.append("\n");
                valueText = String.format("%s:%s", label, valueText);
            }
            sb.append(valueText);

        }

        while (sb.length() > 0 && sb.substring(0, 1).equals("\n")) sb.replace(0, 1, "");

        return sb.toString();
    }

    /**
     * 标记第一行：选中项的 X 轴文字。
     */
    protected String getXLabel(Entry e, AxisBase xAxis) {
        return xAxis.getValueFormatter().getAxisLabel(e.getX(), xAxis);
    }

    @Override
    public void fillContent(Entry e, Highlight highlight) {
        ChartData data = getChartView().getData();
        IDataSet set = data.getDataSetForEntry(e);
        if (set == null) set = data.getDataSetByIndex(highlight.getDataSetIndex());

        backgroundColor = set.getColor();

        int valueIndex = set.getEntryIndex(e);
        if (valueIndex < 0) valueIndex = highlight.getDataIndex();
        // With no usable index the method returns before touching the text or contrastColor, so
        // the marker keeps its previous label and fill while backgroundColor has already changed.
        if (valueIndex < 0) {
            return;
        }


        // Pie slices take their colour from the set's colours by entry index, which cycle.
        if (set instanceof PieDataSet) backgroundColor = set.getColor(valueIndex);
        else if (set instanceof BarDataSet) {

            BarDataSet barDataSet = (BarDataSet) set;
            List<Integer> colors = barDataSet.getColors();


            // A stacked-bar highlight names its segment, which selects the colour; e.g. stack
            // index -1 with x 2.0 and three colours falls back to colors[2], and values outside
            // the list keep the set's first colour.
            final int stackIndex = highlight.getStackIndex();
            int x = (int) e.getX();

            if (stackIndex >= 0 && stackIndex < colors.size()) {
                backgroundColor = colors.get(stackIndex);
            } else if (x >= 0 && x < colors.size()) {
                backgroundColor = colors.get(x);
            }
        }

        int whiteAlpha = ColorUtils.calculateMinimumAlpha(backgroundColor, Color.WHITE, getMinContrastBodyText());
        int blackAlpha = ColorUtils.calculateMinimumAlpha(backgroundColor, Color.BLACK, getMinContrastBodyText());
        contrastColor = whiteAlpha != Color.WHITE ? ColorUtils.setAlphaComponent(Color.WHITE, whiteAlpha) : ColorUtils.setAlphaComponent(Color.BLACK, blackAlpha);

        textView.setText(buildLabel(e, highlight));
        textView.setTextColor(backgroundColor);
        float textSize = Math.max(getContext().getResources().getDimensionPixelSize(R.dimen.text_caption_size), set.getValueTextSize());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }
}
