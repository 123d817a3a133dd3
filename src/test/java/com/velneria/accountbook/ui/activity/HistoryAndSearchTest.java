/*
 * Robolectric tests of the history screen's four pages (day, month, year and custom range) and of
 * the search screen. Each screen is launched through its caller's entry point. setUp saves three
 * records: a 30 expense and a 100 income today, and a 12.5 expense on the first of last month.
 * Expected sums and counts follow from these three. Where the order of asynchronous replies
 * matters, the RxJava io scheduler is swapped for a TestScheduler, so work waits until
 * triggerActions and can be released after the screen has moved on. Afterwards it is put back to
 * trampoline. The settlement-day setting persists, so tearDown resets it.
 */
package com.velneria.accountbook.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.velneria.accountbook.data.AccountBookRepository;
import com.velneria.accountbook.data.TestRecords;
import com.velneria.accountbook.model.DatabaseEntity.Record;
import com.velneria.accountbook.model.MonthRecordDetail;
import com.velneria.accountbook.ui.dialog.datepicker.CalendarDatePickerDialog;
import com.velneria.accountbook.ui.dialog.datepicker.WheelDatePickerDialog;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.accountbook.util.DateUtil;
import com.velneria.meirisheng.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

/**
 * J10 history and J11 search, started as their callers start them, on records saved first.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryAndSearchTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Compared by prefix: the first four characters are the year, and the first eight plus "01"
     * give this month's first day.
     */
    private final String today = DateUtil.getToday();
    private String lastMonth;
    /** The screen the callers start these from (the drawer's host). */
    private android.app.Activity caller;

    @Rule
    public final SyncTasksRule tasks = new SyncTasksRule();

    @Before
    public void setUp() {
        // Back one month, then day 1, so lastMonth is always the first day of the previous month.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        lastMonth = DateUtil.formatDate(calendar.getTime());
        caller = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // Categories 2 and 12 and the remarks 午餐 and 工资 give the search test its two categories
        // and its keyword hits.
        record(1, 30, today, 1, 2, "午餐");
        record(2, 100, today, 0, 12, "工资");
        record(3, 12.5, lastMonth, 1, 2, "午餐");
    }

    /** The settings outlive a test: the settlement day goes back to the first. */
    @After
    public void tearDown() {
        AppPrefs.setFirstDay(1);
    }

    /**
     * Walks through every page of one HistoryActivity, checking sums and rows before and after
     * each change of period.
     */
    @Test
    public void historyPagesShowTheSumsAndRowsOfEachPeriod() throws Exception {
        HistoryActivity.companion.start(caller);
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        List<Fragment> pages = HistoryActivity.getPages(activity);

        // by day: today's totals and records; the calendar title opens the picker, which loads the picked day
        View day = pages.get(0).getView();
        assertEquals("100.00", text(day, R.id.today_in));
        assertEquals("30.00", text(day, R.id.today_out));
        assertEquals(2, rows(day).size());
        // With this flag false the date pickers open as the calendar dialog that pick expects.
        // With it true they open as the wheel dialog.
        AppPrefs.setPickerDateDialogV2(false);
        ((ViewGroup) ((ViewGroup) day.findViewById(R.id.calendarView)).getChildAt(0)).getChildAt(1).performClick();
        pick(CalendarDay.from(DateUtil.parseDate(lastMonth)));
        assertEquals(lastMonth, text(day, R.id.text_date));
        assertEquals("12.50", text(day, R.id.today_out));
        assertEquals(1, rows(day).size());
        // the statement covers the tapped day, not the first one the calendar shows
        MaterialCalendarView calendarView = day.findViewById(R.id.calendarView);
        // getCurrentDate gives the first day the calendar shows, so the tapped day is the one
        // after it. The statement must start from that tapped day.
        Calendar second = calendarView.getCurrentDate().getCalendar();
        second.add(Calendar.DAY_OF_MONTH, 1);
        assertTrue(tapDay(calendarView, CalendarDay.from(second)));
        shadowOf(activity).clickMenuItem(R.id.statement);
        assertEquals(DateUtil.formatDate(second.getTime()), shadowOf(app).getNextStartedActivity().getStringExtra("dateFrom"));

        // by month: the settlement period from the first day, then the one before, then back to today
        page(activity, 1);
        View month = pages.get(1).getView();
        assertTrue(text(month, R.id.tv_range).startsWith(today.substring(0, 8) + "01 至 "));
        assertEquals(2, records(month));
        month.findViewById(R.id.iv_previous).performClick();
        idle();
        assertTrue(text(month, R.id.tv_range).startsWith(lastMonth + " 至 "));
        assertEquals(1, records(month));
        // Confirming the wheel as it opens keeps last month, and go_today returns to this month's
        // two records.
        AppPrefs.setPickerDateDialogV2(true);
        month.findViewById(R.id.ll_month).performClick();
        idle();
        WheelDatePickerDialog wheel = (WheelDatePickerDialog) ShadowDialog.getLatestDialog();
        wheel.findViewById(R.id.tv_confirm).performClick();
        idle();
        assertEquals(1, records(month));
        shadowOf(activity).clickMenuItem(R.id.go_today);
        idle();
        assertEquals(2, records(month));
        shadowOf(activity).clickMenuItem(R.id.statement);
        Intent statement = shadowOf(app).getNextStartedActivity();
        assertEquals(StatementActivity.class.getName(), statement.getComponent().getClassName());
        assertEquals(today.substring(0, 8) + "01", statement.getStringExtra("dateFrom"));

        // by year
        page(activity, 2);
        View year = pages.get(2).getView();
        assertEquals(today.substring(0, 4), text(year, R.id.tv_month));
        // Last month's record counts only when it falls in the same year, which is not the case in
        // January.
        assertEquals(lastMonth.startsWith(today.substring(0, 4)) ? 3 : 2, records(year));

        // custom range: the last seven days, then a start after the end shows nothing
        page(activity, 3);
        View custom = pages.get(3).getView();
        // The custom range ends today by default and takes in today's two records.
        assertEquals(today, text(custom, R.id.tv_date_to));
        assertEquals(2, records(custom));
        AppPrefs.setPickerDateDialogV2(false);
        custom.findViewById(R.id.tv_date_from).performClick();
        // A start date of tomorrow lies after the end, so no records are shown and the chart is
        // hidden.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pick(CalendarDay.from(tomorrow));
        assertEquals(DateUtil.formatDate(tomorrow.getTime()), text(custom, R.id.tv_date_from));
        assertEquals(0, records(custom));
        assertEquals(View.GONE, custom.findViewById(R.id.fl_chart).getVisibility());
    }

    /**
     * Example: on the 10th the settlement day becomes 11, so today falls in the period that began
     * on the 11th of last month. The cap of 28 keeps the day valid in every month. From the 28th
     * onward the period begins this month, and the range still has to contain today.
     */
    @Test
    public void historyByMonthAndYearKeepToTheSettlementDay() {
        // settlement after today (while the month allows it): today is in the period begun last month
        AppPrefs.setFirstDay(Math.min(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + 1, 28));
        HistoryActivity activity = startHistory();
        List<Fragment> pages = HistoryActivity.getPages(activity);
        page(activity, 1);
        View month = pages.get(1).getView();
        String period = text(month, R.id.tv_range);
        // The range is compared as strings: its first ten characters must not be after today, and
        // its last ten must not be before it.
        assertTrue(period.substring(0, 10).compareTo(today) <= 0 && period.substring(period.length() - 10).compareTo(today) >= 0);
        // the month picker (no days) confirmed as it opens keeps the period; back from another, today shows it
        confirmWheel(month);
        assertEquals(period, text(month, R.id.tv_range));
        month.findViewById(R.id.iv_previous).performClick();
        shadowOf(activity).clickMenuItem(R.id.go_today);
        idle();
        assertEquals(period, text(month, R.id.tv_range));

        page(activity, 2);
        View year = pages.get(2).getView();
        String shown = text(year, R.id.tv_month);
        confirmWheel(year);
        assertEquals(shown, text(year, R.id.tv_month));
    }

    /**
     * Ten more 1.00 expenses for today make the year list long enough to load a further page.
     */
    @Test
    public void historyPagesDropRepliesForWhatTheyNoLongerShow() {
        for (long id = 10; id < 20; id++) {
            record(id, 1, today, 1, 2, "车费");
        }
        HistoryActivity activity = startHistory();
        List<Fragment> pages = HistoryActivity.getPages(activity);
        // Both pages are opened before the io scheduler is swapped, so only the later requests
        // wait on the TestScheduler.
        page(activity, 3);
        page(activity, 2);
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        List<Throwable> errors = new ArrayList<>();
        // Errors that RxJava cannot deliver are collected instead of thrown, so the end of the
        // test can require that there were none.
        RxJavaPlugins.setErrorHandler(errors::add);

        // by year: to the year before and back while the pages load; the next page then follows the first
        View year = pages.get(2).getView();
        // Previous and next are both sent before any reply runs. The replies are then released
        // together, leaving the page on this year.
        year.findViewById(R.id.iv_previous).performClick();
        year.findViewById(R.id.iv_next).performClick();
        io.triggerActions();
        idle();
        // Back to trampoline, so the load-more request triggered by the scroll runs at once.
        // idleFor advances the clock past delayed tasks, which idle alone does not run.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        RecyclerView list = year.findViewById(R.id.rv);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        // 12 of today's records, plus last month's when it is in this year.
        assertEquals(lastMonth.startsWith(today.substring(0, 4)) ? 13 : 12, records(year));

        // custom range: its view goes while the chart and the list load
        page(activity, 3);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        shadowOf(activity).clickMenuItem(R.id.go_today);
        // The custom page's view is destroyed while its go_today requests are still held.
        // Releasing them afterwards must raise no error.
        activity.getSupportFragmentManager().beginTransaction().detach(pages.get(3)).commitNow();
        io.triggerActions();
        idle();
        assertEquals(new ArrayList<Throwable>(), errors);
    }

    /**
     * Launched with the search-all key, it lists all three records from two categories. The
     * balance is 100.00 minus 42.50 (30 + 12.5), which gives 57.50.
     */
    @Test
    public void searchFindsTheCallersKeywordAndShowsCountsAndSums() {
        SearchActivity.Companion.launch(caller, app.getString(R.string.key_search_all));
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        View root = activity.getWindow().getDecorView();
        assertEquals("共 3 条记录，2 个分类，结余 57.50", text(root, R.id.tv_statistics));
        assertEquals("收入：100.00", text(root, R.id.tv_in_sum));
        assertEquals("支出：42.50", text(root, R.id.tv_out_sum));
        assertEquals(3, records(root));

        SearchView searchView = (SearchView) activity.findViewById(R.id.menu_search);
        // Only the two 午餐 expenses match, both in category 2, so the balance is -42.50.
        searchView.setQuery("午餐", true);
        idle();
        assertEquals("共 2 条记录，1 个分类，结余 -42.50", text(root, R.id.tv_statistics));
        assertEquals(2, records(root));

        searchView.setQuery("没有这条", true);
        idle();
        assertEquals(0, records(root));
        RecyclerView list = activity.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getItemCount()); // the empty view

        // more than a page for the caller's keyword: scrolling to the end brings the next page
        for (long id = 10; id < 22; id++) {
            record(id, 1, today, 1, 2, "车费");
        }
        SearchActivity.Companion.launch(caller, "车费");
        SearchActivity more = Robolectric.buildActivity(SearchActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        View moreRoot = more.getWindow().getDecorView();
        assertEquals(10, records(moreRoot));
        // two keystrokes whose searches reply only after both were sent: the next page is still 2
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        SearchView moreSearch = (SearchView) more.findViewById(R.id.menu_search);
        // Submit is false, so only the typed queries start searches. Both are held on the
        // TestScheduler and released together.
        moreSearch.setQuery("车", false);
        moreSearch.setQuery("车费", false);
        io.triggerActions();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        idle();
        assertEquals(10, records(moreRoot));
        RecyclerView moreList = more.findViewById(R.id.list);
        // Scrolling to the end loads the next page, which brings in the last two records.
        moreList.scrollToPosition(moreList.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(12, records(moreRoot));
    }

    /**
     * Builds a test record with TestRecords, sets its remark and budget flag, and saves it through
     * the repository singleton.
     */
    private void record(long id, double money, String day, int outOrIn, long categoryId, String remark) {
        Record record = TestRecords.record(id, money, day, outOrIn, categoryId);
        record.setRemark(remark);
        record.setExceptBudget(false);
        AccountBookRepository.getInstance().saveRecord(record);
    }

    /**
     * Starts the history screen the way its caller does and drains the looper before returning it.
     */
    private HistoryActivity startHistory() {
        HistoryActivity.companion.start(caller);
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        return activity;
    }

    /** Opens the page's month picker as the wheel and confirms it as it opens. */
    private static void confirmWheel(View page) {
        // The flag is a stored setting and stays true after this helper.
        AppPrefs.setPickerDateDialogV2(true);
        page.findViewById(R.id.ll_month).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        idle();
    }

    /**
     * Runs the main-looper tasks that are due now. Delayed tasks need idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles after the page change so the page's fragment has its view and first data.
     */
    private static void page(HistoryActivity activity, int index) {
        ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(index);
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<?> rows(View root) {
        // History pages hold their list under rv, while the search screen uses list.
        RecyclerView list = root.findViewById(root.findViewById(R.id.rv) != null ? R.id.rv : R.id.list);
        return ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData();
    }

    /** Records shown, day headers left out. */
    private static int records(View root) {
        int count = 0;
        for (Object row : rows(root)) {
            // Rows of other types always count. A MonthRecordDetail counts only when it is not a
            // header.
            if (!(row instanceof MonthRecordDetail) || !((MonthRecordDetail) row).isHeader) count++;
        }
        return count;
    }

    /** Taps the day in the calendar picker that is showing, then OK. */
    private static void pick(CalendarDay target) throws Exception {
        idle();
        AlertDialog dialog = (CalendarDatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(tapDay(dialog.findViewById(R.id.calendarView), target));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search of the view tree for a visible cell whose class is named DayView and
     * whose getDate equals target. getDate is called by reflection because the cell's type is not
     * referenced here. The click's result is returned for the first match, and false is returned
     * when no cell matches.
     */
    private static boolean tapDay(View view, CalendarDay target) throws Exception {
        if (view.getClass().getSimpleName().equals("DayView") && view.getVisibility() == View.VISIBLE) {
            java.lang.reflect.Method getDate = view.getClass().getMethod("getDate");
            getDate.setAccessible(true);
            if (target.equals(getDate.invoke(view))) return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapDay(((ViewGroup) view).getChildAt(i), target)) return true;
            }
        }
        return false;
    }
}
