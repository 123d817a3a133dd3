/*
 * Runs the user centre screen, which shows record, category and pay-account counts, the budget
 * balance, the first day of the month and the user's nickname and avatar, and sends taps on these
 * to other activities, dialogs and a bottom sheet. The counts come from repository LiveData
 * observed with the fragment as lifecycle owner. The balance, first-day and user-info views are
 * refreshed by the onEventMainThread handlers once initView registers with EventBus. Deleting all
 * records needs three confirmations across onClick and delete before deleteAllRecords runs inside
 * the repository's execute block. A one-time tour over the counts row is scheduled from
 * setUserVisibleHint, and its handle and flag are guarded by a lock on this.
 */
package com.velneria.accountbook.ui.fragment

import android.annotation.SuppressLint
import android.os.Build
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.bumptech.glide.request.RequestOptions
import com.velneria.accountbook.MainActivity
import com.velneria.accountbook.base.BaseFragment
import com.velneria.accountbook.data.AccountBookRepository
import com.velneria.accountbook.event.AllRecordsDeletedEvent
import com.velneria.accountbook.event.BalanceChangedEvent
import com.velneria.accountbook.event.CategoryChangedEvent
import com.velneria.accountbook.event.EventBus
import com.velneria.accountbook.event.FirstDayChangedEvent
import com.velneria.accountbook.event.UserInfoChangedEvent
import com.velneria.accountbook.util.AppPrefs
import com.velneria.accountbook.util.DensityUtil
import com.velneria.accountbook.util.ThemeManager
import com.velneria.accountbook.util.ToastUtil
import com.velneria.accountbook.ui.activity.AutoBackupHistoryActivity
import com.velneria.accountbook.ui.activity.BudgetHistoryActivity
import com.velneria.accountbook.ui.activity.CategoryManagerActivity
import com.velneria.accountbook.ui.activity.PayAccountManagerActivity
import com.velneria.accountbook.ui.activity.SearchActivity
import com.velneria.accountbook.ui.activity.UserInfoActivity
import com.velneria.accountbook.ui.dialog.ExportAndImportSheet
import com.velneria.accountbook.ui.dialog.FirstDayDialog
import com.velneria.accountbook.util.glide.GlideApp
import com.velneria.meirisheng.R
import guide.tour.Tour
import java.util.HashMap

class UserCentreFragment : BaseFragment() {

    /**
     * Handle of the guide now on screen, or null. Only showNumbersGuide sets it and only
     * dismissNumbersGuide clears it, both inside synchronized(this).
     */
    private var numbersGuide: Tour? = null

    /**
     * Created lazily by findCachedView. A null stored for an id reads the same as a miss, so that
     * id is looked up again on each call.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Both branches clear the records, show the same toast and post the same three events. Only
     * the reset path also calls dropStaleBalanceChangeNotes, and only the other path first marks the data as
     * not synced.
     */
    private fun deleteAllRecords(resetBalance: Boolean) {
        // In both branches the events are posted after clearRecords, so a subscriber such as this
        // fragment's BalanceChangedEvent handler reads the balance from the cleared data.
        AccountBookRepository.getInstance().execute {
            if (resetBalance) {
                AccountBookRepository.getInstance().clearRecords()
                AccountBookRepository.getInstance().dropStaleBalanceChangeNotes()
                ToastUtil.showToastRes(R.string.delete_all_success_tip)
                EventBus.post(BalanceChangedEvent())
                EventBus.post(CategoryChangedEvent())
                EventBus.post(AllRecordsDeletedEvent())
            } else {
                AccountBookRepository.getInstance().setSyncedState(false)
                AccountBookRepository.getInstance().clearRecords()
                ToastUtil.showToastRes(R.string.delete_all_success_tip)
                EventBus.post(BalanceChangedEvent())
                EventBus.post(CategoryChangedEvent())
                EventBus.post(AllRecordsDeletedEvent())
            }
        }
    }

    /**
     * Second and third confirmation. onClick has already asked once, so a deletion needs OK here
     * and OK again in the nested dialog. Cancel at any step passes a null listener and only closes
     * the dialog, with nothing deleted.
     */
    private fun delete(resetBalance: Boolean) {
        AlertDialog.Builder(mContext)
            .setTitle(getString(R.string.notice))
            .setMessage(getString(R.string.delete_all_record_tip))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                AlertDialog.Builder(mContext)
                    .setTitle(getString(R.string.notice))
                    .setMessage(getString(R.string.delete_all_record_again_tip))
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        deleteAllRecords(resetBalance)
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean) {
        super.onMultiWindowModeChanged(isInMultiWindowMode)
        // In multi-window mode the toolbar gets no top inset. Otherwise it sits below the status
        // bar, the same rule initView applies on first layout.
        val statusBarMargin = if (!isInMultiWindowMode) DensityUtil.getStatusBarHeight(mContext) else 0
        (requireView().findViewById<Toolbar>(R.id.toolbar).layoutParams as ViewGroup.MarginLayoutParams)
            .apply {
                topMargin = statusBarMargin
            }
        // Assigning the mutated params back goes through setLayoutParams, which requests a new
        // layout so the new margin takes effect.
        requireView().findViewById<Toolbar>(R.id.toolbar).layoutParams =
            requireView().findViewById<Toolbar>(R.id.toolbar).layoutParams
    }

