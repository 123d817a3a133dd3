/*
 * Shows a monthly budget history screen: a line chart of budget against spending for up to six
 * records, above a paged list of the same records. initData configures the list and chart, then
 * loadHistory fetches the first page of 24 on an IO thread, and drawChart fills both views on the
 * main thread; later pages are appended as the adapter asks for more. pageIndex is the shared
 * count of pages received, and the two event handlers use it to refetch everything loaded so far
 * in one request and redraw. A two-step tour over the chart and the first list row is shown while
 * a stored preference asks for it, and releaseTours clears that preference.
 */
package com.velneria.accountbook.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.appbar.AppBarLayout;
import com.velneria.accountbook.adapter.BudgetHistoryAdapter;
import com.velneria.accountbook.base.BaseActivity;
import com.velneria.accountbook.data.AccountBookRepository;
import com.velneria.accountbook.event.BalanceChangedEvent;
import com.velneria.accountbook.event.CategoryChangedEvent;
import com.velneria.accountbook.event.EventBus;
import com.velneria.accountbook.model.DatabaseEntity.BudgetHistory;
import com.velneria.accountbook.ui.dialog.BudgetDefaults;
import com.velneria.accountbook.ui.dialog.BudgetEditDialog;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.accountbook.util.ThemeManager;
import com.velneria.accountbook.util.ToastUtil;
import com.velneria.accountbook.view.marker.BaseMarkerView;
import com.velneria.meirisheng.R;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import guide.tour.Tour;
import guide.tour.TourOverlay;
import guide.tour.TourTip;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class BudgetHistoryActivity extends BaseActivity {

    /**
     * Holder for the static start helper; the static startActivity below forwards to it.
     */
    public static final Companion Companion = new Companion(null);

    /**
     * Lazily created map from view id to the view found for it, filled by getView.
     */
    private HashMap viewCache;

    /**
     * Single adapter shared by the list, by drawChart (which replaces its data) and by the paging
     * callbacks (which append rows and set its load-more state).
     */
    private final BudgetHistoryAdapter historyAdapter = new BudgetHistoryAdapter();
    /**
     * Number of 24-row pages received so far; reset to 0 for a fresh load, raised only when a page
     * arrives, and used by the event handlers to size their refetch.
     */
    private int pageIndex;
    /**
     * Tour attached to the chart; while it is non-null, showTours builds nothing again.
     */
    private Tour firstTour;
    /**
     * Tour for the first list row, built together with the first one but only shown from the first
     * overlay's click.
     */
    private Tour secondTour;

    /**
     * Replaces the list's data with dataList and rebuilds the chart from at most six records, one
     * point per record on each of two lines, budget and spending, both on the left axis. Example:
     * with ten records, items 5 down to 0 land at x = 0 through 5, and each x label is that
     * record's month. A null list leaves both data sets and the label list empty.
     */
    private void drawChart(List<BudgetHistory> dataList) {
        historyAdapter.setNewData(dataList);
        ArrayList<Entry> budgetEntries = new ArrayList<>();
        ArrayList<Entry> outEntries = new ArrayList<>();
        ArrayList<String> xAxisValues = new ArrayList<>();
        double maxMoney = 0.0D;
        if (dataList != null) {
            // at most the first six items, in reverse order
            Iterator iterator = CollectionsKt.reversed(dataList.subList(0, Math.min(6, dataList.size()))).iterator();
            // x position of each point; it also indexes xAxisValues, which the formatter below
            // reads by position.
            int index = 0;
            while (iterator.hasNext()) {
                BudgetHistory history = (BudgetHistory) iterator.next();
                float x = index;
                float y = (float) history.getBudget();
                double outMoney = history.getSumMoneyOfOut();
                maxMoney = Math.max(Math.max(maxMoney, history.getBudget()), outMoney);
                budgetEntries.add(new Entry(x, y));
                outEntries.add(new Entry(x, (float) outMoney));
                xAxisValues.add(history.getMonth());
                index++;
            }
        }

        // Budget line style: smooth horizontal bezier, filled area and solid circles in the
        // primary text color; the spending set below differs only in label and color.
        LineDataSet budgetSet = new LineDataSet(budgetEntries, this.getString(R.string.budget));
        int budgetColor = ContextCompat.getColor(this.mContext, R.color.text_primary_dark);
        budgetSet.setColor(budgetColor);
        budgetSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        budgetSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        budgetSet.setDrawCircles(true);
        budgetSet.setDrawCircleHole(false);
        budgetSet.setCircleColor(budgetColor);
        budgetSet.setLineWidth(2.0F);
        budgetSet.setCircleRadius(3.0F);
        budgetSet.setDrawFilled(true);
        budgetSet.setFillColor(budgetColor);
        // A selected point shows only the vertical highlight line, not a horizontal one.
        budgetSet.setDrawHorizontalHighlightIndicator(false);
        budgetSet.disableDashedLine();
        budgetSet.disableDashedHighlightLine();

        LineDataSet outSet = new LineDataSet(outEntries, this.getString(R.string.out));
        int outColor = ContextCompat.getColor(this.mContext, R.color.outTextColor);
        outSet.setColor(outColor);
        outSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        outSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        outSet.setDrawCircles(true);
        outSet.setDrawCircleHole(false);
        outSet.setCircleColor(outColor);
        outSet.setLineWidth(2.0F);
        outSet.setCircleRadius(3.0F);
        outSet.setDrawFilled(true);
        outSet.setFillColor(outColor);
        outSet.setDrawHorizontalHighlightIndicator(false);
        outSet.disableDashedLine();
        outSet.disableDashedHighlightLine();

        List<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(budgetSet);
        dataSets.add(outSet);
        LineData data = new LineData(dataSets);
        // Values are not printed on the points; selecting a point shows the marker set in initData
        // instead.
        data.setDrawValues(false);
        data.setHighlightEnabled(true);
        LineChart chart = (LineChart) this.getView(R.id.chart);
        chart.setData(data);
        XAxis xAxis = chart.getXAxis();
        // Maps each integer x to the month at the same index; the granularity of 1 set in initData
        // keeps labels on whole indices.
        xAxis.setValueFormatter(new IndexAxisValueFormatter(xAxisValues));
        // Replays a 300 ms animation along x each time the data is replaced.
        chart.animateX(300);
        chart.invalidate();
    }

    /**
     * Fetches one page of 24 records off the main thread and handles it on the main thread. With
     * reload false it restarts at pageIndex 0 and passes the result to drawChart, which replaces
     * both list and chart; with reload true it requests pageIndex + 1 and appends the rows to the
     * list without touching the chart.
     */
    private void loadHistory(boolean reload) {
        if (!reload) {
            pageIndex = 0;
        }
        // AutoDispose ties the subscription to this activity's lifecycle, so a result arriving
        // after the scope ends is dropped instead of reaching the views.
        AccountBookRepository.getInstance().getBudgetHistories(pageIndex + 1, 24).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new Consumer<List<BudgetHistory>>() {
                    public final void onLoaded(List<BudgetHistory> dataList) {
                        // Counted only on success, so after a failure the next load-more request
                        // asks for the same page again.
                        pageIndex = pageIndex + 1;
                        if (reload) {
                            historyAdapter.addData(dataList);
                        } else {
                            drawChart(dataList);
                        }

                        // A short page means no more rows: loadMoreEnd stops further load-more
                        // requests, while a full page lets the adapter ask again. Example: 24 rows
                        // gives loadMoreComplete, 17 rows gives loadMoreEnd.
                        if (dataList.size() < 24) {
                            historyAdapter.loadMoreEnd();
                        } else {
                            historyAdapter.loadMoreComplete();
                        }

                    }

                    @Override
                    public void accept(List<BudgetHistory> budgetHistories) {
                        onLoaded(budgetHistories);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public final void accept(Throwable error) {
                        // Both a first load and a later page fail the same way: stack trace,
                        // toast, and the adapter's failed load-more state.
                        error.printStackTrace();
                        ToastUtil.showToastRes(R.string.error_on_load_more);
                        historyAdapter.loadMoreFail();
                    }
                });
    }

    /**
     * Dismisses whichever tours exist, drops both references and stores that the tour is done, so
     * initData will not schedule it again. Synchronized with showTours on this activity, since
     * overlay clicks and the list touch callback can both reach it.
     */
    private synchronized void releaseTours() {
        Tour tour = this.firstTour;
        if (tour != null) {
            tour.dismiss();
        }

        tour = this.secondTour;
        if (tour != null) {
            tour.dismiss();
        }

        this.firstTour = null;
        this.secondTour = null;
        AppPrefs.setTourBudgetHistory(false);
    }

    /**
     * Builds both tours once and shows only the first one, on the chart. Tapping the first overlay
     * dismisses it and, if the list has a first child view, shows the second tour on it and
     * watches the list for one touch; tapping the second overlay, or that touch, calls
     * releaseTours.
     */
    private synchronized void showTours() {
        if (this.firstTour == null) {
            // Colors are resolved once here and captured by the configuration lambdas below; the
            // accent comes from the current theme attribute.
            final int textSecondary = ContextCompat.getColor(this.mContext, R.color.text_secondary);
            final int accentColor = ThemeManager.resolveColorAttr(this.mContext, R.attr.colorAccent);
            final int primaryColor = ContextCompat.getColor(this.mContext, R.color.text_primary_dark);
            Tour createdTour = Tour.Companion.create(this, new Function1() {
                @Override
                public Object invoke(Object value) {
                    configure((Tour) value);
                    return Unit.INSTANCE;
                }

                public void configure(final Tour tour) {
                    tour.tip(new Function1() {
                        @Override
                        public Object invoke(Object value) {
                            configure((TourTip) value);
                            return Unit.INSTANCE;
                        }

                        public void configure(TourTip tip) {
                            tip.text(() -> BudgetHistoryActivity.this.getString(R.string.tour_budget_history_tip));
                            tip.textColor(() -> primaryColor);
                            tip.backgroundColor(() -> accentColor);
                            tip.gravity(() -> Gravity.BOTTOM);
                            tip.shadow(() -> true);
                            tip.enterAnimation(new Function0() {
                                @Override
                                public final TranslateAnimation invoke() {
                                    // Slides the tip in from 200 pixels below its final place over
                                    // 600 ms with a bounce; fillAfter keeps it at the end position
                                    // once the animation stops.
                                    TranslateAnimation animation = new TranslateAnimation(0.0F, 0.0F, 200.0F, 0.0F);
                                    animation.setDuration(600L);
                                    animation.setFillAfter(true);
                                    animation.setInterpolator(new BounceInterpolator());
                                    return animation;
                                }
                            });
                            tour.overlay(new Function1() {
                                @Override
                                public Object invoke(Object value) {
                                    configure((TourOverlay) value);
                                    return Unit.INSTANCE;
                                }

                                public void configure(TourOverlay overlay) {
                                    // Overlay clicks stay enabled so the click listener set below
                                    // receives them.
                                    overlay.disableClick(() -> false);
                                    overlay.disableClickThroughHole(() -> true);
                                    overlay.backgroundColor(() -> textSecondary);
                                    overlay.onClickListener(new Function0() {
                                        @Override
                                        public final View.OnClickListener invoke() {
                                            return new View.OnClickListener() {
                                                @Override
                                                public final void onClick(View it) {
                                                    Tour chartTour = firstTour;
                                                    if (chartTour != null) {
                                                        chartTour.dismiss();
                                                    }

                                                    RecyclerView list = (RecyclerView) getView(R.id.rv);
                                                    // With no first child (empty list or no rows laid
                                                    // out yet) the second tour is not shown and no touch
                                                    // listener is added.
                                                    if ((list != null ? list.getChildAt(0) : null) != null) {
                                                        Tour listTour = secondTour;
                                                        if (listTour != null) {
                                                            View firstItem = list != null ? list.getChildAt(0) : null;
                                                            listTour.showOn(firstItem);
                                                        }

                                                        if (list != null) {
                                                            // the first touch on the list closes the tours
                                                            list.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                                                                @Override
                                                                public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                                                                }

                                                                @Override
                                                                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                                                                    // Removes itself before releasing so it acts only
                                                                    // once, and returns false so the touch still reaches
                                                                    // the list as usual.
                                                                    rv.removeOnItemTouchListener(this);
                                                                    releaseTours();
                                                                    return false;
                                                                }

                                                                @Override
                                                                public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                                                                }
                                                            });
                                                        }
                                                    }
                                                }
                                            };
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
            // Only the chart tour is shown now; the second one is configured below and displayed
            // later from this tour's overlay click.
            createdTour.showOn(this.getView(R.id.chart));
            this.firstTour = createdTour;
            createdTour = Tour.Companion.create(this, new Function1() {
                @Override
                public Object invoke(Object value) {
                    configure((Tour) value);
                    return Unit.INSTANCE;
                }

                public void configure(final Tour tour) {
                    tour.tip(new Function1() {
                        @Override
                        public Object invoke(Object value) {
                            configure((TourTip) value);
                            return Unit.INSTANCE;
                        }

                        public void configure(TourTip tip) {
                            tip.text(() -> BudgetHistoryActivity.this.getString(R.string.tour_budget_history_list_tip));
                            tip.textColor(() -> primaryColor);
                            tip.backgroundColor(() -> accentColor);
                            tip.gravity(() -> Gravity.BOTTOM);
                            tip.shadow(() -> true);
                            tip.enterAnimation(new Function0() {
                                @Override
                                public final TranslateAnimation invoke() {
                                    TranslateAnimation animation = new TranslateAnimation(0.0F, 0.0F, 200.0F, 0.0F);
                                    animation.setDuration(600L);
                                    animation.setFillAfter(true);
                                    animation.setInterpolator(new BounceInterpolator());
                                    return animation;
                                }
                            });
                            tour.overlay(new Function1() {
                                @Override
                                public Object invoke(Object value) {
                                    configure((TourOverlay) value);
                                    return Unit.INSTANCE;
                                }

                                public void configure(TourOverlay overlay) {
                                    overlay.disableClick(() -> false);
                                    overlay.disableClickThroughHole(() -> true);
                                    overlay.backgroundColor(() -> textSecondary);
                                    overlay.onClickListener(new Function0() {
                                        @Override
                                        public final View.OnClickListener invoke() {
                                            return new View.OnClickListener() {
                                                @Override
                                                public final void onClick(View it) {
                                                    // Clicking the second overlay ends both tours and
                                                    // clears the stored flag.
                                                    releaseTours();
                                                }
                                            };
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
            this.secondTour = createdTour;
        }
    }


    /**
     * Expands the app bar with animation and smooth-scrolls the list to row 0.
     */
    @Override
    public void scrollToTop() {
        ((AppBarLayout) this.getView(R.id.app_bar)).setExpanded(true, true);
        ((RecyclerView) this.getView(R.id.rv)).smoothScrollToPosition(0);
    }

    /**
     * Looks a view up once and reuses it. A null result is stored too, but because get then
     * returns null, the lookup is simply tried again on the next call.
     */
    public View getView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    /**
     * Runs BaseActivity's own click handling first, then toggles the time header: when its text
     * equals the time label exactly, the range tip is appended, otherwise it is reset to the bare
     * label, so taps alternate between the two.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Boxed so a null view yields a null id and skips the check instead of throwing.
        Integer viewId = v != null ? v.getId() : null;
        if (viewId != null && viewId == R.id.tv_time) {
            TextView timeView = (TextView) this.getView(R.id.tv_time);
            if (TextUtils.equals(timeView.getText(), this.getString(R.string.time))) {
                timeView.append(this.getString(R.string.tip_budget_time_range));
            } else {
                timeView.setText(R.string.time);
            }
        }
    }

    /**
     * Redraws after a balance change with one request for page 1 sized to all rows loaded so far,
     * so the list keeps its length. Example: after three pages pageIndex is 3, so 72 rows are
     * requested and drawChart replaces list and chart; pageIndex stays 3, so the next load-more
     * asks for page 4.
     */
    public final void onEventMainThread(BalanceChangedEvent event) {
        AccountBookRepository.getInstance().getBudgetHistories(1, 24 * pageIndex).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new Consumer<List<BudgetHistory>>() {
                    public final void onLoaded(List<BudgetHistory> dataList) {
                        drawChart(dataList);
                        // A result shorter than requested ends load-more; for example 60 of 72
                        // rows gives loadMoreEnd.
                        if (dataList.size() < 24 * pageIndex) {
                            historyAdapter.loadMoreEnd();
                        } else {
                            historyAdapter.loadMoreComplete();
                        }
                    }

                    @Override
                    public void accept(List<BudgetHistory> budgetHistories) {
                        onLoaded(budgetHistories);

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) {
                        error.printStackTrace();
                        ToastUtil.showToastRes(R.string.error_on_load_more);
                        historyAdapter.loadMoreFail();
                    }
                });
    }

    /**
     * Same refresh as for BalanceChangedEvent, run when a CategoryChangedEvent arrives.
     */
    public final void onEventMainThread(CategoryChangedEvent event) {
        AccountBookRepository.getInstance().getBudgetHistories(1, pageIndex * 24).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new Consumer<List<BudgetHistory>>() {
                    public final void onLoaded(List<BudgetHistory> dataList) {
                        drawChart(dataList);
                        if (dataList.size() < pageIndex * 24) {
                            historyAdapter.loadMoreEnd();
                        } else {
                            historyAdapter.loadMoreComplete();
                        }
                    }

                    @Override
                    public void accept(List<BudgetHistory> budgetHistories) {
                        onLoaded(budgetHistories);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public final void accept(Throwable error) {
                        error.printStackTrace();
                        ToastUtil.showToastRes(R.string.error_on_load_more);
                        historyAdapter.loadMoreFail();
                    }
                });
    }


    /**
     * Every menu item, whatever its id, builds a BudgetEditDialog for the default month and calls
     * reset on it; the base class then handles the item as usual.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        (new BudgetEditDialog(this.mContext, BudgetDefaults.defaultMonth(), true)).reset();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_budget_history;
    }

    @Override
    protected int getMenuId() {
        return R.menu.menu_activity_budget_history;
    }

    /**
     * Setup order: events, toolbar, list with paging, fixed chart appearance, first load, then the
     * tour if due. Chart styling happens only here; drawChart just swaps data and x labels.
     */
    @Override
    protected void initData() {
        super.initData();
        setupToolbarTitle(R.string.budget_manager);
        // Needed for the two onEventMainThread handlers to receive balance and category changes.
        EventBus.register(this);
        // Tapping the toolbar runs scrollToTop, which expands the app bar and scrolls the list back to
        // the top.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                scrollToTop();
            }
        });

        RecyclerView recyclerView = (RecyclerView) this.getView(R.id.rv);
        recyclerView.setLayoutManager((new LinearLayoutManager(this.mContext)));
        recyclerView.setAdapter(historyAdapter);
        // Called by the adapter when more rows are wanted; loadHistory(true) appends the next
        // page.
        historyAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public final void onLoadMoreRequested() {
                loadHistory(true);
            }

        }, (RecyclerView) this.getView(R.id.rv));

        ((LineChart) this.getView(R.id.chart)).setOnTouchListener((view, event) -> {
            // Stops scrolling parents from taking over a drag on the chart, so dragging moves the
            // highlight; returning false leaves the event to the chart's own handling.
            view.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        });
        ((LineChart) this.getView(R.id.chart)).setPinchZoom(false);
        ((LineChart) this.getView(R.id.chart)).setScaleEnabled(false);

        // Zoom is off in every form (pinch, scale and double tap), so the points always fill the
        // chart width.
        LineChart chart = (LineChart) this.getView(R.id.chart);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setDrawGridBackground(false);
        chart.setDrawBorders(false);

        chart.setDoubleTapToZoomEnabled(false);
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Only the left axis is shown; both data sets are bound to it.
        chart.getAxisRight().setEnabled(false);
        chart.getAxisRight().disableAxisLineDashedLine();
        chart.getAxisRight().disableGridDashedLine();
        chart.getDescription().setEnabled(false);
        chart.getLegend().setEnabled(false);
        xAxis.setGranularity(1.0F);
        int primaryColor = ContextCompat.getColor(this.mContext, R.color.text_primary_dark);
        xAxis.setTextColor(primaryColor);
        xAxis.setAxisLineWidth(1.0F);
        xAxis.setAxisLineColor(primaryColor);
        chart.getXAxis().setDrawGridLines(false);
        chart.getXAxis().disableGridDashedLine();
        chart.getXAxis().disableAxisLineDashedLine();
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setZeroLineWidth(1.0F);
        leftAxis.setZeroLineColor(primaryColor);
        chart.getAxisLeft().setDrawZeroLine(true);
        chart.getAxisLeft().setDrawGridLines(false);
        chart.getAxisLeft().disableGridDashedLine();
        chart.getAxisLeft().disableAxisLineDashedLine();
        // The y axis starts at 0, with the zero line drawn in the primary text color.
        leftAxis.setAxisMinimum(0.0F);
        leftAxis.setTextColor(primaryColor);
        leftAxis.setAxisLineColor(primaryColor);
        leftAxis.setAxisLineWidth(1.0F);
        chart.setHighlightPerTapEnabled(true);
        chart.setHighlightPerDragEnabled(true);
        // Marker shown on the highlighted point; highlighting by tap and by drag is enabled just
        // above.
        chart.setMarker(new BaseMarkerView<>(chart));
        // First load with reload false, which sets pageIndex to 0 and draws the chart.
        this.loadHistory(false);
        // This activity is the listener; onClick toggles the time text.
        this.getView(R.id.tv_time).setOnClickListener(this);
        // The tour is scheduled only while the stored flag is set; releaseTours clears it.
        if (AppPrefs.isTourBudgetHistory()) {
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public final void run() {
                    // Posted 150 ms later on this thread's looper rather than run now, so
                    // showTours runs after initData has returned.
                    showTours();
                }
            }, 150L);
        }

    }

    /**
     * Static entry point that forwards to Companion.startActivity.
     */
    public static void startActivity(Context context) {
        Companion.startActivity(context);
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * Public constructor used by the static field; the marker argument is ignored and passed
         * as null.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Starts this screen from the given context with an explicit Intent carrying no extras.
         */
        public final void startActivity(Context context) {
            Intent intent = new Intent(context, BudgetHistoryActivity.class);
            context.startActivity(intent);
        }
    }
}
