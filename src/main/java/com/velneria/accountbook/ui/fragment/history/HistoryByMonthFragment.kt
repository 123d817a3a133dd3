/*
 * Shows one settlement period of records: a combined chart of daily expense and income bars with
 * cumulative lines, and a paged list below it. A shared Calendar holds a date inside the chosen
 * period. The previous and next buttons, the date picker, goToToday and table-change notifications
 * move that date, and then updateMonthRange turns it into start and end dates bounded by the
 * settlement day from AppPrefs. Those dates feed loadChartData, which draws through updateChart,
 * and fetchHistoryPage, which fills the adapter page by page while pageNo tracks progress. Both
 * requests run on the io scheduler, deliver on the main thread and are disposed at ON_DESTROY.
 */
package com.velneria.accountbook.ui.fragment.history

import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager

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
import com.velneria.accountbook.adapter.MonthRecordAdapter
import com.velneria.accountbook.base.BaseFragment
import com.velneria.accountbook.callback.RefreshableFragment
import com.velneria.accountbook.data.AccountBookRepository
import com.velneria.accountbook.model.MonthHistoryChartBean
import com.velneria.accountbook.ui.activity.HistoryActivity
import com.velneria.accountbook.ui.activity.StatementActivity
import com.velneria.accountbook.ui.dialog.picker.date.DatePickerDialog
import com.velneria.accountbook.util.AppPrefs
import com.velneria.accountbook.util.ThemeManager
import com.velneria.accountbook.util.ToastUtil
import com.velneria.accountbook.view.marker.StackedMarkerView
import com.velneria.meirisheng.R
import com.uber.autodispose.AutoDispose.autoDisposable
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider.from
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_history_by_month.*

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date


class HistoryByMonthFragment : BaseFragment(), RefreshableFragment, HistoryActivity.HistoryPageActions {
    
    /**
     * Calendar time last applied by updateMonthRange; a matching value makes an unforced call
     * return early.
     */
    private var currentMonthMillis: Long = 0
    /**
     * The settlement day is capped at the month's length, so a setting of 31 still compares
     * against the 30th in a 30-day month.
     */
    private val calendar: Calendar = Calendar.getInstance().apply {
        timeInMillis = System.currentTimeMillis()
        //如果小于结算日,则查询上个月
        if (get(Calendar.DAY_OF_MONTH) < Math.min(getActualMaximum(Calendar.DAY_OF_MONTH), AppPrefs.getFirstDay())) this.add(Calendar.MONTH, -1)
    }

    /**
     * Standalone month name plus year in the default locale, shown in tv_month.
     */
    private val monthFormat = (DateFormat.getInstance() as SimpleDateFormat).apply {
        applyPattern("LLLL yyyy")
    }


    /**
     * Builds the date strings sent to the repository, StatementActivity and the date picker.
     */
    private val queryFormat = (DateFormat.getInstance() as SimpleDateFormat).apply {
        applyPattern("yyyy-MM-dd")
    }

    /**
     * Number of pages already loaded; the next request asks for pageNo + 1.
     */
    private var pageNo = 0
    /**
     * Both stay empty until updateMonthRange first runs.
     */
    private var startDate: String = ""
    private var endDate: String = ""
    /**
     * Lazy because rv exists only once the view is created; rv serves only for layout params, and
     * the view is not attached to it.
     */
    private val emptyLoadingView by lazy { layoutInflater.inflate(R.layout.empty_loading, rv, false) }
    private val emptyNoDataView by lazy { layoutInflater.inflate(R.layout.empty_universal, rv, false) }
    private val adapter = MonthRecordAdapter()
    

    companion object {
        fun newInstance(): HistoryByMonthFragment {
            return HistoryByMonthFragment()
        }
    }

    /**
     * The result is cast to a list of MonthHistoryChartBean before drawing; any error goes to
     * LoadErrorHandler.
     */
    @Synchronized
    private fun loadChartData(start: Long, end: Long) {
        AccountBookRepository.getInstance()
            .getDailyHistoryChart(start, end, true)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .`as`(autoDisposable(from(this, Lifecycle.Event.ON_DESTROY)))
            .subscribe({
                @Suppress("UNCHECKED_CAST")
                updateChart(it as List<MonthHistoryChartBean>)
            }, LoadErrorHandler)
    }

