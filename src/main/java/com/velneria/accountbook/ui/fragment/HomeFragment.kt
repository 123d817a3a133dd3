/*
 * Drives the home screen of the account book: a header showing either the remaining monthly budget
 * or the total account balance, the income and expense sums since the start of the current period,
 * and a paged list that shows month records or balance-change entries depending on a preference.
 * initView wires the views, loads page one synchronously and registers two update paths. The
 * repository table observer reloads every page loaded so far, and the EventBus handlers react to
 * preference changes. pageIndex counts pages already in the adapter and is shared by every loading
 * path. headerColors holds the header palette that updateHeaderBackground rewrites and
 * applyToolbarColors applies; a user-picked background image can replace the theme colors with
 * colors taken from that image.
 */
package com.velneria.accountbook.ui.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.view.animation.TranslateAnimation
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.chad.library.adapter.base.BaseQuickAdapter
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import com.velneria.accountbook.MainActivity
import com.velneria.accountbook.base.BaseFragment
import com.velneria.accountbook.callback.RefreshableFragment
import com.velneria.accountbook.data.AccountBookRepository
import com.velneria.accountbook.event.EventBus
import com.velneria.accountbook.event.FirstDayChangedEvent
import com.velneria.accountbook.event.MenuRefreshEvent
import com.velneria.accountbook.model.BudgetType
import com.velneria.accountbook.model.DatabaseEntity.Record
import com.velneria.accountbook.model.MonthRecordDetail
import com.velneria.accountbook.model.TransferBean
import com.velneria.accountbook.ui.activity.StatementActivity
import com.velneria.accountbook.ui.activity.add.AddRecordAndTransferAccountActivity
import com.velneria.accountbook.ui.dialog.BudgetEditDialog
import com.velneria.accountbook.util.DateUtil
import com.velneria.accountbook.util.DensityUtil
import com.velneria.accountbook.util.FileUtils
import com.velneria.accountbook.util.Logger
import com.velneria.accountbook.util.MoneyFormatter
import com.velneria.accountbook.util.AppPrefs
import com.velneria.accountbook.util.ThemeManager
import com.velneria.accountbook.util.glide.GlideApp
import com.velneria.accountbook.adapter.MonthRecordAdapter
import com.velneria.behavior.LHBHideBottomViewOnScrollBehavior
import com.velneria.meirisheng.R
import guide.tour.Tour
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_home.*
import java.io.File

class HomeFragment : BaseFragment(), View.OnLongClickListener, RefreshableFragment {


    /**
     * Header text views looked up in bindViews. Methods that dereference them with !! rely on
     * bindViews having run first.
     */
    private var budgetBalanceLabel: TextView? = null
    private var budgetBalanceNum: TextView? = null
    private var inSumText: TextView? = null
    private var outSumText: TextView? = null
    private var inText: TextView? = null
    private var outText: TextView? = null

    /**
     * Set from the palette in updateHeaderBackground and passed to MainActivity.setTodayVisible;
     * it is false whenever the theme background is in use.
     */
    private var isDarkBackground: Boolean = false
    /**
     * Returned by MainActivity.setupDrawerToggle in initView; applyToolbarColors tints its arrow
     * with the title color.
     */
    private var drawerToggle: ActionBarDrawerToggle? = null

    /**
     * Number of list pages of 40 rows currently in the adapter. loadNextPage and loadData
     * increment it after each page, and observeDataChanges uses it to reload the same number of
     * rows.
     */
    private var pageIndex = 0
    /**
     * Destination handed to the crop activity, used as the fallback result URI when the crop
     * result intent carries no data.
     */
    private var cropOutputUri: Uri? = null

    // 首次引导：避免重复创建
    private var highlightBudget: Tour? = null
    /**
     * The three tour steps are chained by their overlay click listeners: the budget tour leads to
     * the statement tour, which leads to the FAB tour. A non-null highlightBudget means the tour
     * is already built.
     */
    private var highlightStatement: Tour? = null
    private var highlightFab: Tour? = null

