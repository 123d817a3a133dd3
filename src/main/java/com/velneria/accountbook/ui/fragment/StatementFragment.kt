/*
 * Shows expense and income statements for a date range as two lists, each headed by a swipeable
 * pie chart and bar chart, plus a text overview of totals and averages. Date, grouping and budget
 * tabs set the fields startDate, endDate, groupByCategory and budgetType. loadStatements then
 * swaps fresh repository LiveData into three holder LiveData fields. observeLiveData subscribes to
 * whatever each holder carries and pushes results to the adapters, charts and overview texts. A
 * scroll listener and two tab bars keep scroll position and selected tab in step, and a two-step
 * guided tour is shown until dismissHighlights clears its preference flag.
 */
package com.velneria.accountbook.ui.fragment

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.view.animation.TranslateAnimation
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.google.android.material.tabs.TabLayout
import com.lihb.customviewpager.adapter.ViewPagerAdapter
import com.lihb.customviewpager.indicator.CirclePageIndicator
import com.velneria.accountbook.MainActivity
import com.velneria.accountbook.adapter.StatementListAdapter
import com.velneria.accountbook.base.BaseFragment
import com.velneria.accountbook.data.AccountBookRepository
import com.velneria.accountbook.event.EventBus
import com.velneria.accountbook.event.FirstDayChangedEvent
import com.velneria.accountbook.event.MenuRefreshEvent
import com.velneria.accountbook.model.BudgetType
import com.velneria.accountbook.model.StatementListItem
import com.velneria.accountbook.model.StatisticsOverview
import com.velneria.accountbook.ui.activity.detail.StatementDetailActivity
import com.velneria.accountbook.ui.dialog.picker.date.DatePickerDialog
import com.velneria.accountbook.util.AppPrefs
import com.velneria.accountbook.util.DateUtil
import com.velneria.accountbook.util.DensityUtil
import com.velneria.accountbook.util.MoneyFormatter
import com.velneria.accountbook.util.ThemeManager
import com.velneria.accountbook.util.ToastUtil
import com.velneria.accountbook.view.marker.ChartMarkerView
import com.velneria.meirisheng.R
import guide.tour.Tour
import java.util.Calendar
import kotlinx.android.synthetic.main.fragment_statement.*

/**
 * 账单 Fragment
 */
class StatementFragment : BaseFragment() {

    // Current range bounds as date strings. They are set from arguments, tabs or the date picker,
    // shown in tv_date_from and tv_date_to, and passed to every repository query.
    private var startDate: String? = null
    private var endDate: String? = null
    // Header pagers of the out and in lists. Each pager's page-change listener moves the other
    // one, so the two stay on the same chart kind.
    private var outPager: ViewPager? = null
    private var inPager: ViewPager? = null
    // Created in setupList and null before that; bindChartData and postRefresh both accept null.
    private var outPieChart: PieChart? = null
    private var inPieChart: PieChart? = null
    private var outBarChart: BarChart? = null
    private var inBarChart: BarChart? = null

    // 当前历史预算类型
    private var budgetType = BudgetType.INCLUDED
    // 按钮分组
    private var groupByCategory = true

    // 提示
    private var filterHighlight: Tour? = null
    // Second tour step. It is built right after the filter step is shown and opened by the filter
    // overlay's click.
    private var headerHighlight: Tour? = null

    // LiveData
    private var outListData = MutableLiveData<LiveData<List<StatementListItem>>>()
    // Like outListData, each holder carries the current repository LiveData rather than the list
    // itself, so a new query is swapped in by setting value. The old inner LiveData must have its
    // observers removed first, or it keeps updating the same adapter.
    private var inListData = MutableLiveData<LiveData<List<StatementListItem>>>()
    private var overviewData = MutableLiveData<LiveData<StatisticsOverview>>()

    // Adapter
    private val outAdapter = StatementListAdapter()
    // Adapters are created once and survive reloads. setupList adds the chart header to each, and
    // observeLiveData replaces their rows.
    private val inAdapter = StatementListAdapter()

    // TabLayout 是否响应 tab 选择事件，避免循环
    private var tabSelectedEnabled = true