    /**
     * A null or empty list hides the chart instead of drawing it.
     */
    private fun updateChart(data: List<MonthHistoryChartBean>?) {
        if (data == null) {
            chart.visibility=View.GONE
            return
        }
        if (data.isEmpty()){
            chart.visibility=View.GONE
            return
        }

        chart.visibility=View.VISIBLE

        val yValsByDay = arrayListOf<BarEntry>()
        val yValsByMonthOut = arrayListOf<Entry>()
        val yValsByMonthIn = arrayListOf<Entry>()

        var moneyOutByMonth = 0F
        var moneyInByMonth = 0F

        val xAxisStrings = arrayListOf<String>()

        // Each bean becomes one x index. The bar stacks the day's expense then income, and the
        // lines carry running totals, e.g. expenses 10 then 5 give line points 10 and 15.
        data.forEachIndexed { i, bean ->
            val x = i.toFloat()
            yValsByDay.add(BarEntry(x, floatArrayOf(bean.moneyOut, bean.moneyIn)))

            moneyOutByMonth += bean.moneyOut
            moneyInByMonth += bean.moneyIn
            yValsByMonthOut.add(Entry(x, moneyOutByMonth))
            yValsByMonthIn.add(Entry(x, moneyInByMonth))
            
            // Drops the first five characters; for a yyyy-MM-dd string that leaves MM-dd as the
            // axis label.
            val day = bean.date.substring(5)
            xAxisStrings.add(day)
        }

        val colorOut = ThemeManager.resolveColorAttr(mContext, R.attr.outTextColor)
        val colorIn = ThemeManager.resolveColorAttr(mContext, R.attr.inTextColor)

        val barSet = BarDataSet(yValsByDay, "")
        barSet.setStackLabels(arrayOf(getString(R.string.expenditure_that_day), getString(R.string.income_that_day)))
        barSet.setDrawValues(false)
        // Colour order follows the stack order built above: expense first, income second.
        barSet.colors = listOf(colorOut, colorIn)
        barSet.axisDependency = YAxis.AxisDependency.LEFT


        val lineSetOutByMonth = LineDataSet(yValsByMonthOut, getString(R.string.cumulative_expenditure))
        val lineSetInByMonth = LineDataSet(yValsByMonthIn, getString(R.string.cumulative_income))
        

        
        lineSetOutByMonth.also {
            it.color = colorOut
            it.lineWidth = 2.0f
            it.setCircleColor(colorOut)
            it.circleRadius = 1.5f
            it.setDrawCircleHole(true)
            it.circleHoleRadius = 1.1f
            it.setDrawFilled(false)
            it.mode = LineDataSet.Mode.HORIZONTAL_BEZIER
            it.setDrawValues(false)
            it.setDrawHighlightIndicators(false)
        }
        
         lineSetInByMonth.also {
            it.color = colorIn
            it.lineWidth = 2.0f
            it.setCircleColor(colorIn)
            it.circleRadius = 1.5f
            it.setDrawCircleHole(false)
            it.setDrawFilled(false)
            it.mode = LineDataSet.Mode.HORIZONTAL_BEZIER
            it.setDrawHighlightIndicators(false)
             it.setDrawValues(false)
        }
        

        // Labels are looked up by x index, which is why entries use the loop index as x.
        chart.xAxis.valueFormatter = IndexAxisValueFormatter(xAxisStrings)

        val combinedData = CombinedData()

        combinedData.setData(LineData(lineSetOutByMonth, lineSetInByMonth).also {
            it.isHighlightEnabled=true
        })
        combinedData.setData(BarData(barSet).also {
            it.isHighlightEnabled=true
        })

        chart.data = combinedData

        // In CombinedData the line data comes first (dataIndex 0), and its dataset 0 is the
        // expense line and 1 the income line. The marker therefore opens on the last day of
        // whichever cumulative line is higher, e.g. out 300 and in 200 picks 0; a tie picks
        // income.
        val highlight = Highlight((xAxisStrings.size - 1).toFloat(), Float.NaN, if (moneyInByMonth < moneyOutByMonth) 0 else 1)
        highlight.dataIndex = 0
        chart.highlightValue(highlight)

        chart.animateX(500)
        chart.fitScreen()
    }


