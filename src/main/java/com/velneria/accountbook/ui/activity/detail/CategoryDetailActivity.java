/*
 * Shows one category's header, its live income and expense totals, and a paged list of its records
 * split by an expense/income tab. initData looks up the category and closes the screen if it is
 * missing. Otherwise it registers for events, connects the list's load-more and the tabs to
 * loadRecords, and subscribes to a statistics overview filtered to this category. loadRecords and
 * the event handler share the type and page fields, so a tab switch or category event restarts
 * paging from the first page.
 */
package com.velneria.accountbook.ui.activity.detail;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.velneria.accountbook.adapter.RecordListAdapter;
import com.velneria.accountbook.base.BaseActivity;
import com.velneria.accountbook.data.AccountBookRepository;
import com.velneria.accountbook.event.CategoryChangedEvent;
import com.velneria.accountbook.event.EventBus;
import com.velneria.accountbook.model.BudgetType;
import com.velneria.accountbook.model.DatabaseEntity.Category;
import com.velneria.accountbook.model.StatementListItem;
import com.velneria.accountbook.model.StatisticsOverview;
import com.velneria.accountbook.util.AvatarLoader;
import com.velneria.accountbook.util.Logger;
import com.velneria.accountbook.util.MoneyFormatter;
import com.velneria.accountbook.util.ToastUtil;
import com.velneria.meirisheng.R;

import java.util.ArrayList;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 分类详情：分类本身、它全部记录的收支合计，以及按支出或收入分页的记录。
 */
public final class CategoryDetailActivity extends BaseActivity {

    /**
     * A shared launcher instance; its private constructor makes it the only one.
     */
    public static final Launcher launcher = new Launcher();

    /**
     * Records per request; a reply shorter than this ends load-more.
     */
    private static final int PAGE_SIZE = 20;

    private final RecordListAdapter adapter = new RecordListAdapter();
    private long categoryId;
    /**
     * The records listed: 1 expense (first tab), 0 income.
     */
    private int type = 1;
    /**
     * Zero-based count of pages already loaded; loadRecords asks the repository for page + 1.
     */
    private int page = 0;

    public static void start(Context context, Long categoryId) {
        launcher.start(context, categoryId);
    }

    public static final class Launcher {
        private Launcher() {
        }

        public void start(Context context, long categoryId) {
            context.startActivity(new Intent(context, CategoryDetailActivity.class).putExtra("categoryId", categoryId));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_category_detail;
    }

    @Override
    protected void initData() {
        super.initData();
        // -1 when the extra is absent. If the lookup returns null, the screen shows a toast and
        // closes before registering for events.
        categoryId = extras != null ? extras.getLong("categoryId", -1L) : -1L;
        Category category = AccountBookRepository.getInstance().getCategory(categoryId);
        if (category == null) {
            ToastUtil.showToastRes(R.string.this_item_not_exist);
            finish();
            return;
        }
        EventBus.register(this);
        setupToolbarTitle(R.string.category_detail_title);
        showCategory(category);

        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(mContext));
        // Scrolling to the end appends the next page, while the tab and event paths reload from
        // the start.
        adapter.setOnLoadMoreListener(() -> loadRecords(true), list);
        adapter.setEmptyView(R.layout.empty_universal, list);
        list.setAdapter(adapter);

        TabLayout tabs = findViewById(R.id.tab_type);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 maps to type 1 and tab 1 to type 0, matching the field's encoding; the
                // list then restarts at page 0.
                type = tab.getPosition() == 0 ? 1 : 0;
                loadRecords(false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting the current tab does not reload; it only scrolls the list to the
                // top.
                scrollToTop();
            }
        });

        // The totals follow every change of the records.
        AccountBookRepository.getInstance()
                .observeStatisticsOverview(null, null, BudgetType.ALL, "(" + categoryId + ")", true)
                .observe(this, this::showTotals);
        // Loads the first page of expenses directly, since the first tab is already selected and
        // the listener only reacts to later selections.
        loadRecords(false);
    }

    private void showCategory(Category category) {
        ((TextView) findViewById(R.id.tv_name)).setText(category.getCategoryName());
        ((TextView) findViewById(R.id.tv_state)).setText(category.getIsActivate() ? R.string.enable : R.string.unable);
        ImageView icon = findViewById(R.id.iv_icon);
        icon.setBackgroundColor(category.getCategoryColor());
        AvatarLoader.loadAvatar(category.getCategoryIcon(), icon);
    }

    private void showTotals(StatisticsOverview overview) {
        ((TextView) findViewById(R.id.tv_total_out)).setText(getString(R.string.expenditure, MoneyFormatter.format(overview.getSumMoneyOut()))
                + "  " + getString(R.string.category_records_count, overview.getCountRecordOut()));
        ((TextView) findViewById(R.id.tv_total_in)).setText(getString(R.string.income, MoneyFormatter.format(overview.getSumMoneyIn()))
                + "  " + getString(R.string.category_records_count, overview.getCountRecordIn()));
    }

    /**
     * Page by page, newest first; without append the first page replaces the list.
     */
    private void loadRecords(boolean append) {
        if (!append) {
            // Only a non-append load resets the counter.
            page = 0;
        }
        StatementListItem item = new StatementListItem();
        item.setCategoryId(categoryId);
        item.setCategory(true);
        item.setType(type);
        item.setBudgetType(BudgetType.ALL);
        // page + 1 makes the request one-based. The first load asks for page 1, page then becomes
        // 1, and the next load-more asks for page 2.
        AccountBookRepository.getInstance().getStatementDetails(item, true, BudgetType.ALL, page + 1, PAGE_SIZE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(records -> {
                    if (append) {
                        adapter.addData(records);
                    } else {
                        // Wrapped in a new ArrayList, which later addData calls append to.
                        adapter.setNewData(new ArrayList<>(records));
                    }
                    // A full page of 20 keeps load-more active even when no more records exist.
                    // The next request then returns fewer than 20 and ends it.
                    if (records.size() < PAGE_SIZE) {
                        adapter.loadMoreEnd();
                    } else {
                        adapter.loadMoreComplete();
                    }
                    // Advanced only on success, so after loadMoreFail a retry asks for the same
                    // page again.
                    page++;
                }, error -> {
                    Logger.error("加载分类记录失败", error);
                    adapter.loadMoreFail();
                });
    }

    @Override
    public void scrollToTop() {
        super.scrollToTop();
        ((RecyclerView) findViewById(R.id.list)).scrollToPosition(0);
    }

    /**
     * A record of this category was changed or deleted from the list.
     */
    public void onEventMainThread(CategoryChangedEvent event) {
        Category category = AccountBookRepository.getInstance().getCategory(categoryId);
        if (category != null) {
            showCategory(category);
        }
        // Reloads from the first page. If the category lookup returns null, the header keeps its
        // last values.
        loadRecords(false);
    }
}
