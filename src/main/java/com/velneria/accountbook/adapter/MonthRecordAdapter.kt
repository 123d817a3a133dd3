/*
 * Binds a mixed list of day headers, income or expense records, transfers and divider rows for one
 * month, choosing each row's layout through the view types registered in init and dispatching
 * binding from convert to one helper per type. Headers show the day's income and expense totals,
 * and tapping one opens a statement for that day. Tapping a record or transfer opens its detail
 * screen, and a long press offers delete, detail, update and reload in that fixed order. Deleting
 * a record removes the repository rows, recomputes the owning header's totals, drops the header
 * when the day becomes empty, then posts change events. Deleting a transfer only deletes its notes
 * and posts events.
 */
package com.velneria.accountbook.adapter

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.velneria.accountbook.App
import com.velneria.accountbook.data.AccountBookRepository
import com.velneria.accountbook.event.BalanceChangedEvent
import com.velneria.accountbook.event.PayAccountBalanceChangedEvent
import com.velneria.accountbook.event.CategoryChangedEvent
import com.velneria.accountbook.event.EventBus
import com.velneria.accountbook.model.BudgetType
import com.velneria.accountbook.model.DatabaseEntity.Record
import com.velneria.accountbook.model.MonthRecordDetail
import com.velneria.accountbook.model.TransferBean
import com.velneria.accountbook.ui.activity.StatementActivity
import com.velneria.accountbook.ui.activity.add.AddRecordAndTransferAccountActivity
import com.velneria.accountbook.ui.activity.detail.BalanceChangeDetailActivity
import com.velneria.accountbook.ui.activity.detail.RecordDetailsActivity
import com.velneria.accountbook.util.AppPrefs
import com.velneria.accountbook.util.AvatarLoader
import com.velneria.accountbook.util.DateUtil
import com.velneria.accountbook.util.MoneyFormatter
import com.velneria.accountbook.util.ThemeManager
import com.velneria.meirisheng.R

/**
 * RecyclerView adapter for displaying month records.
 * Uses multi-type support for headers (date), records (income/expense), and transfers.
 */
class MonthRecordAdapter : BaseQuickAdapter<Any, BaseViewHolder>(null) {

    /**
     * When true, getHeaderColor returns customColor instead of the theme's colorPrimary_200
     * attribute.
     */
    private var customColorEnabled: Boolean = false
    private var customColor: Int = 0

    /**
     * Registers every ViewType code with its layout so each row is inflated from the layout that
     * matches its type code.
     */
    init {
        // Register view types
        val multiTypeDelegate = RecordMultiTypeDelegate()
        multiTypeDelegate.registerItemType(ViewType.TYPE_HEADER.typeCode, ViewType.TYPE_HEADER.layoutRes)
        multiTypeDelegate.registerItemType(ViewType.TYPE_RECORD.typeCode, ViewType.TYPE_RECORD.layoutRes)
        multiTypeDelegate.registerItemType(ViewType.TYPE_TRANSFER.typeCode, ViewType.TYPE_TRANSFER.layoutRes)
        multiTypeDelegate.registerItemType(ViewType.TYPE_DEFAULT.typeCode, ViewType.TYPE_DEFAULT.layoutRes)
        setMultiTypeDelegate(multiTypeDelegate)
    }

    /**
     * convert compares getItemViewType results against typeCode, so each code must be distinct and
     * match what the delegate reports.
     */
    enum class ViewType(val typeCode: Int, val layoutRes: Int) {
        TYPE_HEADER(1231, R.layout.header_record_layout),
        TYPE_RECORD(1232, R.layout.item_record_list),
        TYPE_TRANSFER(1233, R.layout.item_transfer),
        TYPE_DEFAULT(1230, R.layout.view_dividing_line)
    }

    /**
     * Falls back to the application instance when mContext is still null, so the theme attribute
     * can be resolved before the adapter is attached.
     */
    fun getHeaderColor(): Int {
        return if (customColorEnabled) {
            customColor
        } else {
            val context = mContext ?: App.getInstance()
            ThemeManager.resolveColorAttr(context, R.attr.colorPrimary_200)
        }
    }

    private fun openRecordDetail(context: Context, record: Record) {
        RecordDetailsActivity.launcher.start(context, record.id)
    }

    /**
     * Transfers are identified by their balance change note id, not by a record id.
     */
    private fun openTransferDetail(context: Context, bean: TransferBean) {
        BalanceChangeDetailActivity.openDetail(context, bean.balanceChangeNote.id)
    }

