/*
 * Shows one statement entry, either a category total or a pay-account total over a date range,
 * with a summary header, a comparison with the previous period and a paged list of records.
 * initData reads the entry from the "model" extra, draws the header, and loads the first page of
 * 20 records; load-more requests append later pages. A CategoryChangedEvent runs refreshSummary to
 * re-query the header data, then reloads every loaded page in one request. Tapping the
 * previous-period views queries that period once, caches it in previousItem and opens another
 * instance of this screen for it. statementItem, previousItem and page are shared by all these
 * paths.
 */
package com.velneria.accountbook.ui.activity.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.velneria.accountbook.base.BaseActivity;
import com.velneria.accountbook.data.AccountBookRepository;
import com.velneria.accountbook.event.CategoryChangedEvent;
import com.velneria.accountbook.event.EventBus;
import com.velneria.accountbook.model.BudgetType;
import com.velneria.accountbook.model.MonthRecordDetail;
import com.velneria.accountbook.model.StatementListItem;
import com.velneria.accountbook.util.DateUtil;
import com.velneria.accountbook.util.Logger;
import com.velneria.accountbook.util.MoneyFormatter;
import com.velneria.accountbook.util.ToastUtil;
import com.velneria.accountbook.adapter.RecordListAdapter;
import com.velneria.meirisheng.R;

