/*
 * Shows one accounting year as a combined chart of monthly spending and income bars with
 * running-total lines, above a paged list of that year's records. The shared calendar holds the
 * selected date. updateYear reads its year, works out the dateFrom/dateTo range from the
 * first-day-of-month preference, then starts loadYearData for the chart and loadRecords for the
 * list. Previous/next, the date picker and goToToday move the calendar and call updateYear, and a
 * change to the record, account, balance-note or category tables forces a full reload. Both loads
 * run on the io scheduler, deliver on the main thread and are disposed at ON_DESTROY.
 */
package com.velneria.accountbook.ui.fragment.history

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.CombinedData
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.velneria.accountbook.adapter.MonthRecordAdapter
import com.velneria.accountbook.base.BaseFragment
import com.velneria.accountbook.callback.RefreshableFragment
import com.velneria.accountbook.data.AccountBookRepository
import com.velneria.accountbook.model.YearHistoryChartBean
import com.velneria.accountbook.ui.activity.HistoryActivity
import com.velneria.accountbook.ui.activity.StatementActivity
import com.velneria.accountbook.ui.dialog.picker.date.DatePickerDialog
import com.velneria.accountbook.util.AppPrefs
import com.velneria.accountbook.util.ThemeManager
import com.velneria.accountbook.util.ToastUtil
import com.velneria.accountbook.view.marker.StackedMarkerView
import com.velneria.meirisheng.R
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

import kotlin.math.min

/**
 * Acts as a HistoryActivity page through scrollToTop, goToToday and showStatement; clicks on the
 * year bar and its arrows come in through onClick, registered in initView.
 */
class HistoryByYearFragment : BaseFragment(), RefreshableFragment, HistoryActivity.HistoryPageActions {
    companion object {
        fun newInstance(): HistoryByYearFragment {
            return HistoryByYearFragment()
        }
    }

    /**
     * Year whose data is on screen. It is 0 until the first updateYear, so that call never returns
     * early, and it is used to drop chart replies for a year no longer shown.
     */
    private var currentYear = 0
    /**
     * Count of record pages received for the current range. The next request asks for currentPage
     * + 1, so pages are 1-based.
     */
    private var currentPage = 0
    /**
     * Selected date. A day before the first-day preference belongs to the previous accounting
     * month: firstDay 5 on 3 January 2025 gives 3 December 2024, so year 2024 is shown.
     */
    private val calendar = Calendar.getInstance().apply { timeInMillis = System.currentTimeMillis(); if (get(Calendar.DAY_OF_MONTH) < AppPrefs.getFirstDay()) add(Calendar.MONTH, -1) }
    /**
     * Shared formatter whose pattern updateYear switches between yyyy-MM for parsing and
     * yyyy-MM-dd for output, so set the pattern before each use.
     */
    private val sdfQuery = SimpleDateFormat.getInstance() as SimpleDateFormat
    /**
     * Inflated against the list for its layout params but not attached; the adapter shows it while
     * a fresh load is pending.
     */
    private val emptyLoadingView by lazy {
        layoutInflater.inflate(R.layout.empty_loading, view?.findViewById<RecyclerView>(R.id.rv), false)
    }
    /**
     * Replaces the loading view once any records reply arrives, so an empty range reads as no data
     * instead of loading forever.
     */
    private val emptyNoDataView by lazy {
        layoutInflater.inflate(R.layout.empty_universal, view?.findViewById<RecyclerView>(R.id.rv), false)
    }
    private val adapter = MonthRecordAdapter()
    /**
     * Inclusive range of the shown year in yyyy-MM-dd, set by updateYear and used by record
     * queries, the statement screen and the date picker.
     */
    private var dateFrom: String = ""
    private var dateTo: String = ""
    /** The records request in flight; a fresh load cancels it, so no older reply lands in the new list. */
    private var recordsRequest: Disposable? = null