    /**
     * helper is captured when the row was bound, so the positions below are read from it when the
     * dialog choice runs, after any list changes since binding.
     */
    private fun removeRecord(helper: BaseViewHolder, record: Record) {
        val repository = AccountBookRepository.getInstance()

        // Delete balance change note
        repository.deleteBalanceChangeNote(record.balanceChangeNoteId)
        // Delete records
        repository.deleteRecordById(record.id)

        // Update the totals of the date header above the removed record
        var position = helper.adapterPosition - headerLayoutCount
        // Walks upward from the removed row, decrementing before each check, until the nearest
        // item flagged as a header is found.
        var headFound = false

        while (!headFound && position >= 0) {
            position--

            val item = getItem(position)
            if (item is MonthRecordDetail) {
                headFound = item.isHeader
            }

            if (headFound) {
                val detail = data[position]
                if (detail is MonthRecordDetail) {
                    // A type of -2 recomputes both totals, 0 only income and 1 only expense.
                    val type = detail.type

                    // Update incoming money
                    if (type == -2 || type == 0) {
                        // Passing the header date as both bounds limits the sum to that single
                        // day; the flag 0 selects income.
                        detail.moneyIn = repository.sumMoneyFiltered(
                            detail.header,
                            detail.header,
                            0,
                            BudgetType.ALL,
                            detail.isShowByCategory,
                            detail.specificCategoryId
                        )
                    }

                    // Update outgoing money
                    if (type == -2 || type == 1) {
                        // The flag 1 selects expense, the same value convertRecord treats as
                        // outgoing.
                        detail.moneyOut = repository.sumMoneyFiltered(
                            detail.header,
                            detail.header,
                            1,
                            BudgetType.ALL,
                            detail.isShowByCategory,
                            detail.specificCategoryId
                        )
                    }

                    notifyItemChanged(position)
                }
            }
        }

        // Recomputed because position was consumed by the upward search.
        position = helper.adapterPosition - headerLayoutCount

        val previous = getItem(position - 1)
        val next = getItem(position + 1)

        // Remove header if current date has no transactions
        if (previous is MonthRecordDetail && previous.isHeader) {
            // A header directly above with another header or the list end directly below means the
            // removed record was the day's only entry. Example: header at 4, record at 5, header
            // at 6, so position becomes 4 and the header is removed. The record then shifts to 4
            // and the remove below drops it.
            if (next is MonthRecordDetail && next.isHeader ||
                position + 1 == data.size) {
                position--
                remove(position)
            }
        }

        // Skips removal when the index fell below zero.
        if (position >= 0) {
            remove(position)
        }
        // Posted after the local removal.
        EventBus.post(CategoryChangedEvent())
        EventBus.post(PayAccountBalanceChangedEvent())
    }