    /**
     * Header palette, indexed as: 0 opaque title and drawer arrow color, 1 label color, 2 income
     * or non-negative amount color, 3 expense or negative amount color, 4 toolbar scrim color. The
     * array elements are overwritten in place by updateHeaderBackground; the lazy initializer only
     * supplies the theme defaults.
     */
    private val headerColors by lazy {
        val textColor = ThemeManager.resolveColorAttr(mContext, android.R.attr.textColorPrimaryInverse)
        arrayOf(
            ColorUtils.setAlphaComponent(textColor, 255),
            textColor,
            ThemeManager.resolveColorAttr(mContext, R.attr.inTextColor),
            ThemeManager.resolveColorAttr(mContext, R.attr.outTextColor),
            ThemeManager.resolveColorAttr(mContext, R.attr.colorPrimary)
        )
    }

    /**
     * Pushes the current headerColors onto the toolbar, drawer arrow, collapsing layout scrims and
     * header texts. Call it after any change to headerColors, because the views do not read the
     * array on their own.
     */
    private fun applyToolbarColors() {
        toolbar.setTitleTextColor(headerColors[0])
        drawerToggle?.getDrawerArrowDrawable()?.setColor(headerColors[0])
        ctl.setContentScrimColor(headerColors[4])
        ctl.setStatusBarScrimColor(headerColors[4])
        budgetBalanceLabel?.setTextColor(headerColors[1])
        // The balance color is chosen from the displayed text, so a value shown as "-500.00" gets
        // the expense color and anything without a minus sign gets the income color.
        budgetBalanceNum?.let {
            it.setTextColor(
                    if (it.text.contains("-")) {
                        headerColors[3]
                    } else {
                        headerColors[2]
                    }
            )
        }
        inSumText?.setTextColor(headerColors[2])
        outSumText?.setTextColor(headerColors[3])
        outText?.setTextColor(headerColors[1])
        inText?.setTextColor(headerColors[1])
    }

    override fun bindViews(view: View) {
        super.bindViews(view)
        budgetBalanceLabel = view.findViewById<TextView>(R.id.budget_balance)
        budgetBalanceNum = view.findViewById<TextView>(R.id.budget_balance_num)
        inSumText = view.findViewById<TextView>(R.id.text_in_sum)
        outSumText = view.findViewById<TextView>(R.id.text_out_sum)
        inText = view.findViewById<TextView>(R.id.text_in)
        outText = view.findViewById<TextView>(R.id.text_out)
    }