    /**
     * Builds the chart from one bean per month: stacked out/in bars at x = 1, 2, ... and two lines
     * of running totals. Null data, or data whose totals are both zero or less, hides the chart.
     */
    private fun renderChart(beans: List<YearHistoryChartBean>?) {
        val chart = requireView().findViewById<CombinedChart>(R.id.chart)
        if (beans != null) {
            val entriesBars = ArrayList<BarEntry>()
            var summaryOut = 0f
            var summaryIn = 0f
            val entriesOut = ArrayList<Entry>()
            val entriesIn = ArrayList<Entry>()
            // Slot 0 gets a blank label so month labels line up with bar x values, which start at
            // 1.
            val xAxisMonths: MutableList<String> = arrayListOf("")
            val monthDateFroms = arrayListOf<String>()
            var index = 0
            beans.forEach {
                // For example, moneyOut 100 then 50 gives bars at x 1 and 2 and out-line points
                // (1, 100) and (2, 150).
                val x = index.toFloat() + 1
                entriesBars.add(BarEntry(x, floatArrayOf(it.moneyOut, it.moneyIn)))
                summaryOut += it.moneyOut
                summaryIn += it.moneyIn
                entriesOut.add(Entry(x, summaryOut))
                entriesIn.add(Entry(x, summaryIn))
                xAxisMonths.add(it.month)
                monthDateFroms.add(getString(R.string._to_, it.dateFrom, it.dateTo))
                index++
            }
            // An empty list also ends here, because both sums stay 0.
            if (summaryOut <= 0f && summaryIn <= 0f) {
                chart.visibility = View.GONE
                return
            }
            chart.visibility = View.VISIBLE
            val colorOut = ThemeManager.resolveColorAttr(mContext, R.attr.outTextColor)
            val colorIn = ThemeManager.resolveColorAttr(mContext, R.attr.inTextColor)
            val dataSetBar = BarDataSet(entriesBars, "").apply {
                stackLabels = arrayOf(
                    getString(R.string.expenditure_that_month),
                    getString(R.string.income_that_month)
                )
                setDrawValues(false)
                // Colors follow stack order, expenditure first and income second, matching
                // floatArrayOf(moneyOut, moneyIn).
                colors = listOf(colorOut, colorIn)
                axisDependency = YAxis.AxisDependency.LEFT
            }
            // Out is passed to LineData first, so its data set index is 0 and income's is 1; the
            // highlight below relies on this order.
            val lineDataSetOut = LineDataSet(entriesOut, getString(R.string.cumulative_expenditure))
            val lineDataSetIn = LineDataSet(entriesIn, getString(R.string.cumulative_income))
            lineDataSetOut.apply {
                color = colorOut
                lineWidth = 2f
                setCircleColor(colorOut)
                circleRadius = 1.5f
                setDrawCircleHole(true)
                circleHoleRadius = 1.1f
                setDrawFilled(false)
                mode = LineDataSet.Mode.HORIZONTAL_BEZIER
                setDrawValues(false)
                setDrawHighlightIndicators(false)
            }
            lineDataSetIn.apply {
                color = colorIn
                lineWidth = 2f
                setCircleColor(colorIn)
                circleRadius = 1.5f
                setDrawCircleHole(false)
                setDrawFilled(false)
                mode = LineDataSet.Mode.HORIZONTAL_BEZIER
                setDrawHighlightIndicators(false)
                setDrawValues(false)
            }

            chart.xAxis.valueFormatter = IndexAxisValueFormatter(xAxisMonths)
            // axisMaximum is 13 from setupChart, giving one label slot per x value.
            chart.xAxis.labelCount = chart.xAxis.axisMaximum.toInt()

            chart.data = CombinedData().apply {
                setData(LineData(lineDataSetOut, lineDataSetIn).apply {
                    isHighlightEnabled = true
                })
                setData(BarData(dataSetBar).apply {
                    isHighlightEnabled = true
                })
            }

            // highlight the last month on the line with the larger cumulative total
            chart.highlightValue(Highlight(
                xAxisMonths.size.toFloat() - 1,
                Float.NaN,
                if (summaryIn < summaryOut) 0 else 1
            ).apply {
                // x is the count of beans, which is the last month's x. Data set index 0 picks the
                // out line and 1 the in line, with ties going to income. dataIndex 0 targets the
                // line data inside the combined data.
                dataIndex = 0
            })
            // fitScreen resets any zoom left over from the previous year.
            chart.animateX(500)
            chart.fitScreen()
        } else {
            chart.visibility = View.GONE
        }
    }

