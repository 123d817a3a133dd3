/*
 * Searches stored account records by keyword, date range and type, and pages the results ten at a
 * time into a list with record, category, income, expenditure and balance totals. The query text,
 * the type spinner, closing a date picker and scrolling to load more all go through search. Search
 * reads the current widgets via buildFilter and asks the repository for one page on an IO thread,
 * with the result handled on the main thread. The page field is shared state: a fresh search
 * resets it to 0, and it only moves forward after a load succeeds. Category events call reloadAll,
 * which fetches page 1 sized to page × 10 records, so the pages already shown come back in one
 * request.
 */
package com.velneria.accountbook.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.velneria.accountbook.base.BaseActivity
import com.velneria.accountbook.data.AccountBookRepository
import com.velneria.accountbook.event.CategoriesChangedEvent
import com.velneria.accountbook.event.CategoryChangedEvent
import com.velneria.accountbook.event.EventBus
import com.velneria.accountbook.adapter.RecordListAdapter
import com.velneria.accountbook.model.LocalSearchFilterBean
import com.velneria.accountbook.util.DateUtil
import com.velneria.accountbook.util.KeyboardUtils
import com.velneria.accountbook.util.MoneyFormatter
import com.velneria.accountbook.util.ToastUtil
import com.velneria.accountbook.ui.dialog.picker.date.DatePickerDialog
import com.velneria.meirisheng.R
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_search.*

class SearchActivity : BaseActivity() {

    /**
     *  跳转到搜索界面
     */
    companion object {

        /**
         * Lets Java callers pass only a context. The keyword is put in the "keyWord" extra only
         * when it is non-empty, and onCreateOptionsMenu reads it back under that key to fill in
         * the query.
         */
        @JvmOverloads
        fun launch(context: Context, keyWord: String? = null) {
            val intent = Intent(context, SearchActivity::class.java)
            if (!TextUtils.isEmpty(keyWord)) {
                val bundle = Bundle()
                bundle.putString("keyWord", keyWord)
                intent.putExtras(bundle)
            }
            context.startActivity(intent)
        }
    }

    // Any category change reloads the whole shown result set through reloadAll instead of
    // resetting to page one.
    fun onEventMainThread(event: CategoriesChangedEvent) {
        reloadAll()
    }

    // Number of the last page that loaded; 0 means nothing is loaded yet. search asks for page +
    // 1, so after two loads page is 2 and the next load-more asks for page 3.
    private var page = 0

    fun onEventMainThread(event: CategoryChangedEvent) {
        reloadAll()
    }