    /**
     * When the host enters multi-window mode the status-bar offset is removed (0); when it leaves,
     * the offset returns to the status bar height. This mirrors the check initView makes at
     * startup.
     */
    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean) {
        super.onMultiWindowModeChanged(isInMultiWindowMode)
        val topMargin = if (isInMultiWindowMode) 0 else DensityUtil.getStatusBarHeight(mContext)
        (toolbar.layoutParams as ViewGroup.MarginLayoutParams).topMargin = topMargin
        header.setPadding(
            header.paddingLeft, topMargin,
            header.paddingRight, header.paddingBottom
        )
    }

    /**
     * Restores the fully visible state: shows the FAB again through its hide-on-scroll behavior if
     * one is attached, expands the app bar with animation and jumps the list to its first row.
     */
    override fun scrollToTop() {
        // 恢复滚动时被隐藏的 FAB
        val layoutParams = fab.layoutParams as CoordinatorLayout.LayoutParams
        (layoutParams.behavior as LHBHideBottomViewOnScrollBehavior?)?.slideUp()

        app_bar.setExpanded(true, true)
        list.scrollToPosition(0)
    }


    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            // Tapping either the balance label or its number opens the budget editor.
            R.id.budget_balance, R.id.budget_balance_num -> {
                BudgetEditDialog(mContext).reset()
            }
            R.id.fab -> {
                // The new-record screen scales up from the FAB's center, starting at zero size.
                val options = ActivityOptionsCompat.makeScaleUpAnimation(v, v.width / 2, v.height / 2, 0, 0)
                AddRecordAndTransferAccountActivity.startWithRecord(mContext,
                        options = options)
                dismissHighlights()
            }
            R.id.text_in_sum, R.id.text_in -> {
                // 用户手动点收入/支出，直接结束首次引导（如果正在展示）
                dismissHighlights()
                // Income and expense taps open the same statement range: from the month start
                // derived from the configured first day up to today.
                StatementActivity.startWithDates(mContext,
                    DateUtil.getMonthStart(AppPrefs.getFirstDay()), DateUtil.getToday())
            }
            R.id.text_out_sum, R.id.text_out -> {
                dismissHighlights()
                StatementActivity.startWithDates(mContext,
                    DateUtil.getMonthStart(AppPrefs.getFirstDay()), DateUtil.getToday())
            }
        }
    }

    /**
     * Captured when the fragment is created and compared with the stored preference on each
     * MenuRefreshEvent, so the list is reloaded only when the setting actually changed.
     */
    private var showTransfers = AppPrefs.isShowTransferOnHome()

    companion object

    /**
     * A changed first day of the period moves the summed date range, so only the header sums need
     * recomputing.
     */
    public fun onEventMainThread(event: FirstDayChangedEvent) {
        refreshSummary()
    }

    /**
     * If the transfer preference changed, the list restarts from page one with the other data
     * source. Otherwise the existing rows are only rebound. In both cases the header background
     * and sums are refreshed.
     */
    public fun onEventMainThread(event: MenuRefreshEvent) {
        if (showTransfers != AppPrefs.isShowTransferOnHome()) {
            showTransfers = AppPrefs.isShowTransferOnHome()
            loadData(false)
        } else {
            adapter.notifyDataSetChanged()
        }
        updateHeaderBackground()
        refreshSummary()
    }

    /**
     * Long-pressing the header or toolbar offers two actions: item 0 picks an image through the
     * system chooser (handled in onActivityResult with request code 111), and item 1 clears the
     * stored background and restores the theme background. It always returns true, so every long
     * press routed here counts as consumed.
     */
    override fun onLongClick(v: View?): Boolean {
        when (v?.id) {
            R.id.header, R.id.toolbar -> {
                AlertDialog.Builder(mContext).setItems(arrayOf(getString(R.string.change_background), getString(R.string.clean_bg))) { _, which ->
                    when (which) {
                        0 -> {
                            val intent = Intent(Intent.ACTION_GET_CONTENT)
                            //获取所有图片
                            intent.type = "image/*"
                            intent.addCategory(Intent.CATEGORY_OPENABLE)
                            startActivityForResult(Intent.createChooser(intent, getString(R.string.picker_avatar)), 111)
                        }
                        1 -> {
                            AppPrefs.setHomeHeaderBg(null)
                            updateHeaderBackground()
                        }
                    }
                }.show()
            }
        }
        return true
    }

    /**
     * Layout inflated by BaseFragment; the synthetic view properties such as toolbar, header,
     * list, fab and app_bar come from it.
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_home
    }

    @SuppressLint("ObsoleteSdkInt")
    override fun initView() {
        // Registration happens first so that events and table changes arriving during setup are
        // not missed; both paths update views that are configured further down.
        super.initView()
        EventBus.register(this)
        observeDataChanges()

        val activity = mActivity
        // Offset the toolbar and header below the status bar only outside multi-window mode on N
        // and above, or on every version from JELLY_BEAN up to N. Later multi-window changes are
        // handled by onMultiWindowModeChanged().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity != null && !activity.isInMultiWindowMode
                || Build.VERSION.SDK_INT in Build.VERSION_CODES.JELLY_BEAN until Build.VERSION_CODES.N) {
            val statusBarHeight = DensityUtil.getStatusBarHeight(mContext)
            (toolbar.layoutParams as ViewGroup.MarginLayoutParams).topMargin = statusBarHeight
            header.setPadding(
                header.paddingLeft, statusBarHeight,
                header.paddingRight, header.paddingBottom
            )
        }

        toolbar.setTitle(R.string.app_name)
        toolbar.setOnClickListener { scrollToTop() }
        // The drawer toggle must exist before updateHeaderBackground, because applyToolbarColors
        // colors its arrow.
        drawerToggle = (getHostActivity() as MainActivity).setupDrawerToggle(toolbar)
        updateHeaderBackground()
        refreshSummary()
        fab.setOnClickListener(this)

        with(list) {
            // The adapter is attached before the empty view and load-more listener are set, and
            // the load-more callback asks loadData for the next page to append.
            setAnimation(null)
            adapter = this@HomeFragment.adapter
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(mContext)
        }
        adapter.setEmptyView(R.layout.empty_home_list, list)
        adapter.setOnLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener { loadData(true) }, list)
        // These !! calls depend on bindViews having set the text view fields before initView runs.
        budgetBalanceLabel!!.setOnClickListener(this)
        budgetBalanceNum!!.setOnClickListener(this)
        inSumText!!.setOnClickListener(this)
        outSumText!!.setOnClickListener(this)
        outText!!.setOnClickListener(this)
        inText!!.setOnClickListener(this)
        header.setOnLongClickListener(this@HomeFragment)
        toolbar.setOnLongClickListener(this@HomeFragment)

        // The first page is read synchronously on the calling thread, so the list is filled before
        // the first frame. This takes pageIndex from 0 to 1.
        loadNextPage()
        //加载一页
    }

    /**
     * Observes the listed repository tables for as long as this fragment's lifecycle is active. A
     * change set made up only of BUDGET_HISTORY affects just the header, so only the summary is
     * recomputed. Any other change also reloads the list in one request, fetching page 1 with a
     * page size of pageIndex * 40. For example, with 3 pages shown this fetches 120 rows, keeping
     * the same depth on screen while replacing the data.
     */
    private fun observeDataChanges() {
        AccountBookRepository.getInstance()
                .observeTables("RECORD", "PAY_ACCOUNT", "BALANCE_CHANGE_NOTE","CATEGORY", "BUDGET_HISTORY")
                .observe(this, Observer<Set<String>> {
                    Logger.log("addObserver", it.toString())
                    // Exact set equality: a change set containing BUDGET_HISTORY together with
                    // another table falls through to the full reload below.
                    if (setOf("BUDGET_HISTORY") == it) {
                        refreshSummary()
                        return@Observer
                    }
                    // just reload data
                    refreshSummary()
                    if (showTransfers) {
                        // The subscription is disposed on ON_DESTROY through AutoDispose, so
                        // results arriving after destruction are dropped. The query runs on the io
                        // scheduler and the adapter is updated on the main thread.
                        AccountBookRepository.getInstance().getBalanceChangeDetailFlowable(1, pageIndex * 40)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeOn(Schedulers.io())
                                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                                .subscribe({
                                    adapter.setNewData(it)
                                    adapter.loadMoreComplete()
                                }, { it.printStackTrace() })
                    } else{
                        AccountBookRepository.getInstance().getMonthRecordDetailFlowable(1, pageIndex * 40)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeOn(Schedulers.io())
                                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                                .subscribe({
                                    adapter.setNewData(it)
                                    adapter.loadMoreComplete()
                                }, { it.printStackTrace() })
                    }
                })
    }

    /**
     * Reads the sums synchronously on the calling thread. The income sum is requested with 0 and
     * the expense sum with 1, both restricted to BudgetType.INCLUDED. With a positive monthly
     * budget the big number is the budget minus expenses: budget 3000 and expenses 1200 give 1800
     * in the income color, while expenses 3500 give -500 in the expense color. With a budget of
     * zero or less the label switches to the total balance and the number becomes the sum of all
     * account balances.
     */
    private fun refreshSummary() {
        // Both sums cover the period from DateUtil.getMonthStart(firstDay) to today. The first sum
        // fills the income text and the second fills the expense text.
        val incomeSum = AccountBookRepository.getInstance()
            .sumMoneyFiltered(DateUtil.getMonthStart(AppPrefs.getFirstDay()), DateUtil.getToday(), 0, BudgetType.INCLUDED)
        val expenseSum = AccountBookRepository.getInstance()
            .sumMoneyFiltered(DateUtil.getMonthStart(AppPrefs.getFirstDay()), DateUtil.getToday(), 1, BudgetType.INCLUDED)
        inSumText?.text = MoneyFormatter.format(incomeSum)
        outSumText?.text = MoneyFormatter.format(expenseSum)
        val budgetOfMonth = AccountBookRepository.getInstance().getBudgetOfMonth()
        val balanceMoney: Double
        if (budgetOfMonth > 0) {
            balanceMoney = budgetOfMonth - expenseSum
            budgetBalanceLabel!!.setText(R.string.surplus_budget)
        } else {
            budgetBalanceLabel!!.setText(R.string.sum_balance)
            balanceMoney = AccountBookRepository.getInstance().sumAccountBalances()
        }
        budgetBalanceNum!!.setTextColor(if (balanceMoney < 0) headerColors[3] else headerColors[2])
        budgetBalanceNum!!.text = MoneyFormatter.format(balanceMoney)
    }

    /**
     * Shared by every loading path. Rows are MonthRecordDetail or transfer entries depending on
     * showTransfers, which is why getLastRecordDate checks each type.
     */
    private val adapter = MonthRecordAdapter()

    /**
     * Request 111 is the image picker and request 112 is the crop activity. Results other than
     * RESULT_OK are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                111 -> {
                    // 选取剪裁
                    val uri = data!!.data ?: return
                    val inputStream = mContext.contentResolver.openInputStream(uri)
                    val file = File(mContext.cacheDir, uri.toString().substring(uri.toString().lastIndexOf("/")))
                    FileUtils.copyStreamToFile(inputStream, file)
                    // The FileProvider URI is both the crop source and, through startCrop's
                    // default argument, the crop destination. The crop therefore overwrites the
                    // cached copy in place.
                    val sourceUri = FileProvider.getUriForFile(mContext, "com.velneria.accountbook.fileprovider", file)
                    saveBackgroundPath(sourceUri.toString())

                    //  询问是否剪裁
                    val builder = AlertDialog.Builder(mContext)
                    builder.setTitle(R.string.tip)
                            .setMessage(R.string.do_you_want_to_crop_the_image)
                            .setPositiveButton(R.string.yes) { _, _ -> startCrop(sourceUri) }
                            .setNegativeButton(R.string.no, null)
                            .show()
                }
                112 -> {
                    // 剪裁返回
                    saveBackgroundPath((data?.data ?: cropOutputUri ?: return).toString())
                }
            }
        }
    }

    /**
     * Sends the generic crop intent with the aspect ratio set to the header's pixel size, so a
     * 1080 by 600 header asks for a 1080:600 crop. The output URI is passed in EXTRA_OUTPUT with
     * return-data false, so the crop app writes to that URI instead of returning the bitmap. The
     * request code 112 result is handled in onActivityResult.
     */
    private fun startCrop(uri: Uri, destination: Uri = uri) {
        cropOutputUri = destination
        val intent = Intent("com.android.camera.action.CROP")
        intent.setDataAndType(uri, "image/*")
        intent.putExtra("crop", true)
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", header.width)
        intent.putExtra("aspectY", header.height)
        intent.putExtra("return-data", false)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, destination)
        intent.putExtra("noFaceDetection", false)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // 授予裁剪应用读写输出 Uri 的权限
        val resInfo = mContext.packageManager.resolveActivity(intent, 0)
        if (resInfo != null) {
            mContext.grantUriPermission(resInfo.activityInfo.packageName,
                    destination,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }

        startActivityForResult(intent, 112)
    }

    /**
     * Stores a new background URI string and redraws the header. The previous background is
     * deleted only when it differs from the new one. When a crop writes back to the same URI, the
     * paths are equal and the freshly cropped file is kept.
     */
    private fun saveBackgroundPath(path: String) {
        val oldPath = AppPrefs.getHomeHeaderBg()
        if (!oldPath.isNullOrEmpty() && oldPath != path) {
            try {
                mContext.contentResolver.delete(Uri.parse(oldPath), null, null)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
            Logger.info("删除旧的首页背景：${File(oldPath).delete()}")
        }
        AppPrefs.setHomeHeaderBg(path)
        updateHeaderBackground()
    }

    /**
     * Runs asynchronously, requesting page pageIndex + 1 with 40 rows and incrementing pageIndex
     * only on success. For example, a reset sets pageIndex to 0, requests page 1 and leaves
     * pageIndex at 1; a later load-more requests page 2. An empty page ends load-more, and an
     * error marks the load as failed so the adapter can offer a retry.
     */
    private fun loadData(loadMore: Boolean) {
        // With loadMore false the list restarts from page one: the page counter is reset, the data is
        // replaced and the list scrolls to the top. With loadMore true (the load-more callback) the
        // next page is appended.
        if (!loadMore) {
            pageIndex = 0
        }
        if (showTransfers) {
            // The transfer query also receives the date of the last row currently in the adapter
            // (an empty string when the list is empty). On a reset this is read before the adapter
            // is replaced.
            AccountBookRepository.getInstance().getBalanceChangeDetailFlowable(pageIndex + 1, 40, getLastRecordDate())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                    .subscribe({ records ->
                        pageIndex++
                        if (loadMore) {
                            adapter.addData(records as Collection<Any>)
                        } else {
                            adapter.setNewData(records)
                            scrollToTop()
                        }
                        if (records.isEmpty()) {
                            adapter.loadMoreEnd()
                        } else {
                            adapter.loadMoreComplete()
                        }
                    }) { throwable ->
                        throwable.printStackTrace()
                        adapter.loadMoreFail()
                    }
        } else {
            AccountBookRepository.getInstance().getMonthRecordDetailFlowable(pageIndex + 1, 40)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                    .subscribe({ records ->
                        pageIndex++
                        if (loadMore) {
                            adapter.addData(records as Collection<Any>)
                        } else {
                            adapter.setNewData(records)
                            scrollToTop()
                        }
                        if (records.isEmpty()) {
                            adapter.loadMoreEnd()
                        } else {
                            adapter.loadMoreComplete()
                        }
                    }) { throwable ->
                        throwable.printStackTrace()
                        adapter.loadMoreFail()
                    }
        }
    }

    /**
     * load next page for local data
     */
    private fun loadNextPage() {
        // Synchronous page load used once by initView. pageIndex is incremented before the query,
        // so from 0 it loads page 1. It always replaces the adapter data rather than appending to
        // it.
        val nextPageRecords: List<Any?>
        if (showTransfers) {
            pageIndex++
            nextPageRecords = AccountBookRepository.getInstance()
                .getBalanceChangeDetailPage(pageIndex, 40)
        } else {
            pageIndex++
            nextPageRecords = AccountBookRepository.getInstance()
                .loadMonthRecordDetailPage(pageIndex, 40)
        }
        adapter.setNewData(nextPageRecords)
        adapter.loadMoreComplete()
    }

    /**
     * Returns the date of the last adapter row, or an empty string when the adapter has no rows or
     * the row is of another type. A header row yields its header text, a record row yields the
     * record's createDate, and a transfer yields its change time formatted as yyyy-MM-dd.
     */
    private fun getLastRecordDate(): String {
        var date = ""
        if (adapter.data.isEmpty()) {
            return date
        }
        val last = adapter.data.last()
        date = when (last) {
            is MonthRecordDetail -> {
                if (last.isHeader) {
                    last.header
                } else {
                    (last.t as Record).createDate
                }
            }
            is Record -> last.createDate
            is TransferBean -> {DateUtil.formatDate(last.balanceChangeNote.changeAt, "yyyy-MM-dd")}
            else -> date
        }
        return date
    }

    /**
     * The tour starts only while the fragment is added and visible, the tour preference is set,
     * and highlightBudget is still null, so repeated resumes do not stack tours. The list is
     * scrolled to the top and the highlights are posted 150 ms later on the current thread's
     * looper.
     */
    override fun onResume() {
        super.onResume()
        // Starts the tour only when AppPrefs.isTourHome() is set and highlightBudget is still null,
        // so repeated calls do not stack tours. The list is scrolled to the top first, and the
        // highlights appear 150 ms later.
        if (isVisible && AppPrefs.isTourHome() && isAdded && highlightBudget == null) {
            scrollToTop()
            Handler().postDelayed({ showHighlights() }, 150)
        }
    }

    // 首次引导：依次高亮余额、收支统计和记账按钮
    private fun showHighlights() {
        // Uses the same monitor as the synchronized dismissHighlights, and the null check is
        // repeated inside it. All three tours are built here, but only the budget tour is shown;
        // each later step is shown from the previous step's overlay click.
        synchronized(this) {
            if (highlightBudget == null && isAdded) {
                val textHintColor = ContextCompat.getColor(mContext, R.color.text_secondary)
                val accentColor = ThemeManager.resolveColorAttr(mContext, R.attr.colorAccent)
                val textColor = ContextCompat.getColor(mContext, R.color.text_primary_dark)
                highlightBudget = Tour.create(requireActivity()) {
                    tip {
                        text { getString(R.string.highlight_home_budget_tip) }
                        textColor { textColor }
                        backgroundColor { accentColor }
                        gravity {}
                        shadow {}
                        enterAnimation {
                            // Each tip slides up from 200 px below its final position over 600 ms,
                            // with a bounce, and stays at the end position.
                            TranslateAnimation(
                                0F,
                                0F,
                                200F,
                                0F
                            ).apply {
                                duration = 600
                                fillAfter = true
                                interpolator = BounceInterpolator()
                            }
                        }
                    }
                    overlay {
                        // The hole around the target is shifted up by 10 dp; only this first step
                        // also pads it by 12.
                        holeOffsets(0, -DensityUtil.dp2px(mContext, 10F))
                        holePadding(12)
                        disableClickThroughHole {}
                        backgroundColor { textHintColor }
                        onClickListener {
                            View.OnClickListener {
                                highlightBudget?.dismiss()
                                // Moves the tour to the income and expense block.
                                highlightStatement?.showOn(ll_simple_statement!!)
                            }
                        }
                    }
                }

                highlightStatement = Tour.create(requireActivity()) {
                    tip {
                        text { getString(R.string.highlight_home_statement_tip) }
                        textColor { textColor }
                        backgroundColor { accentColor }
                        gravity {}
                        shadow {}
                        enterAnimation {
                            TranslateAnimation(
                                0F,
                                0F,
                                200F,
                                0F
                            ).apply {
                                duration = 600
                                fillAfter = true
                                interpolator = BounceInterpolator()
                            }
                        }
                    }
                    overlay {
                        holeOffsets(0, -DensityUtil.dp2px(mContext, 10F))
                        disableClickThroughHole {}
                        backgroundColor { textHintColor }
                        onClickListener {
                            View.OnClickListener {
                                highlightStatement?.dismiss()
                                // Moves the tour to the FAB, the last step.
                                highlightFab?.showOn(fab)
                            }
                        }
                    }
                }

                highlightFab = Tour.create(requireActivity()) {
                    tip {
                        text { getString(R.string.highlight_home_fab_tip) }
                        textColor { textColor }
                        backgroundColor { accentColor }
                        gravity {}
                        shadow {}
                        enterAnimation {
                            TranslateAnimation(
                                0F,
                                0F,
                                200F,
                                0F
                            ).apply {
                                duration = 600
                                fillAfter = true
                                interpolator = BounceInterpolator()
                            }
                        }
                    }
                    overlay {
                        backgroundColor { textHintColor }
                        onClickListener {
                            View.OnClickListener {
                                highlightFab?.dismiss()
                                // Finishing the last step runs the common teardown, which also
                                // clears the tour preference.
                                dismissHighlights()
                            }
                        }
                    }
                }
                // The budget number is the first target. The !! relies on bindViews having set it.
                highlightBudget?.showOn(budgetBalanceNum!!)
            }
        }
    }

    /** 结束首次引导（如果正在展示） */
    @Synchronized
    private fun dismissHighlights() {
        // Called on FAB and statement taps as well as at the end of the tour, so any of these ends
        // the whole tour at once. Calling it when no tour exists only clears the preference and
        // the already-null fields.
        highlightBudget?.dismiss()
        highlightStatement?.dismiss()
        highlightFab?.dismiss()
        // Clearing the tour flag keeps the tour from starting again. Resetting the fields allows
        // the guard in onResume() to pass only if the flag is set again.
        AppPrefs.setTourHome(false)
        highlightBudget = null
        highlightStatement = null
        highlightFab = null
    }

    /**
     * With a stored background URI, the image is loaded as a bitmap with Glide's memory and disk
     * caches both skipped, so an image rewritten at the same URI is always read again. Load
     * failures and cleared resources fall back to the colorful or plain theme drawable. Without a
     * stored URI, the theme drawable and theme colors are restored directly.
     */
    private fun updateHeaderBackground() {
        val path = AppPrefs.getHomeHeaderBg()
        if (!path.isNullOrEmpty()) {
            GlideApp.with(this)
                    .asBitmap()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .load(AppPrefs.getHomeHeaderBg())
                    .into(object : CustomViewTarget<View, Bitmap>(header) {
                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            if (AppPrefs.isColorful()) {
                                header?.setBackgroundResource(R.drawable.side_nav_bar_colorful)
                            } else {
                                header?.setBackgroundResource(R.drawable.side_nav_bar)
                            }
                        }

                        override fun onResourceCleared(placeholder: Drawable?) {
                            if (AppPrefs.isColorful()) {
                                header?.setBackgroundResource(R.drawable.side_nav_bar_colorful)
                            } else {
                                header?.setBackgroundResource(R.drawable.side_nav_bar)
                            }
                        }

                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            if (header == null) {
                                return
                            }
                            // The bitmap becomes the header background first. Palette then derives
                            // the text colors asynchronously, so the old colors stay until
                            // onGenerated runs.
                            ViewCompat.setBackground(header, BitmapDrawable(mContext.resources, resource))
                            Palette.from(resource).generate(object : Palette.PaletteAsyncListener {
                                override fun onGenerated(palette: Palette?) {
                                    if (palette != null) {
                                        // The swatch is chosen in order: vibrant, then muted, then
                                        // dark vibrant, then the first available swatch. If none
                                        // exists, headerColors and the views are left unchanged.
                                        val swatch = palette.vibrantSwatch
                                                ?: (palette.mutedSwatch
                                                        ?: (palette.darkVibrantSwatch
                                                                ?: palette.swatches.firstOrNull()))
                                        if (swatch != null) {
                                            // The label uses the swatch's title text color at
                                            // alpha 222 and the title uses the same color fully
                                            // opaque. For example, a white text color gives a
                                            // label of 0xDEFFFFFF and a title of 0xFFFFFFFF, which
                                            // is the -0x1 tested below.
                                            val labelColor = ColorUtils.setAlphaComponent(swatch.titleTextColor, 222)
                                            val titleColor = ColorUtils.setAlphaComponent(labelColor, 255)
                                            headerColors[1] = labelColor
                                            headerColors[4] = swatch.rgb
                                            headerColors[0] = titleColor
                                            // A white title selects the _dark variants of the
                                            // income and expense colors and reports
                                            // isDarkBackground as false; any other title color
                                            // selects the normal variants and reports true.
                                            if (titleColor == -0x1) {
                                                // 白色背景使用主题的颜色，否则text太淡
                                                isDarkBackground = false
                                                headerColors[2] = ContextCompat.getColor(mContext, R.color.inTextColor_dark)
                                                headerColors[3] = ContextCompat.getColor(mContext, R.color.outTextColor_dark)
                                            } else {
                                                isDarkBackground = true
                                                headerColors[2] = ContextCompat.getColor(mContext, R.color.inTextColor)
                                                headerColors[3] = ContextCompat.getColor(mContext, R.color.outTextColor)
                                            }
                                            if (mActivity is MainActivity) {
                                                (mActivity as MainActivity).setTodayVisible(isDarkBackground)
                                            }
                                            applyToolbarColors()
                                        }
                                    }
                                }

                            })

                        }
                    })
        } else {
            if (AppPrefs.isColorful()) {
                header.setBackgroundResource(R.drawable.side_nav_bar_colorful)
            } else {
                header.setBackgroundResource(R.drawable.side_nav_bar)
            }
            // These are the same theme colors as the lazy initializer, written back because an
            // earlier image may have replaced them in place.
            headerColors[1] = ThemeManager.resolveColorAttr(mContext, android.R.attr.textColorPrimaryInverse)
            headerColors[0] = ColorUtils.setAlphaComponent(headerColors[1], 255)
            headerColors[2] = ThemeManager.resolveColorAttr(mContext, R.attr.inTextColor)
            headerColors[3] = ThemeManager.resolveColorAttr(mContext, R.attr.outTextColor)
            headerColors[4] = ThemeManager.resolveColorAttr(mContext, R.attr.colorPrimary)
            applyToolbarColors()
            isDarkBackground = false
            if (mActivity is MainActivity) {
                (mActivity as MainActivity).setTodayVisible(isDarkBackground)
            }
        }
    }
}
