/*
 * Shows the user's pay accounts in a reorderable list under a collapsing app bar that displays
 * their total balance. initData wires everything in order: event registration, the app bar
 * listener, the adapter with click and drag handling, then a LiveData observer from
 * AccountBookRepository that fills the adapter, formats the total into balanceText and refreshes
 * the title. The event handlers drop that observer and re-subscribe to a fresh query, so
 * payAccountObserver must be assigned before any of them run. The expanded flag and balanceText
 * are shared between the app bar listener, the observer and updateTitle, and a first-run tour is
 * shown once until cancelTour records it as seen.
 */
package com.velneria.accountbook.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.animation.BounceInterpolator
import android.view.animation.TranslateAnimation
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback
import com.chad.library.adapter.base.listener.OnItemDragListener
import com.google.android.material.appbar.AppBarLayout
import com.velneria.meirisheng.R
import com.velneria.accountbook.base.BaseActivity
import com.velneria.accountbook.event.AccountChangedEvent
import com.velneria.accountbook.event.PayAccountBalanceChangedEvent
import com.velneria.accountbook.event.CategoryChangedEvent
import com.velneria.accountbook.event.EventBus
import com.velneria.accountbook.adapter.PayAccountManagerAdapter
import com.velneria.accountbook.data.AccountBookRepository
import com.velneria.accountbook.model.DatabaseEntity.PayAccount
import com.velneria.accountbook.ui.activity.add.AddPayAccountActivity
import com.velneria.accountbook.ui.activity.add.AddRecordAndTransferAccountActivity
import com.velneria.accountbook.ui.activity.detail.PayAccountDetailActivity
import com.velneria.accountbook.util.AppPrefs
import com.velneria.accountbook.util.Logger
import com.velneria.accountbook.util.MoneyFormatter
import com.velneria.accountbook.util.ThemeManager
import com.velneria.accountbook.util.ToastUtil
import com.velneria.behavior.LHBHideBottomViewOnScrollBehavior
import guide.tour.Tour
import kotlinx.android.synthetic.main.activity_pay_account_manager.*
import kotlin.math.abs

class PayAccountManagerActivity : BaseActivity() {

    private val accountAdapter: PayAccountManagerAdapter = PayAccountManagerAdapter()
    /**
     * Starts true and only changes when the bar reaches fully expanded or fully collapsed, so it
     * tells which title variant is showing.
     */
    private var expanded = true
    /**
     * Last formatted total; it stays empty until the first emission, so collapsing before data
     * arrives gives a title with empty parentheses.
     */
    private var balanceText = ""
    private lateinit var payAccountObserver: Observer<List<PayAccount>>
    private var payAccountLiveData: LiveData<List<PayAccount>>? = null
    private var tourGuide: Tour? = null

    /**
     * Called on overlay click, item click and drag start; clearing the preference means the tour
     * is not offered again on later launches.
     */
    @Synchronized
    private fun cancelTour() {
        tourGuide?.dismiss()
        tourGuide = null
        AppPrefs.setTourPayManager(false)
    }

    @Synchronized
    private fun showTour() {
        // Null when the list has not laid out any row yet or is empty, in which case no tour is
        // created.
        val firstView = list.getChildAt(0)
        if (tourGuide == null && firstView != null) {
            val textGrayColor = ContextCompat.getColor(mContext, R.color.text_secondary)
            val accentColor = ThemeManager.resolveColorAttr(mContext, R.attr.colorAccent)
            val tipTextColor = ContextCompat.getColor(mContext, R.color.text_primary_dark)
            tourGuide = Tour.create(this) {
                tip {
                    text { getString(R.string.tour_pay_manager_tip) }
                    textColor { tipTextColor }
                    backgroundColor { accentColor }
                    gravity { Gravity.BOTTOM }
                    shadow { true }
                    enterAnimation {
                        // Slides the tip up from 200 px below its resting spot, bouncing on
                        // arrival and staying in place afterwards.
                        val translateAnimation = TranslateAnimation(0.0F, 0.0F, 200.0F, 0F)
                        translateAnimation.duration = 600
                        translateAnimation.fillAfter = true
                        translateAnimation.interpolator = BounceInterpolator()
                        translateAnimation
                    }
                }

                overlay {
                    disableClick { false }
                    disableClickThroughHole { false }
                    backgroundColor { textGrayColor }
                    onClickListener {
                        View.OnClickListener { this@PayAccountManagerActivity.cancelTour() }
                    }
                }
            }
            // Safe to assert non-null because it was assigned just above inside the same
            // synchronized block.
            tourGuide!!.showOn(firstView)
        }
    }

    override fun scrollToTop() {
        super.scrollToTop()
        // The FAB may have been hidden by scrolling, so it is slid back into view along with the
        // list scroll and app bar expansion.
        val behavior: LHBHideBottomViewOnScrollBehavior? =
            (fab_add.layoutParams as CoordinatorLayout.LayoutParams).behavior as LHBHideBottomViewOnScrollBehavior?
        behavior?.slideUp()
        list.smoothScrollToPosition(0)
        app_bar.setExpanded(true, true)
    }

    override fun onClick(view: View) {
        super.onClick(view)
        if (view.id == R.id.fab_add) {
            AddPayAccountActivity.start(mContext, null)
        }
    }

    fun onEventMainThread(balanceChangedEvent: PayAccountBalanceChangedEvent) {
        // Removing observers first keeps a single observer feeding the adapter; the new LiveData
        // reloads accounts with the updated balances.
        payAccountLiveData?.removeObservers(this)
        payAccountLiveData = AccountBookRepository.getInstance().observePayAccounts()
        payAccountLiveData?.observe(this, payAccountObserver)
    }