    private val adapter: RecordListAdapter = RecordListAdapter()
    // Set only when the options menu is created; until then buildFilter gets a null keyword.
    private var searchView: SearchView? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_search
    }

    override fun getMenuId(): Int {
        return R.menu.menu_activity_search
    }

    override fun initData() {
        super.initData()
        EventBus.register(this)
        setupToolbar("")
        // Shows zero totals before any search has run, since all four statistics parameters
        // default to 0.
        updateStatistics()
        list.layoutManager = LinearLayoutManager(mContext)
        adapter.emptyView = View.inflate(mContext, R.layout.empty_search, null)
        // Load-more calls search with append set, so it asks for the next page instead of starting
        // over.
        adapter.setOnLoadMoreListener({ search(true) }, list)
        list.adapter = adapter
        // Returning false leaves the touch unconsumed, so scrolling and clicks still work after
        // the keyboard is hidden.
        val hideKeyboardOnTouch = { _: View, _: MotionEvent ->
            KeyboardUtils.hideKeyboard(this@SearchActivity)
            false
        }
        list.setOnTouchListener(hideKeyboardOnTouch)
        ll_header.setOnTouchListener(hideKeyboardOnTouch)
        ll_header.setOnClickListener(this)
        tv_start_time.setOnClickListener(this)
        tv_end_time.setOnClickListener(this)
        // Changing the type, or losing the selection, reruns the search from page one and moves
        // focus from the search field to the list.
        spinner_type.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                search(false)
                KeyboardUtils.hideKeyboard(this@SearchActivity)
                list.requestFocus()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                search(false)
                KeyboardUtils.hideKeyboard(this@SearchActivity)
                list.requestFocus()
            }
        }

    }

    override fun scrollToTop() {
        super.scrollToTop()
        list.scrollToPosition(0)
        // Also expands the app bar with animation, as the header tap in onClick does.
        app_bar.setExpanded(true, true)
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.tv_start_time -> {
                // The cast holds because only the two date TextViews are registered for these ids.
                showDatePicker(v as TextView, true)
            }
            R.id.tv_end_time -> {
                showDatePicker(v as TextView, false)
            }
            R.id.ll_header -> {
                list.scrollToPosition(0)
                app_bar.setExpanded(true, true)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val created = super.onCreateOptionsMenu(menu)
        searchView = menu.findItem(R.id.menu_search).actionView as SearchView
        // Expands the search field at once rather than leaving it collapsed in the toolbar.
        searchView?.onActionViewExpanded()
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves SearchView to do its default submit handling after search
            // runs.
            override fun onQueryTextSubmit(query: String): Boolean {
                search()
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                search()
                return true
            }

        })
        searchView?.queryHint = getString(R.string.entry_key_word_to_search)
        val keyWord = extras?.getString("keyWord")
        if (keyWord != null && keyWord.isNotEmpty()) {
            // Setting the text fires onQueryTextChange, so the launch keyword is searched without
            // any typing.
            searchView?.setQuery(keyWord, true)
        }
        return created
    }

    private fun reloadAll() {
        // After three loaded pages this is one request for up to 30 records, which replaces the
        // list.
        AccountBookRepository.getInstance()
            .searchRecords(buildFilter(), 1, page * 10)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
            .subscribe({ localSearchBean ->

                adapter.setNewData(localSearchBean.list)

                if (localSearchBean.list.size < 10) {
                    adapter.loadMoreEnd()
                } else {
                    adapter.loadMoreComplete()
                }

                // page is not changed here, so a later load-more carries on after the pages
                // already shown.
                updateStatistics(
                    localSearchBean.sumOfRecord,
                    localSearchBean.sumOfCategory,
                    localSearchBean.sumOfIn,
                    localSearchBean.sumOfOut
                )

                KeyboardUtils.hideKeyboard(this@SearchActivity)
            }, {
                adapter.loadMoreFail()
                it.printStackTrace()
                ToastUtil.showToastRes(R.string.error_on_search)
            })
    }

    private fun search(append: Boolean = false) {

        // A fresh search starts from page 0, so the request below asks for page 1; with append the
        // counter is kept and the next page is requested.
        if (!append) this.page = 0

        val filter = buildFilter()

        // When the filter reports empty, the list and totals are cleared and no request is made.
        if (filter.isEmpty()) {
            adapter.setNewData(null)
            page = 0
            updateStatistics()
            return
        }

        // A start date after the end date clears the results the same way; the toast for this case
        // comes from the date picker's dismiss handler.
        if (isDateRangeInvalid()) {
            adapter.setNewData(null)
            page = 0
            updateStatistics()
            return
        }

        AccountBookRepository.getInstance()
            .searchRecords(filter, page + 1, 10)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
            .subscribe({ localSearchBean ->

                if (localSearchBean.page == 1) {
                    // The first page replaces the list and scrolls to the top; later pages are
                    // appended.
                    adapter.setNewData(localSearchBean.list)
                    list.scrollToPosition(0)
                } else {
                    adapter.addData(localSearchBean.list)
                }

                // Fewer than 10 records means the last page was reached, so load-more stops;
                // exactly 10 leaves it on, and an empty next page then ends it.
                if (localSearchBean.list.size < 10) {
                    adapter.loadMoreEnd()
                } else {
                    adapter.loadMoreComplete()
                }
                // The counter follows a successful load only, so a failed load-more retries the
                // same page; a submitted query runs twice (text change and submit), both page 1.
                this.page = localSearchBean.page
                updateStatistics(
                    localSearchBean.sumOfRecord,
                    localSearchBean.sumOfCategory,
                    localSearchBean.sumOfIn,
                    localSearchBean.sumOfOut
                )
            }, {
                adapter.loadMoreFail()
                it.printStackTrace()
                ToastUtil.showToastRes(R.string.error_on_search)
            })
    }

    private fun buildFilter(): LocalSearchFilterBean {
        // Each TextView holds a prompt string until a date is picked, so the prompt is turned into
        // null, meaning that bound is unset.
        var startDate: CharSequence? = tv_start_time.text
        var endDate: CharSequence? = tv_end_time.text
        startDate =
            if (TextUtils.equals(startDate, getString(R.string.choose_star_date))) null else startDate
        endDate =
            if (TextUtils.equals(endDate, getString(R.string.choose_end_date))) null else endDate
        val keyWord = searchView?.query
        // The spinner position is passed as the type, so each index means whatever entry sits at
        // that position in the spinner.
        val type = spinner_type.selectedItemPosition
        return LocalSearchFilterBean(keyWord, startDate, endDate, type)
    }

    private fun updateStatistics(
        sumOfRecord: Int = 0,
        sumOfCategory: Int = 0,
        sumOfIn: Double = 0.0,
        sumOfOut: Double = 0.0
    ) {
        // The third value is the balance, income minus expenditure: 1200.0 in and 450.5 out shows
        // 749.5 formatted by MoneyFormatter.
        tv_statistics.text = getString(
            R.string.statistics,
            sumOfRecord,
            sumOfCategory,
            MoneyFormatter.format(sumOfIn - sumOfOut)
        )
        tv_in_sum.text = getString(R.string.income, MoneyFormatter.format(sumOfIn))
        tv_out_sum.text = getString(R.string.expenditure, MoneyFormatter.format(sumOfOut))
    }

    private fun showDatePicker(textView: TextView, isStart: Boolean) {
        val dialog = DatePickerDialog(mContext)
        dialog.setTitle(getString(R.string.choose_date))
        // Starts the dialog from the current text, which may be the prompt rather than a date.
        dialog.setDate(textView.text.toString())
        // An empty selection puts the prompt back, so buildFilter and isDateRangeInvalid treat
        // that bound as unset.
        dialog.setOnDateSelected {
            if (!TextUtils.isEmpty(it)) {
                textView.text = it
            } else {
                textView.text = getString(if (isStart) R.string.choose_star_date else R.string.choose_end_date)
            }
        }
        dialog.setOnReset {
            textView.text = getString(if (isStart) R.string.choose_star_date else R.string.choose_end_date)
        }
        // Every dismissal reruns the search from page one, whether a date was picked, reset or
        // left alone. An inverted range gets the toast here, and search then clears the results.
        dialog.setOnDismiss {

            if (isDateRangeInvalid()) {
                ToastUtil.showToastRes(R.string.star_time_after_end_time)
            }

            search(false)
            KeyboardUtils.hideKeyboard(this@SearchActivity)
            list.requestFocus()

        }
        dialog.show()
    }

    // Only a range with both bounds can be invalid: a missing bound, or a date DateUtil cannot
    // parse, counts as valid. Equal start and end dates pass, because only a start strictly after
    // the end fails.
    private fun isDateRangeInvalid(): Boolean {
        var startTime: CharSequence? = tv_start_time.text
        var endTime: CharSequence? = tv_end_time.text
        startTime =
            if (TextUtils.equals(startTime, getString(R.string.choose_star_date))) null else startTime
        endTime =
            if (TextUtils.equals(endTime, getString(R.string.choose_end_date))) null else endTime

        if (startTime.isNullOrEmpty() || endTime.isNullOrEmpty()) {
            return false
        }

        val startDate = DateUtil.parseDate(startTime.toString())
        val endDate = DateUtil.parseDate(endTime.toString())

        if (startDate != null && endDate != null) {
            if (startDate.after(endDate)) {
                return true
            }
        }
        return false
    }

}