import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public final class StatementDetailActivity extends BaseActivity {
    /**
     * Entry being shown; refreshSummary replaces it with the first queried row when the query
     * returns one.
     */
    private StatementListItem statementItem;
    /**
     * Previous-period entry, built on the first tap and reused on later taps; refreshSummary
     * resets it to null so it is rebuilt after a category change.
     */
    private StatementListItem previousItem;

    private RecordListAdapter adapter = new RecordListAdapter();
    /**
     * Count of pages of 20 loaded so far. loadData asks for page + 1, so pages are 1-based, and
     * the category-change reload asks for page * 20 rows; after two loads that is 40 rows from
     * page 1.
     */
    private int page = 0;

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // v may be null, so the id is boxed and null-checked instead of calling getId directly.
        Integer id = v != null ? Integer.valueOf(v.getId()) : null;
        if ((id != null && id.intValue() == R.id.ll_previous) || (id != null && id.intValue() == R.id.ll_previous_title)) {
            // The query runs only while nothing is cached; a successful lookup is reused on every
            // later tap.
            if (this.previousItem == null) {
                List<StatementListItem> statements;
                if (this.statementItem.isCategory()) {
                    // The category id is wrapped in parentheses before it is passed, so id 7
                    // becomes "(7)"; the pay-account branch builds the same string.
                    statements = AccountBookRepository.getInstance().queryCategoryStatements(this.statementItem.getPreviousDateFrom(), this.statementItem.getPreviousDateTo(), this.statementItem.getType(), this.statementItem.getBudgetType(), "(" + this.statementItem.getCategoryId() + ')', false);
                } else {
                    statements = AccountBookRepository.getInstance().queryPayAccountStatements(this.statementItem.getPreviousDateFrom(), this.statementItem.getPreviousDateTo(), this.statementItem.getType(), this.statementItem.getBudgetType(), "(" + this.statementItem.getCategoryId() + ')', false);
                }
                // With no rows, previousItem stays null, so the next tap queries again and nothing
                // is launched.
                if (statements.isEmpty()) {
                    ToastUtil.showToastRes(R.string.no_previous_data);
                } else {
                    this.previousItem = statements.get(0);
                    // A missing bound is widened to the earliest or latest possible date so that
                    // the total covers all records on that side.
                    String dateFrom = this.previousItem.getDateFrom();
                    if (dateFrom == null) {
                        dateFrom = "0000-01-01";
                    }
                    String dateTo = this.previousItem.getDateTo();
                    if (dateTo == null) {
                        dateTo = "9999-12-31";
                    }
                    // The total passes null as the category filter, so it sums every record of
                    // that type and budget type in the period and serves as the denominator.
                    this.previousItem.setMoneyOfAll(AccountBookRepository.getInstance().sumMoneyFiltered(dateFrom, dateTo, this.previousItem.getType(), this.previousItem.getBudgetType(), this.previousItem.isCategory(), null));
                    // The share is a fraction: 30 in the category out of 120 overall gives 0.25,
                    // which updateViews shows as 25%.
                    this.previousItem.setPercentage((float) (this.previousItem.getMoneyOfCategory() / this.previousItem.getMoneyOfAll()));
                }
            }
            if (this.previousItem != null) {
                // Opens a new screen for the previous period on top of this one, so back returns
                // here.
                companion.launch(this.mContext, this.previousItem);
            }
        }
    }

    @SuppressLint({"SetTextI18n"})
    private final void updateViews() {
        StatementListItem item = this.statementItem;
        setupToolbar(item.getCategoryName());
        // Type 1 is labelled as outgoing with the out color; any other value is labelled as
        // income.
        if (item.getType() == 1) {
            ((TextView) findCachedView(R.id.type)).setText(getString(R.string.out));
            ((AppCompatTextView) findCachedView(R.id.total_money)).setTextColor(ContextCompat.getColor(this.mContext, R.color.outTextColor));
        } else {
            ((TextView) findCachedView(R.id.type)).setText(getString(R.string.in));
            ((AppCompatTextView) findCachedView(R.id.total_money)).setTextColor(ContextCompat.getColor(this.mContext, R.color.inTextColor));
        }
        TextView periodView = (TextView) findCachedView(R.id.time_period);
        // Builds the text dateFrom, space, localized "to", space, dateTo; a null bound is appended
        // as the text "null".
        StringBuilder sb = new StringBuilder();
        sb.append(item.getDateFrom());
        sb.append(' ');
        sb.append(getString(R.string.to));
        sb.append(' ');
        sb.append(item.getDateTo());
        periodView.setText(sb.toString());
        TextView percentageView = (TextView) findCachedView(R.id.tv_percentage);
        StringBuilder sb2 = new StringBuilder();
        // The stored fraction is scaled to percent before formatting, so 0.25 is formatted from
        // 25.0 and "%" is appended.
        sb2.append(MoneyFormatter.format(item.getPercentage() * 100));
        sb2.append("%");
        percentageView.setText(sb2.toString());
        ((TextView) findCachedView(R.id.tv_count)).setText(String.valueOf(item.getCount()));
        ((TextView) findCachedView(R.id.total_money)).setText(MoneyFormatter.format(item.getMoneyOfCategory()));
        String growthText = "100%";
        // The previous-period row and its title are shown only when the entry reports previous
        // data; otherwise both are set to GONE.
        if (item.isHasPreviousData()) {
            findCachedView(R.id.ll_previous).setVisibility(View.VISIBLE);
            findCachedView(R.id.ll_previous_title).setVisibility(View.VISIBLE);
            double moneyOfCategory = item.getMoneyOfCategory();
            // Example: 150 now against 100 before gives a change of 50, so the growth is 50 / 100
            // * 100, formatted from 50 with "%" appended.
            double change = moneyOfCategory - item.getPreviousMoneyOfCategory();
            if (item.isHasPreviousData()) {
                // growth relative to the previous period; stays "100%" when there was nothing before
                if (item.getPreviousMoneyOfCategory() != 0.0d) {
                    growthText = MoneyFormatter.format((change / item.getPreviousMoneyOfCategory()) * 100.0d) + "%";
                }
            }
            ((TextView) findCachedView(R.id.tv_grow)).setText(growthText);
            ((TextView) findCachedView(R.id.tv_count_previous)).setText(String.valueOf(item.getPreviousCount()));
            ((TextView) findCachedView(R.id.total_money_previous)).setText(MoneyFormatter.format(item.getPreviousMoneyOfCategory()));
        } else {
            findCachedView(R.id.ll_previous).setVisibility(View.GONE);
            findCachedView(R.id.ll_previous_title).setVisibility(View.GONE);
        }
        Logger.log(item.toString());
    }

    /**
     * Re-queries the current period after a category change and redraws the header; clearing
     * previousItem first forces the next previous-period tap to query again.
     */
    private final void refreshSummary() {
        List<StatementListItem> statements;
        this.previousItem = null;
        if (this.statementItem.isCategory()) {
            statements = AccountBookRepository.getInstance().queryCategoryStatements(this.statementItem.getDateFrom(), this.statementItem.getDateTo(), this.statementItem.getType(), this.statementItem.getBudgetType(), "(" + this.statementItem.getCategoryId() + ')', false);
        } else {
            statements = AccountBookRepository.getInstance().queryPayAccountStatements(this.statementItem.getDateFrom(), this.statementItem.getDateTo(), this.statementItem.getType(), this.statementItem.getBudgetType(), "(" + this.statementItem.getCategoryId() + ')', false);
        }
        // With no matching row, the old entry is kept: its category money is summed again using
        // its own category id, with today in place of a missing bound, and its count is set to 0.
        // moneyOfAll keeps its old value in this branch.
        if (statements.isEmpty()) {
            this.statementItem.setMoneyOfCategory(AccountBookRepository.getInstance().sumMoneyFiltered(this.statementItem.getDateFrom() != null ? this.statementItem.getDateFrom() : DateUtil.getToday(), this.statementItem.getDateTo() != null ? this.statementItem.getDateTo() : DateUtil.getToday(), this.statementItem.getType(), this.statementItem.getBudgetType(), this.statementItem.isCategory(), this.statementItem.getCategoryId()));
            this.statementItem.setCount(0);
        } else {
            // Otherwise the first row replaces the entry, and its overall total is recomputed over
            // open-ended bounds with no category filter.
            this.statementItem = statements.get(0);
            String dateFrom = this.statementItem.getDateFrom();
            if (dateFrom == null) {
                dateFrom = "0000-01-01";
            }
            String dateTo = this.statementItem.getDateTo();
            if (dateTo == null) {
                dateTo = "9999-12-31";
            }
            this.statementItem.setMoneyOfAll(AccountBookRepository.getInstance().sumMoneyFiltered(dateFrom, dateTo, this.statementItem.getType(), this.statementItem.getBudgetType(), this.statementItem.isCategory(), null));
        }
        // Double division: 30 / 120 gives 0.25, and a zero total gives NaN or Infinity instead of
        // throwing.
        this.statementItem.setPercentage((float) (this.statementItem.getMoneyOfCategory() / this.statementItem.getMoneyOfAll()));
        updateViews();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_statement_detail;
    }

    @Override
    protected void initData() {
        super.initData();
        // Registration lets onEventMainThread receive CategoryChangedEvent.
        EventBus.register(this);
        setupToolbarTitle(R.string.statement_detail);
        Bundle bundle = this.extras;
        // The key "model" matches the one that Companion.launch writes.
        StatementListItem statementListItem = (StatementListItem) (bundle != null ? bundle.get("model") : null);
        // With no entry, the screen toasts and finishes before any view is set up, so the later
        // code never sees a null statementItem.
        if (statementListItem == null) {
            ToastUtil.showToastRes(R.string.this_item_not_exist);
            finish();
            return;
        } else {
            this.statementItem = statementListItem;
        }
        ((RecyclerView) findCachedView(R.id.list)).setLayoutManager(new LinearLayoutManager(this.mContext));
        // Each load-more request appends the next page through loadData(true).
        this.adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public final void onLoadMoreRequested() {
                StatementDetailActivity.this.loadData(true);
            }
        }, (RecyclerView) findCachedView(R.id.list));
        this.adapter.setEmptyView(R.layout.empty_universal, (RecyclerView) findCachedView(R.id.list));
        ((RecyclerView) findCachedView(R.id.list)).setAdapter(this.adapter);
        // The header is drawn from the passed entry before any records arrive.
        updateViews();
        // The EXCEPTED and INCLUDED budget types show a hint about whether budget records are left out or counted.
        // Other types show nothing.
        if (this.statementItem.getBudgetType() == BudgetType.EXCEPTED) {
            // A duration of 0 is Snackbar.LENGTH_LONG; the OK action has an empty body, so tapping
            // it only dismisses the bar.
            Snackbar.make(findCachedView(R.id.list), R.string.statement_except_budget_tip, 0).setAction(android.R.string.ok, v -> { }).show();
        } else {
            if (this.statementItem.getBudgetType() == BudgetType.INCLUDED) {
                Snackbar.make(findCachedView(R.id.list), R.string.statement_include_budget_tip, 0).setAction(android.R.string.ok, v -> { }).show();
            }
        }
        // Loads the first page and resets page to 0 beforehand.
        loadData(false);
        findCachedView(R.id.ll_previous).setOnClickListener(this);
        findCachedView(R.id.ll_previous_title).setOnClickListener(this);
    }

    /**
     * append false restarts at page 1 and replaces the list; append true requests the next page
     * and adds it to the end.
     */
    private final void loadData(final boolean append) {
        if (!append) {
            this.page = 0;
        }
        AccountBookRepository repository = AccountBookRepository.getInstance();
        StatementListItem item = this.statementItem;
        boolean isCategory = item.isCategory();
        // The work runs on the io scheduler and results are delivered on the main thread.
        // The subscription is disposed on ON_DESTROY, so the callback never touches a destroyed
        // activity.
        repository.getStatementDetails(item, isCategory, item.getBudgetType(), this.page + 1, 20).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY))).subscribe(new Consumer<List<? extends MonthRecordDetail>>() {
            @Override
            public final void accept(List<? extends MonthRecordDetail> list) {
                // A fresh load replaces the data and scrolls back to the first row.
                if (!append) {
                    StatementDetailActivity.this.adapter.setNewData((List<MonthRecordDetail>) list);
                    ((RecyclerView) StatementDetailActivity.this.findCachedView(R.id.list)).scrollToPosition(0);
                } else {
                    StatementDetailActivity.this.adapter.addData((Collection) list);
                }
                // A short page ends paging. With 35 records, page 1 returns 20 and
                // loadMoreComplete allows another request; page 2 returns 15 and loadMoreEnd stops
                // further requests.
                if (list.size() < 20) {
                    StatementDetailActivity.this.adapter.loadMoreEnd();
                } else {
                    StatementDetailActivity.this.adapter.loadMoreComplete();
                }
                // page advances only on success, so after an error the next request asks for the
                // same page again.
                StatementDetailActivity.this.page = StatementDetailActivity.this.page + 1;
            }
        }, HistoryErrorHandler.INSTANCE);
    }

    @Override
    public void scrollToTop() {
        super.scrollToTop();
        ((RecyclerView) findCachedView(R.id.list)).scrollToPosition(0);
        ((AppBarLayout) findCachedView(R.id.app_bar)).setExpanded(true, true);
    }

    public final void onEventMainThread(CategoryChangedEvent categoryChangedEvent) {
        // The header is refreshed synchronously before the list reload starts.
        refreshSummary();
        AccountBookRepository repository = AccountBookRepository.getInstance();
        StatementListItem item = this.statementItem;
        boolean isCategory = item.isCategory();
        // reload every page loaded so far in one request
        repository.getStatementDetails(item, isCategory, item.getBudgetType(), 1, this.page * 20).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY))).subscribe(new Consumer<List<? extends MonthRecordDetail>>() {
            @Override
            public final void accept(List<? extends MonthRecordDetail> list) {
                StatementDetailActivity.this.adapter.setNewData((List<MonthRecordDetail>) list);
                // The check compares against 20, not the requested size, so a reload of 40 rows
                // calls loadMoreComplete and paging continues from the current page.
                if (list.size() < 20) {
                    StatementDetailActivity.this.adapter.loadMoreEnd();
                } else {
                    StatementDetailActivity.this.adapter.loadMoreComplete();
                }
            }
        }, RefreshErrorHandler.INSTANCE);
    }

    /**
     * Maps view id to view. A missing id is stored as null, so findViewById runs again on each
     * lookup of that id.
     */
    private HashMap viewCache;

    public View findCachedView(int id) {
        if (viewCache == null)
            viewCache = new HashMap();
        View view = (View) viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    /**
     * Static entry point that delegates to the shared Companion instance.
     */
    public static void launch(Context context, StatementListItem statementListItem) {
        companion.launch(context, statementListItem);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Puts the entry under "model", the key that initData reads, and starts the activity from
         * the given context.
         */
        public final void launch(Context context, StatementListItem statementListItem) {
            Intent intent = new Intent(context, StatementDetailActivity.class);
            intent.putExtra("model", statementListItem);
            context.startActivity(intent);
        }
    }

    /**
     * Single Companion, used by the static launch method and by onClick to open the previous
     * period.
     */
    public static final Companion companion = new StatementDetailActivity.Companion();
}