    @Synchronized
    private fun fetchHistoryPage(loadMore: Boolean) {
        // A fresh load clears the list, shows the loading view and restarts paging from page 1.
        if (!loadMore) {
            adapter.setNewData(null)
            adapter.emptyView = emptyLoadingView
            pageNo = 0
        }
        // Page size is 5 records. pageNo grows only on success, so a failed load-more retries the
        // same page.
        AccountBookRepository.getInstance()
            .getRecordDetailFlowable(pageNo + 1, 5, startDate, endDate)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .`as`(autoDisposable(from(this@HistoryByMonthFragment, Lifecycle.Event.ON_DESTROY)))
            .subscribe(Consumer<List<Any?>> { list ->
                pageNo++
                adapter.emptyView = emptyNoDataView
                // The no-data view is set only after a response, so an empty first page shows it
                // instead of the loading view.
                if (!loadMore) adapter.setNewData(list)
                else adapter.addData(list)
                // An empty page ends paging; any other page leaves load-more enabled.
                if (list.isEmpty()) adapter.loadMoreEnd()
                else adapter.loadMoreComplete()
            }, Consumer<Throwable> { t ->
                t.printStackTrace()
                ToastUtil.showToastRes(R.string.error_on_load_more)
                adapter.loadMoreFail()
            })
    }
    
    @Synchronized
    private fun updateMonthRange(force: Boolean = false) {
        val thisMonthMillis = calendar.timeInMillis

        // Navigation always changes the calendar time. Forced calls come from setup, goToToday and
        // data changes, which must reload even for the same period.
        if (currentMonthMillis == thisMonthMillis && !force) return
        currentMonthMillis = thisMonthMillis
        tv_month.text = monthFormat.format(thisMonthMillis)

        //本月结算日
        val firstDay = AppPrefs.getFirstDay()
        
        // The period starts on the settlement day of the calendar's month and ends the day before
        // the next month's settlement day. With day 31 and February 2021: start Feb 28; adding a
        // month gives Mar 28, reset to Mar 31; minus one day ends on Mar 30.
        val startCal = Calendar.getInstance().apply { time = Date(currentMonthMillis) }
        startCal.set(Calendar.DAY_OF_MONTH, Math.min(startCal.getActualMaximum(Calendar.DAY_OF_MONTH), firstDay))
        
        val startDateMillis = startCal.timeInMillis    //本月结算日的毫秒值
        
        //下个月结算日
        startCal.add(Calendar.MONTH, 1)
        startCal.set(Calendar.DAY_OF_MONTH, Math.min(startCal.getActualMaximum(Calendar.DAY_OF_MONTH), firstDay))
        
        startCal.add(Calendar.DAY_OF_YEAR, -1)
        val endDateMillis = startCal.timeInMillis //下个月结算日的毫秒值-1天
        
        // These must be set before fetchHistoryPage, which reads them for its query.
        startDate = queryFormat.format(startDateMillis)
        endDate = queryFormat.format(endDateMillis)
        tv_range.text = getString(R.string._to_, startDate, endDate)
        
        // The chart gets the millisecond bounds, while the list uses the formatted strings.
        loadChartData(startDateMillis, endDateMillis)
        fetchHistoryPage(false)
        app_bar.setExpanded(true, true)
    }