    /**
     * Loads the chart data off the main thread and renders it on the main thread. Disposal is tied
     * to ON_DESTROY so no render runs after the fragment is gone; a reply for a year no longer
     * shown is dropped.
     */
    @Synchronized
    private fun loadYearData(year: Int) {
        // Replies arrive asynchronously, so a user who has already moved to another year gets that
        // year's chart and not this one.
        AccountBookRepository.getInstance().getYearHistoryChart(year)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .`as`(
                AutoDispose.autoDisposable(
                    AndroidLifecycleScopeProvider.from(
                        this,
                        Lifecycle.Event.ON_DESTROY
                    )
                )
            )
            .subscribe(Consumer { if (year == currentYear) renderChart(it) }, LoadErrorHandler)
    }

    @Synchronized
    private fun loadRecords(loadMore: Boolean) {
        // A fresh load clears the list, shows the loading view and restarts paging. Loading more
        // keeps currentPage and asks for the next page.
        if (!loadMore) {
            recordsRequest?.dispose()
            adapter.setNewData(null)
            adapter.setEmptyView(emptyLoadingView)
            currentPage = 0
        }
        // Requests page currentPage + 1 with 10 records for the current range.
        recordsRequest = AccountBookRepository.getInstance()
            .getRecordDetailFlowable(
                currentPage + 1,
                10,
                dateFrom,
                dateTo
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
            .subscribe(Consumer {
                // Counted only on success, so after a failure the next load-more asks for the same
                // page again.
                currentPage++
                adapter.setEmptyView(emptyNoDataView)
                if (!loadMore) {
                    adapter.setNewData(it)
                } else {
                    adapter.addData(it as Collection<Nothing>)
                }
                // An empty page ends paging; a non-empty one lets the adapter ask for more when
                // the list end is reached.
                if (it.isEmpty()) {
                    adapter.loadMoreEnd()
                } else {
                    adapter.loadMoreComplete()
                }
            }, Consumer {
                it.printStackTrace()
                ToastUtil.showToastRes(R.string.error_on_load_more)
                // Marks the load-more row failed so the user can retry it.
                adapter.loadMoreFail()
            })
    }

    /**
     * Recomputes the range and reloads when the calendar's year differs from the shown one, or
     * always when forced. For year 2024 with firstDay 1 the range is 2024-01-01 to 2024-12-31;
     * with firstDay 15 it is 2024-01-15 to 2025-01-14.
     */
    @Synchronized
    private fun updateYear(forceRefresh: Boolean) {
        val year = calendar.get(Calendar.YEAR)
        if (year == currentYear && !forceRefresh) {
            return
        }
        currentYear = year

        val monthView = requireView().findViewById<TextView>(R.id.tv_month)
        monthView.text = year.toString()
        val firstDay = AppPrefs.getFirstDay()

        /**
         * 计算日期区间所需数据
         */
        sdfQuery.applyPattern("yyyy-MM")
        // Parsing yields 1 January of the year in the default time zone.
        var queryDate = sdfQuery.parse("$year-01")!!
        sdfQuery.applyPattern("yyyy-MM-dd")
        calendar.time = queryDate
        // Clamps firstDay to the month's length; firstDay 31 in a 30-day month gives the 30th.
        calendar[Calendar.DAY_OF_MONTH] = min(calendar.getActualMaximum(Calendar.DAY_OF_MONTH), firstDay)
        val dateFromMillis = calendar.timeInMillis
        calendar.add(Calendar.MONTH, 12)
        calendar[Calendar.DAY_OF_MONTH] = min(calendar.getActualMaximum(Calendar.DAY_OF_MONTH), firstDay)
        // The day before next year's first day ends the range, so ranges of consecutive years meet
        // without overlapping.
        calendar.add(Calendar.DAY_OF_YEAR, -1)
        val dateToMillis = calendar.timeInMillis
        dateFrom = sdfQuery.format(dateFromMillis)
        dateTo = sdfQuery.format(dateToMillis)

        val rangeView = requireView().findViewById<TextView>(R.id.tv_range)
        rangeView.text = getString(R.string._to_, dateFrom, dateTo)

        loadYearData(currentYear)
        loadRecords(false)
        // Expands the app bar so the new year's chart comes into view.
        requireView().findViewById<AppBarLayout>(R.id.app_bar).setExpanded(true, true)
        // The range work left the calendar on dateTo, which falls in the next year when firstDay >
        // 1. Resetting the year keeps previous/next stepping from the shown year; for example,
        // 2025-01-14 becomes 2024-01-14.
        calendar[Calendar.YEAR] = currentYear
    }

    private fun setupChart() {
        val chart = requireView().findViewById<CombinedChart>(R.id.chart)
        // keep the parent from intercepting drags on the chart
        chart.setOnTouchListener { v, _ ->
            v.parent?.requestDisallowInterceptTouchEvent(true)
            // Returning false lets the chart still handle the touch itself.
            false
        }
        chart.setDrawGridBackground(false)
        chart.setDrawBorders(false)
        chart.xAxis.position = XAxis.XAxisPosition.BOTTOM
        chart.axisRight.isEnabled = false
        chart.axisRight.disableAxisLineDashedLine()
        chart.axisRight.disableGridDashedLine()
        chart.axisRight.axisMinimum = 0f
        chart.description.isEnabled = false
        chart.legend.isEnabled = false
        chart.xAxis.granularity = 1f
        val colorTextPrimary = ContextCompat.getColor(mContext, R.color.text_primary)
        chart.xAxis.textColor = colorTextPrimary
        chart.xAxis.axisLineWidth = 1f
        chart.xAxis.axisLineColor = colorTextPrimary
        // Slot 0 is the blank label, months take 1 to 12, and 13 leaves a margin after the last
        // bar.
        chart.xAxis.axisMaximum = 13f
        chart.xAxis.axisMinimum = 0f
        chart.xAxis.granularity = 1f
        chart.xAxis.setAvoidFirstLastClipping(false)
        chart.xAxis.setDrawGridLines(false)
        chart.xAxis.disableGridDashedLine()
        chart.xAxis.disableAxisLineDashedLine()
        chart.axisLeft.zeroLineWidth = 1f
        chart.axisLeft.zeroLineColor = colorTextPrimary
        chart.axisLeft.setDrawZeroLine(false)
        chart.axisLeft.setDrawGridLines(false)
        chart.axisLeft.disableGridDashedLine()
        chart.axisLeft.disableAxisLineDashedLine()
        // Bars and running totals are drawn from zero upward.
        chart.axisLeft.axisMinimum = 0f
        chart.axisLeft.textColor = colorTextPrimary
        chart.axisLeft.axisLineColor = colorTextPrimary
        chart.axisLeft.axisLineWidth = 1f

        chart.setHighlightPerTapEnabled(true)
        chart.setHighlightPerDragEnabled(true)

        chart.marker =
            StackedMarkerView(
                chart
            )

        chart.setNoDataText(getString(R.string.brvah_load_end))
        chart.setNoDataTextColor(ThemeManager.resolveColorAttr(mContext, android.R.attr.textColorHint))
        // Lines are drawn after bars, so they stay on top of them.
        chart.drawOrder = arrayOf(
            CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE
        )
    }

    /**
     * A change to any of these tables forces updateYear(true), which reloads both chart and list
     * for the shown year. The observer follows this fragment's lifecycle.
     */
    private fun observeRecordChanges() {
        AccountBookRepository
            .getInstance()
            .observeTables("RECORD", "PAY_ACCOUNT", "BALANCE_CHANGE_NOTE", "CATEGORY")
            .observe(this, Observer { updateYear(true) })
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_history_by_month
    }

    /**
     * The view lookups are nullable, so the call does nothing when the fragment has no view.
     */
    override fun scrollToTop() {
        val appBar: AppBarLayout? = view?.findViewById(R.id.app_bar)
        appBar?.setExpanded(true, true)
        val rv: RecyclerView? = view?.findViewById(R.id.rv)
        rv?.scrollToPosition(0)
    }

    override fun goToToday() {
        calendar.timeInMillis = System.currentTimeMillis()
        // Before firstDay today belongs to the previous accounting month, in early January to last year.
        if (calendar[Calendar.DAY_OF_MONTH] < AppPrefs.getFirstDay()) calendar.add(Calendar.MONTH, -1)
        // Forced, so data reloads even when today's year is already shown.
        updateYear(true)
    }

    /**
     * Opens the statement for the same range the list shows.
     */
    override fun showStatement() {
        StatementActivity.startWithDates(mContext, dateFrom, dateTo)
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.iv_previous -> {
                calendar.add(Calendar.YEAR, -1)
                // A one-year step always changes the year, so the reload runs even without
                // forcing.
                updateYear(false)
            }
            R.id.iv_next -> {
                calendar.add(Calendar.YEAR, 1)
                updateYear(false)
            }
            R.id.ll_month -> {
                DatePickerDialog(mContext).apply {
                    // Starts on the year's first day, which a month picked without a day keeps.
                    setDate(dateFrom)
                    setShowDay(false)
                    setOnDateSelectedListener { date ->
                        calendar.time = date
                        // Applies the same first-day shift to the picked date as goToToday applies
                        // to today.
                        if (calendar[Calendar.DAY_OF_MONTH] < AppPrefs.getFirstDay()) {
                            calendar.add(Calendar.MONTH, -1)
                        }
                        updateYear(false)
                    }
                    show()
                }
            }
            else -> {}
        }
    }

