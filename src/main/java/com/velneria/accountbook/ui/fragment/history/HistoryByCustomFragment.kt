/*
 * Shows account history for a date range the user picks: a combined chart of daily expenditure and
 * income with running totals, and a paged record list beneath it. The two date TextViews hold the
 * range; reloadDateRange copies them into dateFrom/dateTo, reloads the chart and resets the list
 * to its first page. Table changes in the repository, closing the date picker and goToToday all go
 * through reloadDateRange. Both loads query on the io scheduler, deliver on the main thread and
 * are auto-disposed at the view's ON_DESTROY. The list keeps its page position in pageIndex, which
 * is shared by the first-page load and every load-more call.
 */
package com.velneria.accountbook.ui.fragment.history

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.components.AxisBase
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
import com.velneria.accountbook.data.AccountBookRepository
import com.velneria.accountbook.callback.RefreshableFragment
import com.velneria.accountbook.model.MonthHistoryChartBean
import com.velneria.accountbook.ui.activity.HistoryActivity
import com.velneria.accountbook.ui.activity.StatementActivity
import com.velneria.accountbook.ui.dialog.picker.date.DatePickerDialog
import com.velneria.accountbook.util.DateUtil
import com.velneria.accountbook.util.ThemeManager
import com.velneria.accountbook.util.ToastUtil
import com.velneria.accountbook.view.marker.CustomLabelMarkerView
import com.velneria.meirisheng.R
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * 按自定义日期范围查看历史
 */
class HistoryByCustomFragment : BaseFragment(), RefreshableFragment, HistoryActivity.HistoryPageActions {

    companion object {
        fun newInstance(): HistoryByCustomFragment {
            return HistoryByCustomFragment()
        }
    }

    /**
     * All date strings in the two TextViews use this pattern, and reloadDateRange parses them back
     * with it, so text in any other shape makes sdf.parse throw.
     */
    private val sdf by lazy { SimpleDateFormat("yyyy-MM-dd") }
    /**
     * Lazy because it needs the inflated chart; it is first built in setupChart and its labels are
     * replaced on every renderChart.
     */
    private val markerView by lazy {
        val chart = requireView().findViewById<CombinedChart>(R.id.chart)
        CustomLabelMarkerView<CombinedData>(chart)
    }
    /**
     * Inflated with rv as parent only to get layout params (attachToRoot is false); the adapter
     * shows it while a first page is loading.
     */
    private val emptyLoadingView by lazy {
        layoutInflater.inflate(R.layout.empty_loading, requireView().findViewById<RecyclerView>(R.id.rv), false)
    }
    /**
     * Shown as the adapter's empty view after any first-page result or failure.
     */
    private val emptyNoDataView by lazy {
        layoutInflater.inflate(R.layout.empty_universal, requireView().findViewById<RecyclerView>(R.id.rv), false)
    }

    private val adapter = MonthRecordAdapter()

    override fun getLayoutId(): Int {
        return R.layout.fragment_history_by_custon
    }

    /**
     * One-time chart styling; both the left axis and the disabled right axis start at 0, so bars
     * and cumulative lines share one scale from zero.
     */
    private fun setupChart() {
        val chart = requireView().findViewById<CombinedChart>(R.id.chart)
        // 防止父布局拦截图表的触摸事件
        chart.setOnTouchListener { touchedView, _ ->
            touchedView.parent?.requestDisallowInterceptTouchEvent(true)
            // Returning false leaves the event to the chart itself, so taps and drags still
            // highlight values.
            false
        }

        chart.setDrawGridBackground(false)
        chart.setDrawBorders(false)
        val xAxis = chart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        val rightAxis = chart.axisRight
        rightAxis.isEnabled = false
        rightAxis.disableAxisLineDashedLine()
        rightAxis.disableGridDashedLine()
        rightAxis.axisMinimum = 0f
        chart.description.isEnabled = false
        chart.legend.isEnabled = false

        xAxis.granularity = 1f
        val chartColor = ContextCompat.getColor(mContext, R.color.text_primary)
        xAxis.textColor = chartColor
        xAxis.axisLineWidth = 1f
        xAxis.axisLineColor = chartColor
        xAxis.setDrawGridLines(false)
        xAxis.disableGridDashedLine()
        xAxis.disableAxisLineDashedLine()

        val leftAxis = chart.axisLeft
        leftAxis.zeroLineWidth = 1f
        leftAxis.zeroLineColor = chartColor
        leftAxis.setDrawZeroLine(false)
        leftAxis.setDrawGridLines(false)
        leftAxis.disableGridDashedLine()
        leftAxis.disableAxisLineDashedLine()
        leftAxis.axisMinimum = 0f
        leftAxis.textColor = chartColor

        leftAxis.axisLineColor = chartColor
        leftAxis.axisLineWidth = 1f

        chart.isHighlightPerTapEnabled = true
        chart.isHighlightPerDragEnabled = true

        chart.marker = markerView
        // Shown only while the chart holds no data, for example before the first successful load.
        chart.setNoDataText(getString(R.string.brvah_load_end))
        chart.setNoDataTextColor(ThemeManager.resolveColorAttr(mContext, android.R.attr.textColorHint))
        // Bars are drawn first so the cumulative lines stay visible on top of them.
        chart.setDrawOrder(arrayOf(CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE))
    }

