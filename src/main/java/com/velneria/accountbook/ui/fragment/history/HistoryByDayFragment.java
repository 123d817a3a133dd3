/*
 * Shows one day's account records under a calendar, with that day's income and expense totals in a
 * header. A day chosen by tapping the calendar, by the title's date picker or by goToToday is
 * formatted as a day string; refreshTotals then fills the header and loadRecords rebinds the list
 * to that day's LiveData. A second LiveData of days that have records drives the calendar's dot
 * decorators. Views are looked up through an id cache that is emptied in onDestroyView. EventBus
 * handlers reload, redraw or restyle the page when categories or menu settings change.
 */
package com.velneria.accountbook.ui.fragment.history;

import android.content.Intent;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;
import com.velneria.accountbook.base.BaseFragment;
import com.velneria.accountbook.callback.RefreshableFragment;
import com.velneria.accountbook.data.AccountBookRepository;
import com.velneria.accountbook.event.CategoriesChangedEvent;
import com.velneria.accountbook.event.CategoryChangedEvent;
import com.velneria.accountbook.event.EventBus;
import com.velneria.accountbook.event.MenuRefreshEvent;
import com.velneria.accountbook.model.BudgetType;
import com.velneria.accountbook.model.DatabaseEntity.Record;
import com.velneria.accountbook.ui.activity.HistoryActivity;
import com.velneria.accountbook.ui.activity.SearchActivity;
import com.velneria.accountbook.ui.activity.StatementActivity;
import com.velneria.accountbook.ui.dialog.picker.date.DatePickerDialog;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.accountbook.util.DateUtil;
import com.velneria.accountbook.util.MoneyFormatter;
import com.velneria.accountbook.util.ThemeManager;
import com.velneria.accountbook.adapter.RecordAdapter;
import com.velneria.meirisheng.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public final class HistoryByDayFragment extends BaseFragment implements RefreshableFragment, HistoryActivity.HistoryPageActions, OnDateSelectedListener {
    /**
     * Maps a view id (boxed Integer) to the View found under getView(). findCachedView fills it
     * lazily and onDestroyView empties it, so a recreated view hierarchy never gets views from the
     * old one.
     */
    private HashMap viewCache;

    public static final Companion Companion = new Companion();

    /**
     * Holds the factory; its private constructor leaves the static Companion field as the only
     * instance. newInstance builds a fragment with no arguments.
     */
    public static final class Companion {
        private Companion() {
        }

        public final HistoryByDayFragment newInstance() {
            return new HistoryByDayFragment();
        }
    }

    private RecordAdapter adapter;
    private TextView todayOutText;
    private TextView todayInText;
    private TextView dateText;
    /**
     * Initial list handed to RecordAdapter in initView; after that, recordListObserver replaces
     * what the list shows.
     */
    private List<? extends Record> records;

    /**
     * Moves the one shared observer from the previous day's LiveData to the new one. Without the
     * removal, later changes to an earlier day's records would still reach the adapter and
     * overwrite the list for the selected day. Observing with this fragment as lifecycle owner
     * ties delivery to its lifecycle.
     */
    private final void loadRecords(String day) {
        LiveData<List<Record>> previousList = this.currentRecordList;
        if (previousList != null) {
            previousList.removeObserver(this.recordListObserver);
        }
        this.currentRecordList = AccountBookRepository.getInstance().getRecordsOfDay(day);
        LiveData<List<Record>> newList = this.currentRecordList;
        if (newList != null) {
            newList.observe(this, this.recordListObserver);
        }
    }

    /**
     * A null day returns with nothing changed. Each sum passes the same day as start and end, so
     * it covers exactly that one day; type code 0 gives income and 1 gives expense, both with
     * BudgetType.ALL. Each TextView is null-checked because bindViews may not have found it.
     */
    private final void refreshTotals(String day) {
        if (day == null) {
            return;
        }
        TextView dateView = this.dateText;
        if (dateView != null) {
            dateView.setText(day);
        }
        // 获取当天收入
        double income = AccountBookRepository.getInstance().sumMoneyFiltered(day, day, 0, BudgetType.ALL);
        // 获取当天支出
        double expense = AccountBookRepository.getInstance().sumMoneyFiltered(day, day, 1, BudgetType.ALL);
        TextView inView = this.todayInText;
        if (inView != null) {
            inView.setText(MoneyFormatter.format(income));
        }
        TextView outView = this.todayOutText;
        if (outView != null) {
            outView.setText(MoneyFormatter.format(expense));
        }
    }

    private LiveData<List<Record>> currentRecordList;
    /**
     * One instance is reused for every day; being the same object is what lets loadRecords remove
     * it from the old LiveData. Each emission replaces the adapter's whole data set.
     */
    private final Observer<List<Record>> recordListObserver = new Observer<List<Record>>() {
        @Override
        public final void onChanged(List<Record> allRecords) {
            BaseQuickAdapter quickAdapter = adapter;
            if (quickAdapter != null) {
                quickAdapter.setNewData(allRecords);
            }
        }
    };

    /**
     * Header container found in bindViews and recoloured by applyThemeBackground.
     */
    private View rootHeaderView;

    /**
     * Each emission of the record-date list removes every decorator on the calendar and adds one
     * new decorator. So the dots always match the latest list and never pile up across emissions.
     */
    private final void observeMarkedDates() {
        AccountBookRepository.getInstance().getRecordDates().observe(this, new Observer() {
            @Override
            public void onChanged(Object obj) {
                markDates((List) obj);
            }

            public final void markDates(final List<String> marksDateList) {
                ((MaterialCalendarView) findCachedView(com.velneria.accountbook.R.id.calendarView)).removeDecorators();
                // Mark the days that have records;
                DayViewDecorator decorator = new DayViewDecorator() {
                    @Override
                    public void decorate(DayViewFacade view) {
                        // A marked day gets a dot in the accent colour, bold text and text
                        // enlarged to 1.4 times its size.
                        view.addSpan(new DotSpan(ThemeManager.resolveColorAttr(mContext, R.attr.colorAccent)));
                        view.addSpan(new StyleSpan(android.graphics.Typeface.BOLD));
                        view.addSpan(new RelativeSizeSpan(1.4f));
                    }

                    @Override
                    public boolean shouldDecorate(CalendarDay day) {
                        // A day is marked only if its DateUtil.formatDate string appears in the
                        // list, so the repository's dates must use that same format to match. The
                        // lookup is a linear scan of the list for each day drawn.
                        return marksDateList.contains(DateUtil.formatDate(day.getDate()));
                    }
                };
                ((MaterialCalendarView) findCachedView(com.velneria.accountbook.R.id.calendarView)).addDecorator(decorator);
            }
        });
    }

    /**
     * In colourful mode the header and the calendar share one drawable. Otherwise the header takes
     * colorPrimary_200 and the calendar the slightly different colorPrimary_300. The early return
     * keeps the two branches from both applying.
     */
    private final void applyThemeBackground() {
        if (AppPrefs.isColorful()) {
            View header = this.rootHeaderView;
            if (header != null) {
                header.setBackgroundResource(R.drawable.side_nav_bar_colorful);
            }
            ((MaterialCalendarView) findCachedView(com.velneria.accountbook.R.id.calendarView)).setBackgroundResource(R.drawable.side_nav_bar_colorful);
            return;
        }
        View header = this.rootHeaderView;
        if (header != null) {
            header.setBackgroundColor(ThemeManager.resolveColorAttr(mContext, R.attr.colorPrimary_200));
        }
        ((MaterialCalendarView) findCachedView(com.velneria.accountbook.R.id.calendarView)).setBackgroundColor(ThemeManager.resolveColorAttr(mContext, R.attr.colorPrimary_300));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing after super keeps findCachedView from handing out views of the destroyed
        // hierarchy once the view is recreated.
        clearViewCache();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_history_by_day;
    }

    @Override
    protected void initView() {
        super.initView();
        // Registers the onEventMainThread handlers further down.
        EventBus.register(this);
        applyThemeBackground();
        ((MaterialCalendarView) findCachedView(com.velneria.accountbook.R.id.calendarView)).setOnDateChangedListener(this);
        ((MaterialCalendarView) findCachedView(com.velneria.accountbook.R.id.calendarView)).setOnTitleClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The picker opens set to the calendar's currently selected day.
                DatePickerDialog dialog = new DatePickerDialog(mContext);
                CalendarDay selectedDate = ((MaterialCalendarView) findCachedView(com.velneria.accountbook.R.id.calendarView)).getSelectedDate();
                String selectedDay = DateUtil.formatDate(selectedDate.getDate());
                dialog.setDate(selectedDay);
                dialog.setOnDateSelectedListener(new Function1<Date, Unit>() {
                    @Override
                    public Unit invoke(Date date) {
                        selectDate(date);
                        return Unit.INSTANCE;
                    }

                    // Both the calendar's selected date and the day's selected state are set to
                    // the picked date before the load.
                    public void selectDate(Date date) {
                        ((MaterialCalendarView) findCachedView(com.velneria.accountbook.R.id.calendarView)).setSelectedDate(date);
                        ((MaterialCalendarView) findCachedView(com.velneria.accountbook.R.id.calendarView)).setDateSelected(CalendarDay.from(date), true);
                        // The calendar tells its listener only of taps: show the picked day and load it as a tap does.
                        ((MaterialCalendarView) findCachedView(com.velneria.accountbook.R.id.calendarView)).setCurrentDate(date);
                        onDateSelected((MaterialCalendarView) findCachedView(com.velneria.accountbook.R.id.calendarView), CalendarDay.from(date), true);
                    }
                });
                dialog.show();
            }
        });
        MaterialCalendarView.StateBuilder newBuilder;
        CalendarMode calendarMode;
        // The preference picks week or month display. Both branches open the same state editor and
        // differ only in the mode; the change takes effect on commit. The MenuRefreshEvent handler
        // repeats this so a changed preference applies without rebuilding the view.
        if (AppPrefs.isUseWeekView()) {
            newBuilder = ((MaterialCalendarView) findCachedView(com.velneria.accountbook.R.id.calendarView)).state().edit();
            calendarMode = CalendarMode.WEEKS;
        } else {
            newBuilder = ((MaterialCalendarView) findCachedView(com.velneria.accountbook.R.id.calendarView)).state().edit();
            calendarMode = CalendarMode.MONTHS;
        }
        newBuilder.setCalendarDisplayMode(calendarMode);
        newBuilder.commit();
        observeMarkedDates();
        // 设置列表的LayoutManager
        ((RecyclerView) findCachedView(com.velneria.accountbook.R.id.rv)).setLayoutManager(new LinearLayoutManager(mContext));
        // 数据源，adapter
        adapter = new RecordAdapter((List) records);
        // 设置空布局
        View emptyView = View.inflate(mContext, R.layout.empty_history, null);
        // The adapter shows this empty layout while it holds no records.
        BaseQuickAdapter quickAdapter = adapter;
        if (quickAdapter != null) {
            quickAdapter.setEmptyView(emptyView);
        }
        ((RecyclerView) findCachedView(com.velneria.accountbook.R.id.rv)).setAdapter(adapter);
        // Tapping the empty layout opens SearchActivity only while the adapter holds zero records.
        // A missing adapter counts as size 0.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                BaseQuickAdapter quickAdapter = adapter;
                List data = quickAdapter != null ? quickAdapter.getData() : null;
                if ((data != null ? data.size() : 0) <= 0) {
                    startActivity(new Intent(mContext, SearchActivity.class));
                }
            }
        });
        // Starts the page on today: it selects today on the calendar and loads today's totals and
        // records.
        goToToday();
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        this.dateText = view.findViewById(R.id.text_date);
        this.todayInText = view.findViewById(R.id.today_in);
        this.todayOutText = view.findViewById(R.id.today_out);
        this.rootHeaderView = view.findViewById(R.id.header);
    }

    /**
     * On a cache hit the cached view is returned. On a miss it searches under getView() and stores
     * the result. With no root view it returns null and caches nothing. A null from findViewById
     * is stored, but a later get yields null and falls through to a fresh lookup, so a missing id
     * is looked up again each time.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view != null) {
            return view;
        }
        View rootView = getView();
        if (rootView == null) {
            return null;
        }
        view = rootView.findViewById(id);
        this.viewCache.put(Integer.valueOf(id), view);
        return view;
    }

    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    @Override
    public void scrollToTop() {
        // findCachedView returns null once there is no view, so the scroll is skipped then.
        RecyclerView recyclerView = (RecyclerView) findCachedView(com.velneria.accountbook.R.id.rv);
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    public void goToToday() {
        // The calendar is moved only if its view exists. Today's totals and records load either
        // way, keyed by the string from DateUtil.getToday.
        String today = DateUtil.getToday();
        if (findCachedView(com.velneria.accountbook.R.id.calendarView) != null) {
            ((MaterialCalendarView) findCachedView(com.velneria.accountbook.R.id.calendarView)).setCurrentDate(Calendar.getInstance());
            ((MaterialCalendarView) findCachedView(com.velneria.accountbook.R.id.calendarView)).setSelectedDate(Calendar.getInstance().getTime());
        }
        refreshTotals(today);
        loadRecords(today);
    }

    @Override
    public void showStatement() {
        // Reads the day currently selected on the calendar.
        MaterialCalendarView calendarView = (MaterialCalendarView) findCachedView(com.velneria.accountbook.R.id.calendarView);
        CalendarDay currentDate = calendarView.getSelectedDate();
        // This uses the selected day, not the first visible one. The statement
        // spans that one day, from start to end.
        String start = DateUtil.formatDate(currentDate.getDate());
        StatementActivity.companion.startWithDates(mContext, start, start);
    }

    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        // The selected flag is not checked, so every call reloads the list and totals for the
        // given day whatever the flag's value.
        String selectedDay = DateUtil.formatDate(date.getDate());
        String day = DateUtil.formatDate(date.getDate());
        loadRecords(day);
        refreshTotals(selectedDay);
    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        // When the page becomes visible with its view built, the accent colour is resolved again
        // from the theme. The selection colour and decorators are redrawn only if that colour
        // differs from the current selection colour, which avoids a redraw on every page switch.
        if (isVisible && mRootView != null) {
            MaterialCalendarView calendarView = (MaterialCalendarView) findCachedView(com.velneria.accountbook.R.id.calendarView);
            if (calendarView.getSelectionColor() != ThemeManager.resolveColorAttr(mContext, R.attr.colorAccent)) {
                calendarView.setSelectionColor(ThemeManager.resolveColorAttr(mContext, R.attr.colorAccent));
                ((MaterialCalendarView) findCachedView(com.velneria.accountbook.R.id.calendarView)).invalidateDecorators();
            }
        }
    }

    public final void onEventMainThread(CategoriesChangedEvent event) {
        // Any type except TYPE_SKIP_REFRESH rebinds the rows from the records the adapter already
        // holds, without querying the repository again.
        if (event.getType() != CategoriesChangedEvent.TYPE_SKIP_REFRESH) {
            RecyclerView.Adapter recordAdapter = adapter;
            if (recordAdapter != null) {
                recordAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Requeries the selected day's totals and records from the repository, since both depend on
     * category data. This relies on the calendar having a selected date.
     */
    public final void onEventMainThread(CategoryChangedEvent event) {
        MaterialCalendarView calendarView = (MaterialCalendarView) findCachedView(com.velneria.accountbook.R.id.calendarView);
        CalendarDay selectedDate = calendarView.getSelectedDate();
        String loadDate = DateUtil.formatDate(selectedDate.getDate());
        refreshTotals(loadDate);
        loadRecords(loadDate);
    }

    /**
     * Reapplies the background preference, rebinds the rows and re-reads the week-view preference.
     * The date-marking observer set up in initView stays as it is.
     */
    public final void onEventMainThread(MenuRefreshEvent event) {
        MaterialCalendarView.StateBuilder builder;
        CalendarMode calendarMode;
        applyThemeBackground();
        RecyclerView.Adapter recordAdapter = adapter;
        if (recordAdapter != null) {
            recordAdapter.notifyDataSetChanged();
        }
        if (AppPrefs.isUseWeekView()) {
            builder = ((MaterialCalendarView) findCachedView(com.velneria.accountbook.R.id.calendarView)).state().edit();
            calendarMode = CalendarMode.WEEKS;
        } else {
            builder = ((MaterialCalendarView) findCachedView(com.velneria.accountbook.R.id.calendarView)).state().edit();
            calendarMode = CalendarMode.MONTHS;
        }
        builder.setCalendarDisplayMode(calendarMode);
        builder.commit();
    }
}
