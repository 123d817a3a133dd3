/*
 * Checks the statement screen against four records: three in the current accounting month and one
 * in the previous one. Each record is dated on the start of its month from the first-day
 * preference and gets its own id from nextId. The screen is reached through
 * StatementActivity.startWithDates from a plain caller, the rows are read from the list adapters,
 * and tab changes are followed by an idle of the main looper. The test moves through the overview
 * text, the pie chart and its marker, the period and grouping tabs, and the detail screen with its
 * previous-period link.
 */
package com.velneria.accountbook.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.google.android.material.tabs.TabLayout;
import com.velneria.accountbook.adapter.RecordListAdapter;
import com.velneria.accountbook.adapter.StatementListAdapter;
import com.velneria.accountbook.data.AccountBookRepository;
import com.velneria.accountbook.data.TestRecords;
import com.velneria.accountbook.model.DatabaseEntity.PayAccount;
import com.velneria.accountbook.model.StatementListItem;
import com.velneria.accountbook.ui.activity.detail.StatementDetailActivity;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.accountbook.util.DateUtil;
import com.velneria.accountbook.util.MoneyFormatter;
import com.velneria.accountbook.view.marker.StackedMarkerView;
import com.velneria.meirisheng.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * J9: statistics over records of this and the previous accounting month, from the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class StatementJobTest {
    /**
     * The rule runs Room and Rx work on the test thread, so the screen already shows its data when
     * setup returns.
     */
    @Rule
    public final SyncTasksRule tasks = new SyncTasksRule();
    private final Application app = RuntimeEnvironment.getApplication();
    private AccountBookRepository repository;
    private Activity caller;
    /**
     * The ids start at 1 and go up by one for each saved record, so no two records share an id.
     */
    private long nextId = 1;

    private void record(double money, int monthsBack, int outOrIn, long categoryId) {
        // monthsBack 0 dates the record on the start of the current accounting month and 1 on the
        // start of the previous one.
        repository.saveRecord(TestRecords.record(nextId++, money, DateUtil.getMonthStart(AppPrefs.getFirstDay(), monthsBack), outOrIn, categoryId));
    }

    private static List<StatementListItem> rows(View statement, int list) {
        // Both casts assume the list's adapter is a StatementListAdapter.
        return ((StatementListAdapter) ((RecyclerView) statement.findViewById(list)).getAdapter()).getData();
    }

    private static void select(View statement, int tabs, int position) {
        ((TabLayout) statement.findViewById(tabs)).getTabAt(position).select();
        // The idle lets the screen reload for the new tab before the rows are read.
        ShadowLooper.idleMainLooper();
    }

    private StatementDetailActivity open(Intent intent) {
        StatementDetailActivity detail = Robolectric.buildActivity(StatementDetailActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return detail;
    }

    @Before
    public void setUp() {
        repository = AccountBookRepository.getInstance();
        // A bare activity serves as the caller so that the intent it would start can be read back.
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void sumsRowsPeriodsAndDetail() {
        // outOrIn 1 counts as spending, per the sums below: this month 120 + 80 = 200 out and 500
        // in, and last month 60 out under the same category as the 120.
        record(120, 0, 1, 2);
        record(80, 0, 1, 3);
        record(500, 0, 0, 12);
        record(60, 1, 1, 2);
        StatementActivity.startWithDates(caller, null, null);
        StatementActivity activity = Robolectric.buildActivity(StatementActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        View statement = activity.getSupportFragmentManager().findFragmentById(R.id.root_view).requireView();

        // Out 200, in 500, and 500 - 200 = 300 left.
        assertEquals(app.getString(R.string.statistics_overview, MoneyFormatter.format(200.0), MoneyFormatter.format(500.0), MoneyFormatter.format(300.0)),
                ((TextView) statement.findViewById(R.id.tv_statistics)).getText().toString());
        // Days are counted with both ends included, so a month starting on the 1st seen on the
        // 10th gives 9 + 1 = 10 days and a daily average of 20.
        long days = DateUtil.daysBetween(DateUtil.getMonthStart(AppPrefs.getFirstDay()), DateUtil.getToday()) + 1;
        assertEquals(app.getString(R.string.statistics_overview_avg_out, MoneyFormatter.format(200.0 / days), MoneyFormatter.format(100.0)),
                ((TextView) statement.findViewById(R.id.tv_avg_out)).getText().toString());
        List<StatementListItem> out = rows(statement, R.id.rv_out);
        assertEquals(2, out.size());
        assertEquals("吃喝饮食", out.get(0).getCategoryName());
        // 120 of the 200 spent is 0.6.
        assertEquals(0.6f, out.get(0).getPercentage(), 0.001f);
        assertEquals("工资薪水", rows(statement, R.id.rv_in).get(0).getCategoryName());
        RecyclerView outList = statement.findViewById(R.id.rv_out);
        // Adapter position 1 is the first data row because position 0 holds the header with the
        // chart pager.
        View firstRow = outList.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(MoneyFormatter.format(120.0), ((TextView) firstRow.findViewById(R.id.tv_sum)).getText().toString());

        // the pie chart and its marker show the same rows
        PieChart pie = (PieChart) ((ViewPager) ((StatementListAdapter) outList.getAdapter()).getHeaderLayout().findViewById(R.id.vp)).getChildAt(0);
        assertEquals(2, pie.getData().getDataSet().getEntryCount());
        // The second slice is the 80, and the marker writes its category name and amount.
        pie.getMarker().refreshContent(pie.getData().getDataSet().getEntryForIndex(1), new Highlight(1, 80, 0));
        assertEquals("交通出行:" + MoneyFormatter.format(80.0), ((TextView) ((View) pie.getMarker()).findViewById(R.id.tv)).getText().toString());
        // a stacked marker on a pie with fewer colours than slices takes the set's colours in turn
        PieDataSet slices = new PieDataSet(Arrays.asList(new PieEntry(1, "a"), new PieEntry(2, "b")), "");
        // A single colour for two slices means slice 1 wraps round to colour 0, so the text comes
        // out blue.
        slices.setColor(Color.BLUE);
        PieChart plain = new PieChart(activity);
        plain.setData(new PieData());
        plain.getData().setDataSet(slices);
        StackedMarkerView<PieData> marker = new StackedMarkerView<>(plain);
        marker.refreshContent(slices.getEntryForIndex(1), new Highlight(1, 2, 0));
        assertEquals(Color.BLUE, ((TextView) marker.findViewById(R.id.tv)).getCurrentTextColor());

        // Time tab 2 shows only last month's 60.
        select(statement, R.id.tab_time, 2);
        assertEquals(1, rows(statement, R.id.rv_out).size());
        assertEquals(60, rows(statement, R.id.rv_out).get(0).getMoneyOfCategory(), 0);
        select(statement, R.id.tab_time, 1);
        // Grouping tab 1 puts all of this month's 200 in one row for the empty pay account.
        select(statement, R.id.tab_group, 1);
        assertEquals(PayAccount.getEmptyPayAccount().getName(), rows(statement, R.id.rv_out).get(0).getCategoryName());
        assertEquals(200, rows(statement, R.id.rv_out).get(0).getMoneyOfCategory(), 0);
        // Going back to category grouping puts the 120 row back at position 1 for the clicks
        // below.
        select(statement, R.id.tab_group, 0);

        // a row opens its detail with its records; its previous period opens the same way
        outList.findViewHolderForAdapterPosition(1).itemView.performClick();
        StatementDetailActivity detail = open(shadowOf(activity).getNextStartedActivity());
        // The 120 row holds one record, and its category had 60 in the previous period.
        assertEquals("1", ((TextView) detail.findViewById(R.id.tv_count)).getText().toString());
        assertEquals(MoneyFormatter.format(60.0), ((TextView) detail.findViewById(R.id.total_money_previous)).getText().toString());
        assertEquals(2, ((RecordListAdapter) ((RecyclerView) detail.findViewById(R.id.list)).getAdapter()).getData().size());
        detail.findViewById(R.id.ll_previous).performClick();
        // The previous link opens the same detail screen with last month's row in the "model"
        // extra.
        StatementListItem previous = shadowOf(detail).getNextStartedActivity().getParcelableExtra("model");
        assertEquals(60, previous.getMoneyOfCategory(), 0);

        // a category without records in the previous period has nothing to open there
        outList.findViewHolderForAdapterPosition(2).itemView.performClick();
        StatementDetailActivity second = open(shadowOf(activity).getNextStartedActivity());
        second.findViewById(R.id.ll_previous).performClick();
        assertEquals(app.getString(R.string.no_previous_data), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(second).getNextStartedActivity() == null);
    }
}