    /**
     * observeDataChanges runs first, and the date TextViews are filled before reloadDateRange
     * runs, because it reads the range from them.
     */
    override fun initView() {
        super.initView()
        observeDataChanges()
        // rv
        requireView().findViewById<CollapsingToolbarLayout>(R.id.ctl).post {
            // Runs after layout so measured sizes exist: the collapsing toolbar can collapse no
            // further than the date-range bar, and the chart frame starts just below that bar.
            requireView().findViewById<CollapsingToolbarLayout>(R.id.ctl).minimumHeight = requireView().findViewById<LinearLayout>(R.id.ll_date_range).measuredHeight
            (requireView().findViewById<FrameLayout>(R.id.fl_chart).layoutParams as ViewGroup.MarginLayoutParams).topMargin = requireView().findViewById<LinearLayout>(R.id.ll_date_range).height
        }
        requireView().findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(mContext)
        requireView().findViewById<RecyclerView>(R.id.rv).adapter = adapter
        // Load-more appends the next page without clearing the list or resetting pageIndex.
        adapter.setOnLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener { loadPage(true) }, requireView().findViewById<RecyclerView>(R.id.rv))

        // 折线图
        setupChart()
        // 日期控件
        val calendar = Calendar.getInstance()
        // Default range: tv_date_to is today and tv_date_from is seven days earlier, so eight
        // calendar days are covered, counting both ends.
        calendar.setTimeInMillis(System.currentTimeMillis())
        requireView().findViewById<TextView>(R.id.tv_date_to).text = sdf.format(calendar.timeInMillis)
        calendar.add(Calendar.DAY_OF_YEAR, -7)
        requireView().findViewById<TextView>(R.id.tv_date_from).text = sdf.format(calendar.timeInMillis)
        reloadDateRange()
        requireView().findViewById<TextView>(R.id.tv_date_from).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_date_to).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_date_range).setOnClickListener(this)
    }

    /**
     * 监听数据变动
     */
    private fun observeDataChanges() {
        // A change in any of these tables reloads the whole current range, both chart and list,
        // from the first page.
        AccountBookRepository.getInstance().observeTables("RECORD", "PAY_ACCOUNT", "BALANCE_CHANGE_NOTE", "CATEGORY")
                .observe(this, Observer<Set<String>> {
                    reloadDateRange()
                })
    }

    /**
     * Locks on the fragment instance; the callers shown here all run on the main thread.
     */
    @Synchronized
    private fun reloadDateRange() {
        dateFrom = requireView().findViewById<TextView>(R.id.tv_date_from).text.toString()
        dateTo = requireView().findViewById<TextView>(R.id.tv_date_to).text.toString()
        // 86399999 ms is one day minus 1 ms, so the end is the last millisecond of dateTo; with
        // dateFrom equal to dateTo the query still spans that whole day.
        loadHistory(sdf.parse(dateFrom).time, sdf.parse(dateTo).time + 86399999)
        // Resets the list to page one for the new range at the same time as the chart reloads.
        loadPage(false)
        requireView().findViewById<AppBarLayout>(R.id.app_bar).setExpanded(true, true)
    }

    @Synchronized
    private fun loadHistory(dateFromTimestamp: Long, dateToTimestamp: Long) {
        // The loading overlay is hidden again in both the success and the error callback.
        requireView().findViewById<FrameLayout>(R.id.view_loading).visibility = View.VISIBLE
        // Tied to the view lifecycle so the callbacks, which call requireView, are disposed at the
        // view's ON_DESTROY.
        AccountBookRepository.getInstance()
                .getDailyHistoryChart(dateFromTimestamp, dateToTimestamp, true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)))
                .subscribe(Consumer<List<MonthHistoryChartBean>> { data ->
                    renderChart(data)
                    requireView().findViewById<FrameLayout>(R.id.view_loading).visibility = View.GONE
                }, Consumer<Throwable> { throwable ->
                    renderChart(null)
                    requireView().findViewById<FrameLayout>(R.id.view_loading).visibility = View.GONE
                    throwable.printStackTrace()
                    ToastUtil.showToastRes(R.string.error_on_load_more)
                })
    }

    /**
     * dateFrom and dateTo hold the range last applied by reloadDateRange; loadPage and
     * showStatement read these, not the TextViews.
     */
    private var dateFrom = ""
    private var dateTo = ""
    /**
     * Number of pages loaded for the current range; it grows only when a page load succeeds.
     */
    private var pageIndex = 0
    /**
     * The chosen date is written to the TextView at once, but data reloads only when the dialog is
     * dismissed. The title comes from the view's hint, or a generic prompt if there is none.
     */
    private fun showDatePicker(textView: TextView?) {
        val dialog = DatePickerDialog(mContext)
        dialog.setTitle(textView?.hint?.toString() ?: getString(R.string.choose_date))
        dialog.setDate(textView?.text.toString())
        dialog.setOnDateSelected { date ->
            textView?.text = date
        }
        dialog.setOnDismiss {
            reloadDateRange()
        }
        dialog.show()
    }

    /**
     * ll_date_range is also registered with this listener, but only the two date views have a
     * branch here; its clicks reach only super.onClick.
     */
    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.tv_date_from -> {
                showDatePicker(requireView().findViewById<TextView>(R.id.tv_date_from))
            }
            R.id.tv_date_to -> {
                showDatePicker(requireView().findViewById<TextView>(R.id.tv_date_to))
            }
        }
    }

    /**
     * Null (after an error) and an empty list both hide the chart. Otherwise, for days with
     * moneyOut 10, 5 and moneyIn 0, 20, the bars are [10, 0] and [5, 20], the expenditure line is
     * 10, 15 and the income line is 0, 20.
     */
    private fun renderChart(data: List<MonthHistoryChartBean>?) {
        if (data == null) {
            requireView().findViewById<FrameLayout>(R.id.fl_chart).visibility = View.GONE
            return
        }
        if (data.isEmpty()) {
            requireView().findViewById<FrameLayout>(R.id.fl_chart).visibility = View.GONE
        } else {
            requireView().findViewById<AppBarLayout>(R.id.app_bar).setExpanded(true, true)
            requireView().findViewById<FrameLayout>(R.id.fl_chart).visibility = View.VISIBLE
            var incomeTotal = 0f
            var expenditureTotal = 0f
            val barEntries = arrayListOf<BarEntry>()
            val entriesExp = arrayListOf<Entry>()
            val entriesInc = arrayListOf<Entry>()
            val dates = arrayListOf<String>()
            data.forEachIndexed { index, dailyItem ->
                val x = index.toFloat()
                val expenditure = dailyItem.moneyOut
                val income = dailyItem.moneyIn
                // Each bar is stacked as [expenditure, income]; the order must match stackLabels
                // and colors in barDataSet and the stack index picked for the highlight.
                barEntries.add(BarEntry(x, floatArrayOf(expenditure, income)))
                // These running sums feed the cumulative lines and then pick the stack to
                // highlight.
                expenditureTotal+=expenditure
                incomeTotal+=income
                entriesExp.add(Entry(x, expenditureTotal))
                entriesInc.add(Entry(x, incomeTotal))
                dates.add(dailyItem.date)
            }

            val outTextColor = ThemeManager.resolveColorAttr(mContext, R.attr.outTextColor)
            val inTextColor = ThemeManager.resolveColorAttr(mContext, R.attr.inTextColor)
            val barDataSet = BarDataSet(barEntries, "")
            with(barDataSet) {
                stackLabels = arrayOf(
                        getString(R.string.expenditure_that_day),
                        getString(R.string.income_that_day)
                )
                setDrawValues(false)
                // Colors follow the stack order: expenditure first, income second.
                colors = arrayListOf(outTextColor, inTextColor)
                axisDependency = YAxis.AxisDependency.LEFT
            }

            val lineDataExp = LineDataSet(entriesExp, getString(R.string.cumulative_expenditure))
            val lineDataInc = LineDataSet(entriesInc, getString(R.string.cumulative_income))
            with(lineDataExp) {
                color = outTextColor
                lineWidth = 1f
                setCircleColor(outTextColor)
                circleRadius = 1.5f
                setDrawCircleHole(false)
                circleHoleRadius = 1.1f
                setDrawFilled(false)
                mode = LineDataSet.Mode.HORIZONTAL_BEZIER
                setDrawValues(false)
                setDrawHighlightIndicators(false)
            }

            with(lineDataInc) {
                color = inTextColor
                lineWidth = 1f
                setCircleColor(inTextColor)
                circleRadius = 1.5f
                setDrawCircleHole(false)
                setDrawFilled(false)
                mode = LineDataSet.Mode.HORIZONTAL_BEZIER
                setDrawHighlightIndicators(false)
                setDrawValues(false)
            }

            val xAxis = requireView().findViewById<CombinedChart>(R.id.chart).xAxis
            // IndexAxisValueFormatter is given dates, and getFormattedValue is overridden to look
            // up the label itself.
            xAxis.valueFormatter = object : IndexAxisValueFormatter(dates) {
                override fun getFormattedValue(value: Float, axis: AxisBase?): String {
                    // The x value is a day index into dates; out-of-range or fractional
                    // positions between days show no label, rather than throwing.
                    return dates.getOrNull(value.toInt()) ?: ""
                }
            }
            //折线图
            val lineData = LineData(lineDataExp, lineDataInc).apply {
                isHighlightEnabled = true
            }
            //柱状图
            val barData = BarData(barDataSet).apply {
                isHighlightEnabled = true
            }

            // Both bar and line data are shown on the one CombinedChart, both on the left axis.
            val combinedData = CombinedData().apply {
                setData(lineData)
                setData(barData)
            }
            requireView().findViewById<CombinedChart>(R.id.chart).data = combinedData

            // The marker gets the same date list so a highlighted index can show its day.
            markerView.setLabels(dates)

            // Highlights the last day; the stack index is 0 (expenditure) when total income is
            // below total expenditure, otherwise 1. In the example above income 20 is not below
            // expenditure 15, so the income stack is chosen.
            val highlight = Highlight(dates.size.toFloat() - 1,
                    Float.NaN,
                    if (incomeTotal < expenditureTotal) 0 else 1)
            highlight.dataIndex = 0
            requireView().findViewById<CombinedChart>(R.id.chart).highlightValue(highlight)
            requireView().findViewById<CombinedChart>(R.id.chart).animateX(500)
            // fitScreen resets any zoom left over from the previous range.
            requireView().findViewById<CombinedChart>(R.id.chart).fitScreen()

        }
    }

    /**
     * With isAppend false the list is cleared, the loading view shown and pageIndex reset, so the
     * request passes pageIndex + 1, which is page 1; appends ask for the page after the last one
     * that loaded.
     */
    @Synchronized
    private fun loadPage(isAppend: Boolean) {
        if (!isAppend) {
            adapter.setNewData(null as List<Any>?)
            adapter.setEmptyView(emptyLoadingView)
            pageIndex = 0
        }
        AccountBookRepository.getInstance()
                .getRecordDetailFlowable(pageIndex + 1, 5, dateFrom, dateTo)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)))
                .subscribe(Consumer<List<Any>> { dailyItemList ->
                    pageIndex++
                    adapter.setEmptyView(emptyNoDataView)
                    if (!isAppend) {
                        adapter.setNewData(dailyItemList)
                        // A non-empty first page shows the chart frame again, even if the chart
                        // load hid it.
                        if (dailyItemList?.isNotEmpty() == true) {
                            requireView().findViewById<AppBarLayout>(R.id.app_bar).setExpanded(true, true)
                            requireView().findViewById<FrameLayout>(R.id.fl_chart).visibility = View.VISIBLE
                        }
                    } else {
                        adapter.addData(dailyItemList as Collection<Any>)
                    }
                    // An empty page means no more records, so load-more stops; any other page
                    // allows one more request.
                    if (dailyItemList.isEmpty()) {
                        adapter.loadMoreEnd()
                    } else {
                        adapter.loadMoreComplete()
                    }
                }, Consumer<Throwable> { throwable ->
                    throwable.printStackTrace()
                    ToastUtil.showToastRes(R.string.error_on_load_more)
                    adapter.loadMoreFail()
                    // A failed first page leaves the cleared list on "no data", not on loading.
                    adapter.setEmptyView(emptyNoDataView)
                })
    }

    /**
     * Uses view? so the call does nothing once the view is gone.
     */
    override fun scrollToTop() {
        view?.findViewById<AppBarLayout>(R.id.app_bar)?.setExpanded(true, true)
        view?.findViewById<RecyclerView>(R.id.rv)?.scrollToPosition(0)
    }

    /**
     * Sets both ends to today, giving a one-day range, then reloads.
     */
    override fun goToToday() {
        val todayDate = DateUtil.getToday()
        requireView().findViewById<TextView>(R.id.tv_date_from).text = todayDate
        requireView().findViewById<TextView>(R.id.tv_date_to).text = todayDate
        reloadDateRange()
    }

    override fun showStatement() {
        // Uses the range last applied, so a date chosen in an open picker is not included until
        // the picker closes.
        StatementActivity.startWithDates(mContext, dateFrom, dateTo)
    }
}