    // Builds the two-step tour. The filter tip is shown at once over ll_statement_filter; tapping
    // its overlay closes it and opens the header tip over ll_date_range, and tapping that one
    // calls dismissHighlights. A non-null filterHighlight makes later calls return at once, as
    // does a fragment that is no longer added.
    @Synchronized
    private fun showHighlightTips() {
        // 如果提示已经显示过了
        if (filterHighlight != null || !isAdded) return

        // 重置状态
        app_bar.setExpanded(true, false)
        // Expanding the app bar and scrolling to the top puts both highlighted views in their
        // unscrolled positions before the tour is placed on them.
        nsl.scrollTo(0, 0)

        // Both tour steps reuse these three colors.
        val tipBackgroundColor = ContextCompat.getColor(mContext, R.color.text_secondary)
        val tipColor = ThemeManager.resolveColorAttr(mContext, R.attr.colorAccent)
        val tipTextColor = ContextCompat.getColor(mContext, R.color.text_primary_dark)

        val filter = Tour.create(requireActivity()) {
            tip {
                text { getString(R.string.highlight_statement_filter_tip) }
                textColor { tipTextColor }
                backgroundColor { tipColor }
                gravity { 14f }
                shadow { 16 }
                enterAnimation {
                    // The tip slides up 200 px into place with a bounce over 600 ms, and fillAfter
                    // keeps it at the end position.
                    TranslateAnimation(0f, 0f, 200f, 0f).apply {
                        duration = 600L
                        fillAfter = true
                        interpolator = BounceInterpolator()
                    }
                }
            }
            overlay {
                holePadding(0)
                disableClickThroughHole { 4f }
                backgroundColor { tipBackgroundColor }
                onClickListener {
                    View.OnClickListener {
                        // 关闭筛选提示，显示日期范围提示
                        filterHighlight?.dismiss()
                        // headerHighlight is assigned only after this builder returns, but this
                        // click runs later, so by then it is set.
                        headerHighlight?.showOn(ll_date_range)
                    }
                }
            }
        }
        filter.showOn(ll_statement_filter)
        // Stored right after showing; the early return at the top checks this field on later
        // calls.
        filterHighlight = filter

        headerHighlight = Tour.create(requireActivity()) {
            tip {
                text { getString(R.string.highlight_statement_header_tip) }
                textColor { tipTextColor }
                backgroundColor { tipColor }
                gravity { 14f }
                shadow { 16 }
                enterAnimation {
                    TranslateAnimation(0f, 0f, 200f, 0f).apply {
                        duration = 600L
                        fillAfter = true
                        interpolator = BounceInterpolator()
                    }
                }
            }
            overlay {
                holePadding(0)
                disableClickThroughHole { 4f }
                backgroundColor { tipBackgroundColor }
                onClickListener {
                    View.OnClickListener {
                        dismissHighlights()
                    }
                }
            }
        }
    }

    /**
     * 根据日期选择类型更换起始日期，并刷新结果
     */
    private fun updateDateRange(timeTab: Int? = tab_time.selectedTabPosition) {
        // The default argument reads tab_time's current position, so callers without a position
        // recompute the current choice. Positions 1 to 4 are month ranges built from the
        // configured first day with the offsets passed to DateUtil. Positions 5 and 6 are the
        // current and previous calendar year, and 7 runs from the first recorded date to today.
        // Any other position, including 0 and null, leaves startDate and endDate unchanged.
        when (timeTab) {
            1 -> {
                startDate = DateUtil.getMonthStart(AppPrefs.getFirstDay())
                endDate = DateUtil.getMonthEnd(AppPrefs.getFirstDay())
            }
            2 -> {
                startDate = DateUtil.getMonthStart(AppPrefs.getFirstDay(), 1)
                endDate = DateUtil.getMonthEnd(AppPrefs.getFirstDay(), 1)
            }
            // Here and in case 4 only the start gets an offset; the end uses the same getMonthEnd
            // call as case 1, so the range ends where case 1's does.
            3 -> {
                startDate = DateUtil.getMonthStart(AppPrefs.getFirstDay(), 2)
                endDate = DateUtil.getMonthEnd(AppPrefs.getFirstDay())
            }
            4 -> {
                startDate = DateUtil.getMonthStart(AppPrefs.getFirstDay(), 5)
                endDate = DateUtil.getMonthEnd(AppPrefs.getFirstDay())
            }
            5 -> {
                // 本年
                val year = Calendar.getInstance()[Calendar.YEAR]
                // Year strings are built with zero-padded month and day: year Y gives Y-01-01 to
                // Y-12-31.
                startDate = "$year-01-01"
                endDate = "$year-12-31"
            }
            6 -> {
                // 上年
                val year = Calendar.getInstance()[Calendar.YEAR] - 1
                startDate = "$year-01-01"
                endDate = "$year-12-31"
            }
            7 -> {
                // 总计
                startDate = AccountBookRepository.getInstance().getFirstRecordDate()
                endDate = DateUtil.getToday()
            }
        }

        // When both bounds already match the displayed text nothing reloads, so a reselected tab
        // or a first-day event that changes nothing costs no query. The text views are updated
        // only below, so they hold the previous range at this point.
        if (startDate == tv_date_from.text.toString() && endDate == tv_date_to.text.toString()) return

        tv_date_from.text = startDate
        tv_date_to.text = endDate
        // loadStatements reads the fields just set, so they must be assigned first.
        loadStatements()
    }