    private fun convertHeader(helper: BaseViewHolder, detail: MonthRecordDetail) {
        // BaseViewHolder.setGone shows a view when its flag is true, so the income and expense
        // labels appear only when their strings are non-empty.
        val hasIncome = !TextUtils.isEmpty(detail.moneyInString)
        val hasExpense = !TextUtils.isEmpty(detail.moneyOutString)
        val shouldShowWeekOfDay = AppPrefs.isShowWeekOnList()

        helper.setText(R.id.today_in, detail.moneyInString)
        helper.setText(R.id.today_out, detail.moneyOutString)

        helper.setGone(R.id.today_in, hasIncome)
        helper.setGone(R.id.today_in_title, hasIncome)

        helper.setGone(R.id.today_out_title, hasExpense)
        helper.setGone(R.id.today_out, hasExpense)

        // The separate date title is shown only when the weekday is not appended to the date text.
        helper.setGone(R.id.text_date_title, !shouldShowWeekOfDay)

        val dateStr = detail.header
        // The header string must be in yyyy-MM-dd form; with the preference on it is reformatted
        // to add the abbreviated weekday name.
        helper.setText(R.id.text_date, if (shouldShowWeekOfDay)
            DateUtil.formatDate(DateUtil.parseDate(dateStr, "yyyy-MM-dd"), "yyyy-MM-dd E")
        else
            dateStr)
        helper.itemView.setBackgroundColor(getHeaderColor())
        // Uses the header date as both start and end, so the statement covers that one day.
        helper.itemView.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {
                val header = detail.header
                StatementActivity.startWithDates(mContext, header, header)
            }
        })
    }

    private fun convertTransfer(helper: BaseViewHolder, transfer: TransferBean) {
        helper.setText(R.id.tv_des, transfer.description)
        helper.setText(R.id.tv_remark, transfer.remark)
        helper.setText(R.id.tv_pay_account_name, transfer.payAccountName)

        // The remark view is hidden when the remark is empty.
        helper.setGone(R.id.tv_remark, !TextUtils.isEmpty(transfer.remark))
        helper.setText(R.id.money, MoneyFormatter.format(transfer.money))

        helper.itemView.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {
                openTransferDetail(mContext, transfer)
            }
        })

        // Returning true consumes the long press, so the plain click listener does not also fire.
        helper.itemView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                val builder = AlertDialog.Builder(mContext)
                val items = arrayOf(
                    mContext.getString(R.string.delete),
                    mContext.getString(R.string.detail),
                    mContext.getString(R.string.update),
                    mContext.getString(R.string.reload)
                )

                // which is the index into items, so the branches must follow the array order.
                builder.setItems(items) { _, which ->
                    when (which) {
                        0 -> {
                            // delete transfers
                            val repository = AccountBookRepository.getInstance()
                            // A transfer consists of two linked notes, so both this note and its
                            // counterpart are deleted.
                            repository.deleteBalanceChangeNote(transfer.balanceChangeNote.id)
                            repository.deleteBalanceChangeNote(transfer.balanceChangeNote.otherBalanceChangeNoteId)

                            EventBus.post(PayAccountBalanceChangedEvent())
                            EventBus.post(BalanceChangedEvent())
                        }

                        1 -> {
                            // detail
                            openTransferDetail(mContext, transfer)
                        }

                        2 -> {
                            // update
                            AddRecordAndTransferAccountActivity.startWithBalanceNote(mContext, transfer.balanceChangeNote)
                        }

                        // Reload fetches nothing itself; it only posts the change events.
                        3 -> {
                            // reload
                            postUpdateEvents()
                        }
                    }
                }
                builder.show()
                return true
            }
        })
    }

    /**
     * Posts all three change events so anything listening for categories, pay accounts or balances
     * is notified.
     */
    private fun postUpdateEvents() {
        EventBus.post(CategoryChangedEvent())
        EventBus.post(PayAccountBalanceChangedEvent())
        EventBus.post(BalanceChangedEvent())
    }

    /**
     * Accepts either a MonthRecordDetail wrapping the record in t or a bare Record; any other
     * value leaves the row unbound.
     */
    private fun convertRecord(helper: BaseViewHolder, entry: Any?) {
        val record = if (entry is MonthRecordDetail) entry.t else entry

        if (record !is Record) return

        val remark = record.remark
        var money = record.money

        // outOrIn 1 marks an expense, which is shown negated, so 12.5 is displayed as -12.5; a
        // null flag keeps the sign.
        if (record.outOrIn != null && record.outOrIn == 1) {
            money = 0 - money
        }

        helper.setGone(R.id.remark, !TextUtils.isEmpty(remark))
        helper.setText(R.id.remark, remark)
        // The pay account name is shown only when the list preference is enabled.
        helper.setGone(R.id.tv_pay_account_name, AppPrefs.isShowPayAccountOnList())
        helper.setText(R.id.tv_pay_account_name, record.payAccount.getName())
        helper.setText(R.id.money, MoneyFormatter.format(money))
        // Falls back to the unknown label when the record has no category.
        helper.setText(R.id.category_name, record.categorySimple?.categoryName
            ?: mContext.getString(R.string.unknown))

        AvatarLoader.loadAvatar(record.categorySimple?.categoryIcon,
            helper.getView<ImageView>(R.id.category_icon))

        helper.itemView.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {
                openRecordDetail(mContext, record)
            }
        })

        helper.itemView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                val builder = AlertDialog.Builder(mContext)
                val items = arrayOf(
                    mContext.getString(R.string.delete),
                    mContext.getString(R.string.detail),
                    mContext.getString(R.string.update),
                    mContext.getString(R.string.reload)
                )

                builder.setItems(items) { _, which ->
                    when (which) {
                        // Removal uses the holder's current adapter position to find and update
                        // neighbouring rows.
                        0 -> removeRecord(helper, record)
                        1 -> openRecordDetail(mContext, record)
                        2 -> AddRecordAndTransferAccountActivity.startWithRecord(mContext, record)
                        3 -> postUpdateEvents()
                    }
                }

                builder.show()
                return true
            }
        })
    }

    /**
     * The type is looked up by layout position; header items must be MonthRecordDetail and
     * transfer items TransferBean, or the casts throw. Divider rows need no binding.
     */
    override fun convert(helper: BaseViewHolder, item: Any?) {
        val itemType = getItemViewType(helper.layoutPosition)

        if (itemType == ViewType.TYPE_HEADER.typeCode) {
            convertHeader(helper, item as MonthRecordDetail)
        } else if (itemType == ViewType.TYPE_RECORD.typeCode) {
            convertRecord(helper, item)
        } else if (itemType == ViewType.TYPE_TRANSFER.typeCode) {
            convertTransfer(helper, item as TransferBean)
        } else if (itemType == ViewType.TYPE_DEFAULT.typeCode) {
            // nothing
        }
    }
}