    override fun initView() {
        super.initView()

        observeRecordChanges()

        val ctl = requireView().findViewById<CollapsingToolbarLayout>(R.id.ctl)
        // Posted so it runs after layout, when the month bar has been measured. The collapsed
        // toolbar keeps the month bar's height, and the chart's top margin moves it below the bar.
        ctl.post {
            val ctl = requireView().findViewById<CollapsingToolbarLayout>(R.id.ctl)
            val llMonth: LinearLayout = requireView().findViewById(R.id.ll_month)
            ctl.minimumHeight = llMonth.measuredHeight

            val chart = requireView().findViewById<CombinedChart>(R.id.chart)
            val chartParams = chart.layoutParams as ViewGroup.MarginLayoutParams
            chartParams.topMargin = llMonth.height
        }

        val rv = requireView().findViewById<RecyclerView>(R.id.rv)
        rv.layoutManager = LinearLayoutManager(mContext)
        rv.adapter = adapter
        // Reaching the end of the list asks for the next page.
        adapter.setOnLoadMoreListener(com.chad.library.adapter.base.BaseQuickAdapter.RequestLoadMoreListener { loadRecords(true) }, requireView().findViewById(R.id.rv))

        setupChart()

        // First load, forced; it runs after the adapter and chart are set up because loadRecords
        // immediately changes the adapter's empty view and replies render into both.
        updateYear(true)
        val ivPrevious = requireView().findViewById<ImageView>(R.id.iv_previous)
        ivPrevious.setOnClickListener(this)
        val ivNext = requireView().findViewById<ImageView>(R.id.iv_next)
        ivNext.setOnClickListener(this)
        val llMonth = requireView().findViewById<LinearLayout>(R.id.ll_month)
        llMonth.setOnClickListener(this)
    }
}