    // Fills one pie chart and one bar chart from the same list. Item i becomes slice i and the bar
    // at x = i; both carry the item as entry data and use its category color. The pie center shows
    // the total above the given title. Either chart may be null, and then only the other one is
    // updated.
    private fun bindChartData(
        title: String,
        pieChart: PieChart?,
        barChart: BarChart?,
        items: List<StatementListItem>
    ) {
        // The chart's existing PieData is reused with only its data set replaced; a fresh PieData
        // is used when the chart has none yet.
        val pieData = pieChart?.data ?: PieData()
        val pieEntries = ArrayList<PieEntry>()
        val entries = ArrayList<BarEntry>()
        val labels = ArrayList<String>()
        val colors = ArrayList<Int>()
        items.forEachIndexed { i, item ->
            pieEntries.add(PieEntry(item.moneyOfCategory.toFloat(), item.categoryName).apply {
                data = item
            })
            entries.add(BarEntry(i.toFloat(), item.moneyOfCategory.toFloat()).apply {
                data = item
            })
            // Null category names become empty labels, so the index formatter still gets one label
            // per bar.
            labels.add(item.categoryName ?: "")
            colors.add(item.categoryColor)
        }

        val pieDataSet = PieDataSet(pieEntries, getString(R.string.out))
        pieDataSet.sliceSpace = 0.5f
        pieDataSet.setColors(colors)
        pieDataSet.setDrawValues(false)
        pieData.dataSet = pieDataSet
        // 总收入或总支出
        val sum = if (items.isNotEmpty()) items[0].moneyOfAll else 0.0
        // Only the first item's moneyOfAll is read as the total; an empty list gives 0.0.
        val sumString = MoneyFormatter.format(sum)
        // 显示信息
        val centerText = "$sumString\n$title"
        // A sum string S and title T give "S\nT". The two spans run from the first match of T to
        // the end, turning the title line hint-colored and 0.8 times the size.
        val centerSpannable = SpannableString(centerText)
        // 颜色
        centerSpannable.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.text_disable_or_hint)),
            centerSpannable.indexOf(title),
            centerSpannable.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // 字体大小
        centerSpannable.setSpan(
            RelativeSizeSpan(0.8f),
            centerSpannable.indexOf(title),
            centerSpannable.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        pieChart?.centerText = centerSpannable

        pieChart?.data = pieData
        // With entries, the slice at x 0 of data set 0 is highlighted, so the first item's marker
        // shows; with none, any earlier highlight is cleared.
        if (pieEntries.isNotEmpty()) {
            pieChart?.highlightValue(0f, 0)
        } else {
            pieChart?.highlightValue(null)
        }
        pieChart?.invalidate()

        // 设置柱状图
        val barDataSet = BarDataSet(entries, "")
        barDataSet.setDrawValues(false)
        // Bars use the right axis, the one setupChart pins to a zero minimum.
        barDataSet.axisDependency = YAxis.AxisDependency.RIGHT
        barDataSet.colors = colors

        val barData = BarData(barDataSet)
        barChart?.data = barData
        // Labels are looked up by the bar x values 0 to n-1 set above.
        barChart?.xAxis?.valueFormatter = IndexAxisValueFormatter(labels)
        if (pieEntries.isNotEmpty()) {
            barChart?.highlightValue(0f, 0)
        } else {
            barChart?.highlightValue(null)
        }
        barChart?.invalidate()

        // 刷新
        pieChart.postRefresh()
        // Besides the invalidate calls above, postRefresh queues another focus request and redraw
        // on each chart's message queue.
        barChart.postRefresh()
    }

    /**
     * 加载账单数据
     *
     * @param isCategory boolean, 是否用分类分组
     * @param budgetType int, 预算类型
     */
    private fun loadStatements(isCategory: Boolean = groupByCategory, @BudgetType budgetType: Int = this.budgetType) {
        // Detaches this fragment from the old inner LiveData first, otherwise the previous query
        // would keep pushing lists into the same adapters. Setting each holder's value then makes
        // observeLiveData subscribe to the new query.
        inListData.value?.removeObservers(this)
        outListData.value?.removeObservers(this)
        overviewData.value?.removeObservers(this)

        // 设置概览区域
        overviewData.value = AccountBookRepository.getInstance().observeStatisticsOverview(
            startDate, endDate, budgetType, null, isCategory
        )

        // 分类明细信息
        if (isCategory) {
            // The type argument is 1 for the out list and 0 for the in list, the same values
            // setupList uses.
            outListData.value = AccountBookRepository.getInstance().observeCategoryStatements(
                startDate,
                endDate,
                1,
                budgetType
            )
            inListData.value = AccountBookRepository.getInstance().observeCategoryStatements(
                startDate,
                endDate,
                0,
                budgetType
            )
        } else {
            outListData.value = AccountBookRepository.getInstance().observePayAccountStatements(
                startDate,
                endDate,
                1,
                budgetType
            )
            inListData.value = AccountBookRepository.getInstance().observePayAccountStatements(
                startDate,
                endDate,
                0,
                budgetType
            )
        }


        // The queries above are issued even when start is after end; the toast only informs the
        // user. If either string fails to parse, no toast is shown.
        val start = DateUtil.parseDate(startDate)
        val end = DateUtil.parseDate(endDate)
        if (start != null && end != null) {
            if (start.after(end)) {
                ToastUtil.showToastRes(R.string.star_time_after_end_time)
            }
        }
    }

    /**
     * 设置饼状图或柱状图的样式，以及交互
     */
    private fun setupChart(chart: View?) {
        // Null is ignored. The touch listener stops the parent from intercepting gestures that
        // start on a chart, and returns false so the chart still handles the touch itself.
        if (chart == null) return
        chart.setOnTouchListener { v, _ ->
            v.parent?.requestDisallowInterceptTouchEvent(true)
            false
        }
        if (chart is PieChart) {
            chart.marker = ChartMarkerView(chart)
            chart.setDrawEntryLabels(false)
            chart.legend.isEnabled = false
            chart.description.isEnabled = false
            // Pie values are percentages, and entry labels, legend and description are off,
            // leaving the marker and the center text.
            chart.setUsePercentValues(true)
            chart.setCenterTextSize(14.0f)
        } else if (chart is BarChart) {
            // Scaling, pinch and double-tap zoom are off, so touches on bars only select values
            // for the marker.
            chart.setScaleEnabled(false)
            chart.setPinchZoom(false)
            chart.isDoubleTapToZoomEnabled = false
            chart.marker = ChartMarkerView(chart)
            chart.legend.isEnabled = false
            chart.description.isEnabled = false
            chart.setDrawGridBackground(false)
            chart.setDrawBarShadow(false)
            chart.axisLeft.isEnabled = false

            // The right axis is hidden but still scales the bars, and its minimum is pinned at 0.
            chart.axisRight.isEnabled = false
            chart.axisRight.axisMinimum = 0.0f
            chart.axisRight.setDrawGridLines(false)
            chart.axisRight.setDrawZeroLine(true)

            chart.xAxis.position = XAxis.XAxisPosition.BOTTOM
            // Granularity 1 keeps one step per bar index; the x axis is then disabled as a whole.
            chart.xAxis.granularity = 1f
            chart.xAxis.setDrawLabels(false)
            chart.xAxis.isEnabled = false
            chart.xAxis.setDrawGridLines(false)
        }
    }

    /**
     * 延迟刷新图表
     */
    private fun View?.postRefresh() {
        // Extension on a nullable View: for null nothing happens. Otherwise a posted runnable
        // makes the view request focus and invalidate once the UI thread reaches it.
        val refresh = {
            this?.invalidate()
        }
        this?.post {
            this.requestFocus()
            refresh()
        }
    }

    /**
     * 构建列表
     *
     * @param isIn boolean
     */
    private fun setupList(isIn: Boolean): View {
        // Builds one list with a chart header and returns its RecyclerView. Nested scrolling and
        // focus in touch mode are turned off on the list.
        val rv: RecyclerView = if (isIn) rv_in else rv_out
        rv.isNestedScrollingEnabled = false
        rv.layoutManager = LinearLayoutManager(mContext)
        rv.isFocusableInTouchMode = false

        val adapter = if (isIn) inAdapter else outAdapter
        val header = layoutInflater.inflate(R.layout.header_statement_list, rv, false)
        val pager = header.findViewById<ViewPager>(R.id.vp)
        val indicator = header.findViewById<CirclePageIndicator>(R.id.indicator)

        // Layout params -1, -1 are MATCH_PARENT in both directions, so the chart fills its page.
        val pieChart =
            PieChart(mContext).apply { layoutParams = ViewGroup.LayoutParams(-1, -1) }.also {
                setupChart(it)
            }
        val barChart =
            BarChart(mContext).apply { layoutParams = ViewGroup.LayoutParams(-1, -1) }.also {
                setupChart(it)
            }
        // Page 0 is the pie chart and page 1 the bar chart; the page listeners below rely on that
        // order.
        val pages = arrayListOf<View>(
            pieChart,
            barChart
        )
        pager.adapter = ViewPagerAdapter(mContext, pages)
        // A limit equal to the page count keeps both chart pages attached.
        pager.offscreenPageLimit = pages.size
        indicator.setViewPager(pager)
        // Restores the page saved in onStop, clamped to the last page; a stored 5 gives 1.
        pager.setCurrentItem(
            Math.min(AppPrefs.getLastHistoryIndex(), pages.size - 1),
            false
        )
        // One listener serves both arrows and tells them apart by view id.
        val arrowListener = ArrowClickListener(pager, pages)
        header.findViewById<View>(R.id.iv_left).setOnClickListener(arrowListener)
        header.findViewById<View>(R.id.iv_right).setOnClickListener(arrowListener)

        adapter.addHeaderView(header)

        if (isIn) {
            // Placeholder center text until bindChartData sets the total.
            pieChart.centerText = getString(R.string.total_in)
        } else {
            pieChart.centerText = getString(R.string.total_out)
        }
        // Built from the current fields the same way loadStatements builds its queries; it becomes
        // this list's first inner LiveData.
        val categoryDataLive: LiveData<List<StatementListItem>>
        if (groupByCategory) {
            categoryDataLive = AccountBookRepository.getInstance().observeCategoryStatements(
                startDate,
                endDate,
                if (!isIn) 1 else 0,
                budgetType
            )
        } else {
            categoryDataLive = AccountBookRepository.getInstance().observePayAccountStatements(
                startDate,
                endDate,
                if (!isIn) 1 else 0,
                budgetType
            )
        }
        // The position indexes the adapter's data, and a click opens the detail screen for that
        // StatementListItem.
        adapter.setOnItemClickListener { baseAdapter, _, position ->
            val item = baseAdapter.data[position] as StatementListItem
            StatementDetailActivity.launch(mContext, item)
        }
        if (isIn) {
            // Detaches any query set earlier before the new one is stored.
            inListData.value?.removeObservers(this)
            inPieChart = pieChart
            inBarChart = barChart
            inPager = pager
            // Selecting a page redraws the chart now shown and moves the out pager to the same
            // page without animation. The out pager's listener does the reverse. Setting a
            // ViewPager to the page it already shows does not fire onPageSelected again, so the
            // pair settles instead of looping.
            pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    val chart: View = if (position == 0) pieChart else barChart
                    chart.postRefresh()
                    outPager?.setCurrentItem(position, false)
                }
            })
            // Setting the holder fires observeLiveData's outer observer, which subscribes to this
            // query.
            inListData.value = categoryDataLive
        } else {
            outListData.value?.removeObservers(this)
            outPieChart = pieChart
            outBarChart = barChart
            outPager = pager
            pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    val chart: View = if (position == 0) pieChart else barChart
                    chart.postRefresh()
                    inPager?.setCurrentItem(position, false)
                }
            })
            outListData.value = categoryDataLive
        }
        // The adapter is attached last, once its header and click listener are in place.
        rv.adapter = adapter
        return rv
    }

    /**
     * 观察数据变换
     */
    private fun observeLiveData() {
        // Two levels of observation. The outer observer fires whenever a holder gets a new inner
        // LiveData and attaches an inner observer to it. The inner observer pushes each result
        // list into the adapter and charts. Old inner LiveData are detached by loadStatements and
        // setupList, not here.
        outListData.observe(this@StatementFragment, Observer { outAll ->
            outAll.observe(this@StatementFragment, Observer {
                // The header divider is hidden for an empty list and shown otherwise.
                outAdapter.headerLayout?.findViewById<View>(R.id.dividing1)?.visibility =
                    if (it.isEmpty()) View.GONE else View.VISIBLE
                // setNewData replaces the adapter's rows; the header added in setupList stays.
                outAdapter.setNewData(it)
                bindChartData(getString(R.string.out), outPieChart, outBarChart, it)
            })
        })

        inListData.observe(this@StatementFragment, Observer { inAll ->
            inAll.observe(this@StatementFragment, Observer {
                inAdapter.headerLayout?.findViewById<View>(R.id.dividing1)?.visibility =
                    if (it.isEmpty()) View.GONE else View.VISIBLE
                inAdapter.setNewData(it)
                bindChartData(getString(R.string.`in`), inPieChart, inBarChart, it)
            })
        })

        overviewData.observe(this@StatementFragment, Observer { overview ->
            overview.observe(this@StatementFragment, Observer {
                // Missing bounds fall back to a fixed earliest date and to today. days counts both
                // ends, so equal start and end give 1.
                val start = it.dateFrom ?: "0000-01-01"
                val end = it.dateTo ?: DateUtil.getToday()
                val days = DateUtil.daysBetween(start, end) + 1
                tv_statistics.text = getString(
                    R.string.statistics_overview,
                    MoneyFormatter.format(it.sumMoneyOut),
                    MoneyFormatter.format(it.sumMoneyIn),
                    MoneyFormatter.format(it.sumMoneyIn - it.sumMoneyOut)
                )

                // The daily average divides by days. The per-record average divides by the record
                // count raised to at least 1, so a count of 0 divides by 1 instead of 0.
                tv_avg_out.text = getString(
                    R.string.statistics_overview_avg_out,
                    MoneyFormatter.format(it.sumMoneyOut / days.toDouble()),
                    MoneyFormatter.format(it.sumMoneyOut / it.countRecordOut.coerceAtLeast(1).toDouble())
                )

                tv_avg_in.text = getString(
                    R.string.statistics_overview_avg_in,
                    MoneyFormatter.format(it.sumMoneyIn / days.toDouble()),
                    MoneyFormatter.format(it.sumMoneyIn / it.countRecordIn.coerceAtLeast(1).toDouble())
                )
            })
        })

        // Issues the first overview query with the initial fields; the list queries are started by
        // setupList.
        overviewData.value = AccountBookRepository.getInstance().observeStatisticsOverview(
            startDate, endDate, budgetType, null, groupByCategory
        )
    }

    /**
     * 设置 TabLayout
     */
    private fun setupTabs() {
        // Tabs are set to mirror the initial fields before any listener is added, so this
        // selection does not reload. The budget mapping here is INCLUDED to 1, EXCEPTED to 2 and
        // anything else to 0.
        tab_budget.getTabAt(
            when (budgetType) {
                BudgetType.INCLUDED -> 1
                BudgetType.EXCEPTED -> 2
                else -> 0
            }
        )?.select()
        tab_group.getTabAt(if (groupByCategory) 0 else 1)?.select()
        tab_group.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Position 0 groups by category; any other position groups by pay account.
                groupByCategory = tab?.position == 0
                loadStatements()
            }
        })
        tab_budget.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Inverse of the mapping above: 0 is ALL, 1 is INCLUDED and anything else is
                // EXCEPTED.
                budgetType = when (tab?.position) {
                    0 -> BudgetType.ALL
                    1 -> BudgetType.INCLUDED
                    else -> BudgetType.EXCEPTED
                }
                loadStatements()
            }
        })
        tab_time.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
                // Reselecting a time tab recomputes its range too; updateDateRange skips the
                // reload when nothing changed.
                updateDateRange(tab?.position)

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                updateDateRange(tab?.position)
            }
        })
    }

    /**
     * 滚动与 tab
     */
    private fun setupScrollListener() {
        // Past ll_statement_header's height ll_top_tab becomes visible; at or below it ll_top_tab
        // is invisible but keeps its space. While tab_title and indicator are synced to the scroll
        // position, tabSelectedEnabled is cleared so their shared listener does not scroll again.
        // Both branches set it back afterwards.
        nsl.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, _, scrollY, _, _ ->

            if (scrollY > ll_statement_header.height) {
                ll_top_tab.visibility = View.VISIBLE
            } else {
                ll_top_tab.visibility = View.INVISIBLE
            }

            // 禁用 TabLayout 反向触发滚动，避免循环
            tabSelectedEnabled = false

            // Tab 0 is chosen while scrollY is within the header plus the out list and the view
            // has not reached the bottom; otherwise tab 1. With a header of 300 and rv_out of
            // 1000, tab 0 holds up to scrollY 1300 unless the bottom comes first.
            if (scrollY <= ll_statement_header.height + rv_out.height && scrollY + v.height < v.getChildAt(
                    0
                ).height
            ) {
                tab_title.getTabAt(0)?.select()
                indicator.getTabAt(0)?.select()
                tabSelectedEnabled = true
            } else {
                tab_title.getTabAt(1)?.select()
                indicator.getTabAt(1)?.select()
                tabSelectedEnabled = true
            }

        })

        // One listener serves both tab bars. Position 1 scrolls to just past the header, rv_out
        // and tv_tip. Any other position scrolls to just past the header. The +1 lands one pixel
        // beyond the bound the scroll listener compares with: H+R+T+1 exceeds H+R and selects tab
        // 1, and H+1 exceeds H, which shows ll_top_tab.
        val listener = object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
                // Reselect acts like select, so tapping the current tab scrolls to its section
                // again.
                onTabSelected(tab)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {

                // Selections made by the scroll listener itself stop here.
                if (!tabSelectedEnabled) return

                // 收起 AppBarLayout
                app_bar.setExpanded(false, true)

                if (tab?.position == 1) {
                    // 滚动到 tv_tip 之后
                    nsl.smoothScrollTo(
                        0,
                        ll_statement_header.height + rv_out.height + tv_tip.height + 1
                    )
                    // The charts of the section being scrolled to are redrawn.
                    inPieChart.postRefresh()
                    inBarChart.postRefresh()
                } else {
                    // 滚动到 ll_statement_header 之后
                    outPieChart.postRefresh()
                    outBarChart.postRefresh()
                    nsl.smoothScrollTo(0, ll_statement_header.height + 1)
                }
            }
        }

        tab_title.addOnTabSelectedListener(listener)
        indicator.addOnTabSelectedListener(listener)
    }

    // Closes both tour steps and clears the preference, so setUserVisibleHint no longer schedules
    // the tour. It then nulls both fields, which lets showHighlightTips pass its early return
    // again. It shares the instance lock with showHighlightTips and is also called when a date
    // picker opens.
    @Synchronized
    private fun dismissHighlights() {
        filterHighlight?.dismiss()
        headerHighlight?.dismiss()
        AppPrefs.setTourStatementV2(false)
        filterHighlight = null
        headerHighlight = null
    }

    // Posts redraws of all four charts; postRefresh skips any that have not been created.
    override fun onPause() {
        super.onPause()
        // 刷新图表
        outPieChart.postRefresh()
        inPieChart.postRefresh()
        outBarChart.postRefresh()
        inBarChart.postRefresh()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // The status bar offset applies only while visible inside MainActivity. When hidden, or in
        // another host, both the toolbar margin and the filter padding drop to 0.
        val topMargin = if (!hidden && activity is MainActivity) {
            DensityUtil.getStatusBarHeight(mContext)
        } else {
            0
        }
        (toolbar.layoutParams as ViewGroup.MarginLayoutParams).topMargin = topMargin
        ll_statement_filter.setPadding(
            ll_statement_filter.paddingLeft,
            topMargin,
            ll_statement_filter.paddingRight,
            ll_statement_filter.paddingBottom
        )
    }

    override fun onStop() {
        // Only the out pager's page is stored; setupList restores it, and the in pager follows
        // through the page listeners.
        super.onStop()
        // 记录当前图表页，构建列表时恢复
        AppPrefs.setLastHistoryIndex(outPager?.currentItem ?: 0)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // With a null mRootView neither branch runs.
        if (isVisibleToUser && mRootView != null) {
            // While the tour flag is set, the tour is posted 150 ms later. showHighlightTips still
            // returns early if the fragment is no longer added or the tour already exists.
            if (AppPrefs.isTourStatementV2()) {
                // 显示第一次显示账单 Fragment 时的引导
                Handler().postDelayed({
                    showHighlightTips()
                }, 150L)
            } else {
                // 刷新图表
                outPieChart.postRefresh()
                inPieChart.postRefresh()
            }
        }
    }

    /*
      * *****************************以下为业务*****************************
      */

    /**
    当用户选择日期时
     */
    override fun onClick(view: View) {
        // Only tv_date_from and tv_date_to open a picker; other ids return after the base
        // handling. On dismiss, whether or not a date was picked, the text is refreshed, tab_time
        // moves to tab 0, the page scrolls to the top and statements reload. Tab 0 runs
        // updateDateRange(0), which changes no field, and since the text already matches it does
        // not reload a second time.
        super.onClick(view)

        val dialog: DatePickerDialog

        val viewId = view.id
        if (viewId != R.id.tv_date_from) {
            if (viewId == R.id.tv_date_to) {
                dialog = DatePickerDialog(mContext)
                dialog.setDate(tv_date_to.text.toString())
                dialog.setTitle(getString(R.string.choose_end_date))
                // A selected date replaces endDate only when non-empty, so cancelling keeps the
                // old value.
                dialog.setOnDateSelected { date -> if (!TextUtils.isEmpty(date)) endDate = date }
                dialog.setOnDismiss({
                    tv_date_to.text = endDate
                    tab_time.getTabAt(0)?.select()
                    nsl.scrollTo(0, 0)
                    loadStatements()
                })
            } else {
                return
            }
        } else {
            dialog = DatePickerDialog(mContext)
            dialog.setTitle(getString(R.string.choose_star_date))
            dialog.setDate(tv_date_from.text.toString())
            dialog.setOnDateSelected { date -> if (!TextUtils.isEmpty(date)) startDate = date }
            dialog.setOnDismiss({
                tv_date_from.text = startDate
                tab_time.getTabAt(0)?.select()
                nsl.scrollTo(0, 0)
                loadStatements()
            })
        }
        dialog.show()
        // Opening a picker also ends the tour.
        dismissHighlights()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_statement
    }

    /**
     * 初始化动作
     */
    @SuppressLint("ObsoleteSdkInt")
    override fun initView() {
        // Order matters here. The date fields are set before any query reads them, and
        // observeLiveData registers the outer observers before setupList sets the first list
        // queries.
        super.initView()

        // The status bar offset applies in MainActivity on API 16 to 23, and on API 24 and up only
        // outside multi-window mode.
        if (activity is MainActivity) {
            if ((Build.VERSION.SDK_INT >= 24 && mActivity?.isInMultiWindowMode == false) ||
                Build.VERSION.SDK_INT in 16..23
            ) {
                val statusBarHeight = DensityUtil.getStatusBarHeight(mContext)
                (toolbar.layoutParams as ViewGroup.MarginLayoutParams).topMargin = statusBarHeight
                ll_statement_filter.setPadding(
                    ll_statement_filter.paddingLeft,
                    statusBarHeight,
                    ll_statement_filter.paddingRight,
                    ll_statement_filter.paddingBottom
                )
            }
        }

        // 处理 Toolbar 的事件
        toolbar.setTitle(R.string.statement_fragment_title)
        // Tapping the toolbar scrolls to the top and expands the app bar.
        toolbar.setOnClickListener {
            nsl.smoothScrollTo(0, 0)
            app_bar.setExpanded(true, true)
        }

        EventBus.register(this) // 注册事件总线
        if (hostActivity is MainActivity) {
            val activity = hostActivity as MainActivity
            activity.setupDrawerToggle(toolbar) // 初始化侧滑栏按钮
        } else {
            toolbar.setNavigationIcon(R.drawable.icon_back)
            toolbar.setNavigationOnClickListener {
                if (activity != null) {
                    ActivityCompat.finishAfterTransition(activity!!)
                }
            }
        }

        // 初始化日期
        val arguments = arguments
        // Arguments come from newInstance; missing or empty values fall back below to the month
        // start for the configured first day and to today.
        if (arguments != null) {
            startDate = arguments.getString("dateFrom")
            endDate = arguments.getString("dateTo")
        }

        if (startDate == null || startDate!!.isEmpty()) startDate =
            DateUtil.getMonthStart(AppPrefs.getFirstDay())
        if (endDate == null || endDate!!.isEmpty()) endDate = DateUtil.getToday()

        // 起止时间按钮
        tv_date_from.text = startDate
        tv_date_to.text = endDate
        // Both date views route their clicks to onClick.
        tv_date_from.setOnClickListener(this)
        tv_date_to.setOnClickListener(this)

        // 处理 TabLayout 的点击事件
        setupTabs()

        // nsl 滚动监听
        setupScrollListener()

        // 数据订阅
        observeLiveData()

        // 初始化列表
        setupList(true) // 收入
        setupList(false) // 支出
    }

    /**
     * 按当前选中的时间类型重新计算日期范围
     */
    fun onEventMainThread(event: FirstDayChangedEvent) {
        // Recomputes the range for the currently selected time tab with the new first day, and
        // reloads only if the dates differ.
        updateDateRange()
    }

    /**
     * 刷新列表
     *
     */
    fun onEventMainThread(event: MenuRefreshEvent) {
        // Only category and settings refreshes redraw rows, from the adapters' current data and
        // without a new query.
        if (event.type == MenuRefreshEvent.TYPE_CATEGORY || event.type == MenuRefreshEvent.TYPE_SETTINGS) {
            outAdapter.notifyDataSetChanged()
            inAdapter.notifyDataSetChanged()
        }
    }

    companion object {
        /**
         * Either date may be null; initView then uses its defaults.
         */
        fun newInstance(dateFrom: String?, dateTo: String?): StatementFragment {
            val fragment = StatementFragment()
            val bundle = Bundle()
            bundle.putString("dateFrom", dateFrom)
            bundle.putString("dateTo", dateTo)
            fragment.arguments = bundle
            return fragment
        }
    }
}
