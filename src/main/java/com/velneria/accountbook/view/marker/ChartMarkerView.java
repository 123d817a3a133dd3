/*
 * Builds the chart marker's label and colour. buildLabel writes "name:amount" for entries whose
 * data is a StatementListItem and leaves other entries to the base label. fillContent runs the
 * base fill first, then takes the colour of the highlighted entry from its own data set and
 * derives a readable contrast colour from it.
 */
package com.velneria.accountbook.view.marker;

import android.annotation.SuppressLint;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.velneria.accountbook.model.StatementListItem;
import com.velneria.accountbook.util.MoneyFormatter;

/**
 * 报表的饼状图和柱状图的标记：选中分类（或账户）的名称和金额，颜色取选中的那一项。
 */
@SuppressLint("ViewConstructor")
public class ChartMarkerView<T extends ChartData<? extends IDataSet<? extends Entry>>> extends BaseMarkerView<T> {

    public ChartMarkerView(Chart<T> chartView) {
        super(chartView);
    }

    @Override
    protected CharSequence buildLabel(Entry e, Highlight highlight) {
        if (!(e.getData() instanceof StatementListItem)) {
            return super.buildLabel(e, highlight);
        }
        StatementListItem item = (StatementListItem) e.getData();
        // A category named Food with 1234.5 shows as "Food:1234.50", or "Food:1,234.50" when
        // grouping is on.
        return String.format("%s:%s", item.getCategoryName(), MoneyFormatter.format(item.getMoneyOfCategory()));
    }

    @Override
    protected void fillContent(Entry e, Highlight highlight) {
        super.fillContent(e, highlight);
        // Each bar, like each slice, has the colour of its own category or account.
        IDataSet set = getChartView().getData().getDataSetByIndex(highlight.getDataSetIndex());
        int index = set == null ? -1 : set.getEntryIndex(e);
        // An entry not found in its set keeps the current colours, and an unchanged colour skips
        // the contrast work.
        if (index < 0 || set.getColor(index) == backgroundColor) return;
        backgroundColor = set.getColor(index);
        int whiteAlpha = ColorUtils.calculateMinimumAlpha(backgroundColor, Color.WHITE, getMinContrastBodyText());
        int blackAlpha = ColorUtils.calculateMinimumAlpha(backgroundColor, Color.BLACK, getMinContrastBodyText());
        // calculateMinimumAlpha returns -1, which equals Color.WHITE, when white cannot reach the
        // required contrast at any alpha. In that case black is used, at the lowest alpha that
        // reaches the contrast.
        contrastColor = whiteAlpha != Color.WHITE ? ColorUtils.setAlphaComponent(Color.WHITE, whiteAlpha) : ColorUtils.setAlphaComponent(Color.BLACK, blackAlpha);
        textView.setTextColor(backgroundColor);
    }
}