    override fun getLayoutId(): Int = R.layout.fragment_user_centre

    @SuppressLint("ObsoleteSdkInt")
    override fun initView() {
        super.initView()
        val activity = mActivity
        // Leave room for the status bar unless the activity runs in multi-window mode
        if ((Build.VERSION.SDK_INT >= 24 && activity != null && !activity.isInMultiWindowMode) ||
            Build.VERSION.SDK_INT in 16..23
        ) {
            val statusBarMargin = DensityUtil.getStatusBarHeight(mContext)
            (requireView().findViewById<Toolbar>(R.id.toolbar).layoutParams as ViewGroup.MarginLayoutParams)
                .apply {
                    topMargin = statusBarMargin
                }
            requireView().findViewById<Toolbar>(R.id.toolbar).layoutParams =
                requireView().findViewById<Toolbar>(R.id.toolbar).layoutParams
        }
        // Registration is what lets the three onEventMainThread handlers below receive posted
        // events.
        EventBus.register(this)
        requireView().findViewById<Toolbar>(R.id.toolbar).apply {
            this.setTitle(R.string.user_centre)
        }
        (hostActivity as MainActivity).setupDrawerToggle(requireView().findViewById<Toolbar>(R.id.toolbar))
        observeCounts()
        loadUserInfo()
        requireView().findViewById<TextView>(R.id.tv_budget_balance_num).text =
            AccountBookRepository.getInstance().getCurrentBudgetBalance()
        requireView().findViewById<TextView>(R.id.tv_first_day).text =
            getString(R.string.which_day_event_month, AppPrefs.getFirstDay().toString() + "")
        // Every listener is this fragment, so all taps go to onClick. Each count and its caption
        // label are wired to the same target.
        requireView().findViewById<TextView>(R.id.tv_user_nick).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.iv_user_icon).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btn_delete_all).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_record_sum).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_category_sum).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_pay_account_sum).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_text_record_num).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_text_category_num).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_text_pay_account_num).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_set_budget).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_set_first_day).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_export).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_search).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_backup_history).setOnClickListener(this)
    }

    private fun observeCounts() {
        val repository = AccountBookRepository.getInstance()
        repository.getRecordCount().observe(
            this, Observer<Long> {
                // view?. makes an emission that arrives while no view exists a no-op instead of a
                // crash. The same applies to the two observers below.
                view?.findViewById<TextView>(R.id.tv_record_sum)?.text =
                    it.toString()
            }
        )
        repository.getCategoryCount().observe(
            this, Observer<Int> {
                view?.findViewById<TextView>(R.id.tv_category_sum)?.text =
                    it.toString()
            }
        )
        repository.getPayAccountCount().observe(
            this, Observer<Int> {
                view?.findViewById<TextView>(R.id.tv_pay_account_sum)?.text =
                    it.toString()
            }
        )
    }

    private fun loadUserInfo() {
        requireView().findViewById<TextView>(R.id.tv_user_nick).text = AppPrefs.getNickname()
        // def_user_icon is shown while the avatar loads and in its place if the load fails.
        GlideApp.with(this)
            .load(AppPrefs.getLocalAvatar())
            .apply(RequestOptions.circleCropTransform())
            .placeholder(R.drawable.def_user_icon)
            .error(R.drawable.def_user_icon)
            .into(requireView().findViewById<ImageView>(R.id.iv_user_icon))
    }

    override fun onClick(view: View) {
        super.onClick(view)
        when (view.id) {
            R.id.tv_user_nick, R.id.iv_user_icon -> {
                UserInfoActivity.launch(mContext)
                return
            }
            R.id.tv_record_sum, R.id.tv_text_record_num -> {
                // Tapping the record count opens search with the key_search_all string as its
                // argument, while ll_search below passes null.
                SearchActivity.launch(mContext, getString(R.string.key_search_all))
            }
            R.id.tv_category_sum, R.id.tv_text_category_num -> CategoryManagerActivity.start(
                mContext
            )
            R.id.tv_pay_account_sum, R.id.tv_text_pay_account_num -> PayAccountManagerActivity.start(
                mContext
            )
            R.id.ll_set_budget -> {
                BudgetHistoryActivity.startActivity(mContext)
                return
            }
            R.id.ll_set_first_day -> {
                FirstDayDialog(mContext).show()
                return
            }
            R.id.btn_delete_all -> {
                AlertDialog.Builder(mContext)
                    .setTitle(getString(R.string.notice))
                    .setMessage(getString(R.string.delete_all_record_tip))
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        delete(false)
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .setNeutralButton(R.string.delete_and_init_all_balance) { _, _ ->
                        delete(true)
                    }
                    .show()
                return
            }
            R.id.ll_export -> {
                // Reuses a sheet already registered under its class-name tag. Combined with the
                // isAdded check, a second tap while the sheet is open does not show another copy.
                // fragmentManager!! throws if the fragment is detached.
                val exportAndImportSheet =
                    this.fragmentManager?.findFragmentByTag(ExportAndImportSheet::class.java.simpleName) as ExportAndImportSheet?
                        ?: ExportAndImportSheet()
                if (!exportAndImportSheet.isAdded) {
                    exportAndImportSheet.show(
                        this.fragmentManager!!,
                        ExportAndImportSheet::class.java.simpleName
                    )
                }
                return
            }
            R.id.ll_search -> {
                SearchActivity.launch(
                    mContext,
                    null
                )
                return
            }
            R.id.ll_backup_history -> {
                AutoBackupHistoryActivity.start(
                    mContext
                )
                return
            }
            else -> return
        }
        // Reached only for the record, category and pay-account taps, the three branches that fall
        // out of the when; every other branch returns, so they leave the guide and the home
        // tour flag untouched.
        dismissNumbersGuide()
    }

    private fun dismissNumbersGuide() {
        synchronized(this) {
            // The handle is cleared under the same lock that showNumbersGuide uses, so a later showNumbersGuide
            // starts from a null handle and can build a new guide.
            numbersGuide?.dismiss()
            numbersGuide = null
            // Clearing the tour flag here stops setUserVisibleHint() from scheduling the guide again.
            AppPrefs.setTourHome(false)
        }
    }

    private fun showNumbersGuide() {
        synchronized(this) {
            // The call can arrive 150 ms after setUserVisibleHint, so isAdded is checked again
            // before requireActivity and requireView, which would throw on a detached fragment.
            // The null check keeps a second queued call from building a second guide.
            if (numbersGuide == null && isAdded) {
                val secondaryColor = ContextCompat.getColor(mContext, R.color.text_secondary)
                val accentColor = ThemeManager.resolveColorAttr(mContext, R.attr.colorAccent)
                val primaryDarkColor = ContextCompat.getColor(mContext, R.color.text_primary_dark)
                numbersGuide = Tour.create(requireActivity()) {
                    tip {
                        text { getString(R.string.click_each_to_see_the_details) }
                        textColor { primaryDarkColor }
                        backgroundColor { accentColor }
                        gravity { }
                        shadow { }
                        enterAnimation {
                            // Slides the tip up from 200 px below its place over 600 ms with a
                            // bounce. fillAfter keeps it at the end position.
                            TranslateAnimation(0f, 0f, 200f, 0f).apply {
                                duration = 600
                                fillAfter = true
                                interpolator = BounceInterpolator()
                            }
                        }
                        // Configured on the outer guide, not on this block's receiver
                        this@create.overlay {
                            disableClickThroughHole { }
                            backgroundColor { secondaryColor }
                            onClickListener {
                                // Tapping the guide runs dismissNumbersGuide, which also clears the home
                                // tour flag, so the guide is not shown again.
                                View.OnClickListener { dismissNumbersGuide() }
                            }
                        }
                    }
                }
                // Anchors the guide on ll_num, the row that holds the three clickable counts.
                numbersGuide?.showOn(requireView().findViewById<LinearLayout>(R.id.ll_num))
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && AppPrefs.isTourHome() && isAdded) {
            // Handler() posts to the looper of the calling thread. Example: if the hint turns
            // visible twice within 150 ms, two runnables run, but only the first creates a guide,
            // because the second finds numbersGuide set.
            Handler().postDelayed(
                {
                    showNumbersGuide()
                },
                150
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops cached views so that findCachedView cannot hand out views from the destroyed
        // hierarchy after the view is recreated.
        clearViewCache()
    }

    /**
     * Called on the main thread through EventBus. Unlike the other handlers, loadUserInfo uses
     * requireView, which throws if the view has already been destroyed.
     */
    fun onEventMainThread(event: UserInfoChangedEvent) {
        loadUserInfo()
    }

    /**
     * Refreshes the budget balance as well as the first-day label, reading both again from
     * AppPrefs and the repository. Without a view, both assignments are skipped.
     */
    fun onEventMainThread(event: FirstDayChangedEvent) {
        view?.findViewById<TextView>(R.id.tv_first_day)?.text =
            getString(R.string.which_day_event_month, AppPrefs.getFirstDay().toString() + "")
        view?.findViewById<TextView>(R.id.tv_budget_balance_num)?.text =
            AccountBookRepository.getInstance().getCurrentBudgetBalance()
    }

    fun onEventMainThread(event: BalanceChangedEvent) {
        view?.findViewById<TextView>(R.id.tv_budget_balance_num)?.text =
            AccountBookRepository.getInstance().getCurrentBudgetBalance()
    }

    /**
     * Example: the first call for an id finds the view under the root and stores it, and later
     * calls return it from the map without searching. With no root view it returns null and caches
     * nothing.
     */
    fun findCachedView(resId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![resId]
        if (view == null) {
            val root = this.view ?: return null
            view = root.findViewById<View>(resId)
            viewCache!![resId] = view
        }
        return view
    }

    /**
     * Empties the map but keeps the instance, so findCachedView refills the same map.
     */
    fun clearViewCache() {
        if (viewCache != null) {
            viewCache?.clear()
        }
    }
}