    private fun setupChart() {
        // keep the parent from intercepting touches on the chart
        chart.setOnTouchListener(View.OnTouchListener { v, _ ->
            v.parent.requestDisallowInterceptTouchEvent(true)
            false
        })

        chart.setDrawGridBackground(false)
        chart.setDrawBorders(false)
        chart.xAxis.position = XAxis.XAxisPosition.BOTTOM
        chart.axisRight.also {
            it.isEnabled = false
            it.disableAxisLineDashedLine()
            it.disableGridDashedLine()
            it.axisMinimum=0f
        }
        chart.description.isEnabled = false
        chart.legend.isEnabled=false
        chart.xAxis.granularity=1F
        val textColor = ContextCompat.getColor(mContext, R.color.text_primary)
        chart.xAxis.also {
            it.textColor = textColor
            it.axisLineWidth = 1F
            it.axisLineColor = textColor
            it.setDrawGridLines(false)
            it.disableGridDashedLine()
            it.disableAxisLineDashedLine()
        }

        chart.axisLeft.also {
            it.zeroLineWidth = 1F
            it.zeroLineColor = textColor
            it.setDrawZeroLine(false)
            it.setDrawGridLines(false)
            it.disableGridDashedLine()
            it.disableAxisLineDashedLine()
            it.axisMinimum = 0F
            it.textColor = textColor
            it.axisLineColor = textColor
            it.axisLineWidth = 1F
        }
        chart.isHighlightPerTapEnabled = true
        chart.setHighlightPerDragEnabled(true)
        
        // The marker shows details of the highlighted value, including the one updateChart
        // selects.
        chart.marker = StackedMarkerView<CombinedData>(chart)
        
        chart.setNoDataText(getString(R.string.brvah_load_end))
        chart.setNoDataTextColor(ThemeManager.resolveColorAttr(mContext, android.R.attr.textColorHint))
        // Bars are drawn first so the cumulative lines stay visible on top.
        chart.drawOrder = arrayOf(CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE)
    }

    private fun observeRecordChanges() {
        // Observed with this fragment as lifecycle owner; any change in these tables forces a
        // reload of the current period's chart and first page.
        AccountBookRepository.getInstance().observeTables("RECORD", "PAY_ACCOUNT", "BALANCE_CHANGE_NOTE", "CATEGORY").observe(this, Observer {
            updateMonthRange(true)
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun scrollToTop() {
        // Safe calls skip the work when the view is not created or has been destroyed.
        app_bar?.setExpanded(true, true)
        rv?.scrollToPosition(0)
    }

    override fun goToToday() {
        calendar.timeInMillis = System.currentTimeMillis()
        // Before the settlement day today belongs to the period that began last month.
        if (calendar.get(Calendar.DAY_OF_MONTH) < Math.min(calendar.getActualMaximum(Calendar.DAY_OF_MONTH), AppPrefs.getFirstDay())) calendar.add(Calendar.MONTH, -1)
        // Forced so the data reloads even when today is already inside the shown period.
        updateMonthRange(true)
    }

    override fun showStatement() {
        // Opens the statement for the same start and end strings the list uses.
        StatementActivity.startWithDates(mContext, startDate, endDate)
    }


    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.iv_previous -> {
                // Shifting by whole months keeps the calendar's day, so the new date stays in the
                // matching period; no force is needed because the time changed.
                calendar.add(Calendar.MONTH, -1)
                updateMonthRange()
            }
            R.id.iv_next -> {
                calendar.add(Calendar.MONTH, 1)
                updateMonthRange()
            }
            R.id.ll_month -> {
                DatePickerDialog(mContext).apply {
                    // Starts on the period's first day, which a month picked without a day keeps.
                    setDate(startDate)
                    isShowDay = false
                    setOnDateSelectedListener {
                        calendar.time = it
                        // With settlement day 25 and the dialog set from a start like 2021-03-25,
                        // choosing May gives May 25, which is not before 25, so May stays the
                        // period.
                        if (calendar.get(Calendar.DAY_OF_MONTH) < Math.min(calendar.getActualMaximum(Calendar.DAY_OF_MONTH), AppPrefs.getFirstDay())) calendar.add(Calendar.MONTH, -1)
                        updateMonthRange()
                    }
                    show()
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_history_by_month
    }

    override fun initView() {
        super.initView()
        observeRecordChanges()
        //make contentMinimumHeight = ll_month height
        ctl.post {
            ctl.minimumHeight = ll_month.measuredHeight
            (chart.layoutParams as ViewGroup.MarginLayoutParams).topMargin= ll_month.height
        }
        rv.layoutManager = LinearLayoutManager(mContext)
        rv.adapter = adapter
        // Each scroll-triggered load appends the next page to the current period.
        adapter.setOnLoadMoreListener({
                                          fetchHistoryPage(true)
                                      }, rv)
        // The chart is configured before the first updateMonthRange starts loading data into it.
        setupChart()
        updateMonthRange(true)

        iv_previous.setOnClickListener(this)
        iv_next.setOnClickListener(this)
        ll_month.setOnClickListener(this)
    }
}