    // posted when a transfer is deleted from its detail screen
    fun onEventMainThread(accountChangedEvent: AccountChangedEvent) = onEventMainThread(PayAccountBalanceChangedEvent())

    fun onEventMainThread(categoryChangedEvent: CategoryChangedEvent) {
        payAccountLiveData?.removeObservers(this)
        payAccountLiveData = AccountBookRepository.getInstance().observePayAccounts()
        payAccountLiveData?.observe(this, payAccountObserver)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.transfer_accounts) {
            // Scale-up animation starts at the toolbar's top-right corner (x = toolbar width, y =
            // 0) from a zero-size rect.
            AddRecordAndTransferAccountActivity.startWithRecord(
                mContext, null, 1, ActivityOptionsCompat.makeScaleUpAnimation(
                    toolbar, toolbar.width, 0, 0, 0
                )
            )
        }
        // Other items, including ones this method also handled, still reach the base
        // implementation.
        return super.onOptionsItemSelected(item)
    }

    override fun getLayoutId(): Int = R.layout.activity_pay_account_manager

    override fun getMenuId(): Int = R.menu.activity_pay_account

    override fun initData() {
        super.initData()
        setupToolbarTitle(R.string.pay_account_manager)
        // Registration lets the onEventMainThread overloads receive posted events, including the
        // one this screen posts after a drag.
        EventBus.register(this)
        // The collapsing layout's own title is turned off so the toolbar title set by updateTitle
        // is the only one shown.
        toolbar_layout.isTitleEnabled = false
        app_bar.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                // Example with totalScrollRange 300: offset 0 while collapsed sets nowExpanded
                // true; offset -300 while expanded leaves it false; offset -150 returns, so the
                // title only changes at the two extremes.
                var nowExpanded = false
                when {
                    verticalOffset == 0 -> if (expanded) {
                        return
                    } else {
                        nowExpanded = true
                    }
                    // Fully collapsed while already collapsed returns. Otherwise nowExpanded stays false and
                    // the collapsed title is shown.
                    abs(verticalOffset) >= appBarLayout.totalScrollRange -> if (!expanded) {
                        return
                    }
                    else -> return
                }

                expanded = nowExpanded
                updateTitle(nowExpanded)
            }
        })

        list.layoutManager = LinearLayoutManager(mContext)
        list.adapter = accountAdapter
        accountAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                cancelTour()
                // Position indexes the adapter's current data, which drag reordering keeps in
                // display order.
                val id = accountAdapter.data[position].id
                PayAccountDetailActivity.start(mContext, id)
            }
        })
        fab_add.setOnClickListener(this)

        // The callback moves entries inside accountAdapter.data while dragging, so the list is
        // already reordered when the drag ends.
        val callback = ItemDragAndSwipeCallback(accountAdapter)
        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(list)
        //item拖动监听
        val onItemDragListener = object : OnItemDragListener {
            override fun onItemDragMoving(source: RecyclerView.ViewHolder, from: Int, target: RecyclerView.ViewHolder, to: Int) {
            }

            override fun onItemDragEnd(viewHolder: RecyclerView.ViewHolder, pos: Int) {
                Logger.log("onItemDragEnd:$pos")
                // Resets the row background that may have been changed while it was lifted.
                viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT)
                val list = accountAdapter.data
                // Renumbers in current order, 1-based: after dragging the third of three accounts
                // to the top, it gets serialNumber 1 and the others 2 and 3.
                for ((index, item) in list.withIndex()) {
                    item.serialNumber = index + 1
                }
                AccountBookRepository.getInstance().updatePayAccounts(list)
                // This activity receives its own event, which re-subscribes and reloads the list
                // from the stored order.
                EventBus.post(PayAccountBalanceChangedEvent())
            }

            override fun onItemDragStart(viewHolder: RecyclerView.ViewHolder, pos: Int) {
                cancelTour()
                Logger.log("onItemDragStart:$pos")
                ToastUtil.showToastRes(R.string.drag_to_change_the_sorting)
            }
        }
        accountAdapter.enableDragItem(itemTouchHelper)
        accountAdapter.setOnItemDragListener(onItemDragListener)

        payAccountLiveData = AccountBookRepository.getInstance().observePayAccounts()
        payAccountObserver = Observer<List<PayAccount>> { accounts ->
            accountAdapter.setNewData(accounts)
            // The total comes from the adapter's data, so setNewData must run before this line.
            balanceText = MoneyFormatter.format(accountAdapter.getInclusiveTotal())
            tv_all_balance.text = balanceText
            // Reapplies the current state so a collapsed title picks up the new balance.
            updateTitle(expanded)
        }
        payAccountLiveData?.observe(this, payAccountObserver)

        if (AppPrefs.isTourPayManager()) {
            // The 150 ms delay gives the list a chance to lay out its first row; if none exists
            // yet, showTour does nothing.
            Handler().postDelayed({ showTour() }, 150)
        }
    }

    /**
     * Expanded shows the plain title; collapsed appends the balance in parentheses, e.g.
     * balanceText "500" gives the title followed by "(500)".
     */
    private fun updateTitle(isExpanded: Boolean) {
        if (isExpanded) {
            setupToolbarTitle(R.string.pay_account_manager)
        } else {
            setupToolbar(
                getString(R.string.pay_account_manager) + "(" + balanceText + ")"
            )
        }
    }

    companion object {
        /**
         * Plain launch with no extras, so the screen always loads all pay accounts from the
         * repository.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, PayAccountManagerActivity::class.java))
        }
    }

}
