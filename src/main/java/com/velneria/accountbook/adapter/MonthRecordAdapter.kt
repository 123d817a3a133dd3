package com.velneria.accountbook.adapter

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import c.b.a.c.a.b_2
import c.b.a.c.a.d_2
import com.velneria.accountbook.App
import com.velneria.accountbook.data.AccountBookRepository
import com.velneria.accountbook.event.BalanceChangedEvent
import com.velneria.accountbook.event.BalanceChangedEvent2
import com.velneria.accountbook.event.CategoryChangedEvent
import com.velneria.accountbook.event.EventBus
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
class MonthRecordAdapter : b_2<Any, d_2>(null) {

    private var customColorEnabled: Boolean = false
    private var customColor: Int = 0

    init {
        // Register view types
        val multiTypeDelegate = RecordMultiTypeDelegate()
        multiTypeDelegate.a(ViewType.TYPE_HEADER.typeCode, ViewType.TYPE_HEADER.layoutRes)
        multiTypeDelegate.a(ViewType.TYPE_RECORD.typeCode, ViewType.TYPE_RECORD.layoutRes)
        multiTypeDelegate.a(ViewType.TYPE_TRANSFER.typeCode, ViewType.TYPE_TRANSFER.layoutRes)
        multiTypeDelegate.a(ViewType.TYPE_DEFAULT.typeCode, ViewType.TYPE_DEFAULT.layoutRes)
        a(multiTypeDelegate)
    }

    /**
     * The type codes must stay distinct; each is mapped to its layout in the init block, and the
     * default type draws only a dividing line.
     */
    enum class ViewType(val typeCode: Int, val layoutRes: Int) {
        TYPE_HEADER(1231, R.layout.header_record_layout),
        TYPE_RECORD(1232, R.layout.item_record_list),
        TYPE_TRANSFER(1233, R.layout.item_transfer),
        TYPE_DEFAULT(1230, R.layout.view_dividing_line)
    }

    /**
     * A custom color, when enabled, wins over the theme's primary color; without a context the app
     * context is used to resolve the theme attribute.
     */
    fun getHeaderColor(): Int {
        return if (customColorEnabled) {
            customColor
        } else {
            val context = y_2 ?: App.context()
            ThemeManager.resolveColorAttr(context, R.attr.colorPrimary_200)
        }
    }

    private fun openRecordDetail(context: Context, record: Record) {
        val id = record.id
        RecordDetailsActivity.launcher.start(context, id)
    }

    private fun openTransferDetail(context: Context, bean: TransferBean) {
        val id = bean.balanceChangeNote.id
        BalanceChangeDetailActivity.openDetail(context, id)
    }

    /**
     * Deletes the record's balance change note and the record itself, then fixes the header totals
     * and removes the row from the list.
     */
    private fun removeRecord(helper: d_2, record: Record) {
        var payAccountRepository = AccountBookRepository.factory.obtainInstance()
        var recordRepository = AccountBookRepository.factory.obtainInstance()

        // Delete balance change note
        payAccountRepository.deleteBalanceChangeNote(record.balanceChangeNoteId)
        // Delete records
        recordRepository = AccountBookRepository.factory.obtainInstance()
        recordRepository.deleteRecordsOf(record.id)

        // Update the totals of the date header above the removed record
        var position = helper.i() - h()
        var headFound = false

        // Walks upward from the removed row until a header is found or the list start is passed;
        // each header found has its totals recomputed and redrawn.
        while (!headFound && position >= 0) {
            position--

            val `object` = g(position)
            if (`object` is MonthRecordDetail) {
                headFound = (`object` as MonthRecordDetail).isHeader
            }

            if (headFound) {
                val current = d()[position]
                if (current is MonthRecordDetail) {
                    val detail = current as MonthRecordDetail
                    val type = detail.type
                    payAccountRepository = AccountBookRepository.factory.obtainInstance()

                    // Update incoming money
                    if (type == -2 || type == 0) {
                        // The day's income is re-summed over a range that starts and ends on the
                        // header date, filtered by category when the header is shown by category.
                        detail.moneyIn = payAccountRepository.sumMoneyFiltered(
                            detail.header,
                            detail.header,
                            0,
                            1,
                            detail.isShowByCategory,
                            detail.specificCategoryId
                        )
                    }

                    // Update outgoing money
                    if (type == -2 || type == 1) {
                        // Same as above with the flag value 1 in place of 0, giving the day's
                        // expense total.
                        detail.moneyOut = payAccountRepository.sumMoneyFiltered(
                            detail.header,
                            detail.header,
                            1,
                            1,
                            detail.isShowByCategory,
                            detail.specificCategoryId
                        )
                    }

                    c(position)
                }
            }
        }

        // The position is read again because the loop above moved it up to the header.
        position = helper.i() - h()

        val `object` = g(position - 1)
        val current = g(position + 1)

        // Remove header if current date has no transactions
        if (`object` is MonthRecordDetail && (`object` as MonthRecordDetail).isHeader) {
            if (current is MonthRecordDetail && (current as MonthRecordDetail).isHeader ||
                position + 1 == d().size) {
                position--
                i(position)
            }
        }

        // Guards against a negative index when the position stepped back past the start of the
        // list.
        if (position >= 0) {
            i(position)
        }
        // Listeners are told that category and balance totals changed after the deletion.
        EventBus.post(CategoryChangedEvent())
        EventBus.post(BalanceChangedEvent2())
    }

    /**
     * Income and expense labels are shown only when their formatted strings are not empty.
     */
    private fun convertHeader(helper: d_2, detail: MonthRecordDetail) {
        val hasIncome = !TextUtils.isEmpty(detail.moneyInString)
        val hasExpense = !TextUtils.isEmpty(detail.moneyOutString)
        val shouldShowWeekOfDay = AppPrefs.isShowWeekOnList()

        helper.a(R.id.today_in, detail.moneyInString)
        helper.a(R.id.today_out, detail.moneyOutString)

        helper.b(R.id.today_in, hasIncome)
        helper.b(R.id.today_in_title, hasIncome)

        helper.b(R.id.today_out_title, hasExpense)
        helper.b(R.id.today_out, hasExpense)

        // The date title is hidden when the weekday is shown, because the date text then carries
        // the weekday itself.
        helper.b(R.id.text_date_title, !shouldShowWeekOfDay)

        val dateStr = detail.header
        // With the weekday option on, a date such as "2020-01-05" is re-parsed and shown with the
        // weekday appended in the device locale.
        helper.a(R.id.text_date, if (shouldShowWeekOfDay)
            DateUtil.format(DateUtil.parse(dateStr, "yyyy-MM-dd"), "yyyy-MM-dd E")
        else
            dateStr)
        helper.a.setBackgroundColor(getHeaderColor())
        helper.a.setOnClickListener(object : View.OnClickListener {

            // Tapping a header opens the statement for that single day, using the same date as
            // both start and end.
            override fun onClick(view: View) {
                val header = detail.header
                StatementActivity.startWithDates(y_2, header, header)
            }
        })
    }

    private fun convertTransfer(helper: d_2, transfer: TransferBean) {
        helper.a(R.id.tv_des, transfer.description)
        helper.a(R.id.tv_remark, transfer.remark)
        helper.a(R.id.tv_pay_account_name, transfer.payAccountName)

        helper.b(R.id.tv_remark, !TextUtils.isEmpty(transfer.remark))
        helper.a(R.id.money, MoneyFormatter.format(transfer.money))

        helper.a.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {
                openTransferDetail(y_2, transfer)
            }
        })

        helper.a.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                val builder = AlertDialog.Builder(y_2)
                val items = arrayOf(
                    y_2.getString(R.string.delete),
                    y_2.getString(R.string.detail),
                    y_2.getString(R.string.update),
                    y_2.getString(R.string.reload)
                )

                builder.setItems(items) { _, which ->
                    when (which) {
                        // A transfer is stored as two linked balance change notes, so both this
                        // note and the other side are deleted.
                        0 -> {
                            // delete transfers
                            AccountBookRepository.factory.obtainInstance()
                            var payAccountRepository = AccountBookRepository.factory.obtainInstance()
                            payAccountRepository.deleteBalanceChangeNote(transfer.balanceChangeNote.id)
                            payAccountRepository = AccountBookRepository.factory.obtainInstance()
                            payAccountRepository.deleteBalanceChangeNote(transfer.balanceChangeNote.otherBalanceChangeNoteId)

                            EventBus.post(BalanceChangedEvent2())
                            EventBus.post(BalanceChangedEvent())
                        }

                        1 -> {
                            // detail
                            openTransferDetail(y_2, transfer)
                        }

                        2 -> {
                            // update
                            AddRecordAndTransferAccountActivity.startWithBalanceNote(y_2, transfer.balanceChangeNote)
                        }

                        3 -> {
                            // reload
                            postUpdateEvents()
                        }
                    }
                }
                builder.c()
                return true
            }
        })
    }

    /**
     * Posts all three change events so every listener reloads its data.
     */
    private fun postUpdateEvents() {
        EventBus.post(CategoryChangedEvent())
        EventBus.post(BalanceChangedEvent2())
        EventBus.post(BalanceChangedEvent())
    }

    private fun convertRecord(helper: d_2, `object`: Any?) {
        // Items can arrive wrapped in a MonthRecordDetail; the wrapped value is used, and anything
        // that is not a Record is ignored.
        val item = if (`object` is MonthRecordDetail) `object`.t else `object`

        if (item !is Record) return

        val record = item as Record
        val remark = record.remark
        var money = record.money

        // Records with outOrIn equal to 1 are shown with a negated amount, so 25 displays as -25;
        // a null outOrIn keeps the stored sign.
        if (record.outOrIn != null && record.outOrIn == 1) {
            money = 0 - money
        }

        helper.b(R.id.remark, !TextUtils.isEmpty(remark))
        helper.a(R.id.remark, remark)
        helper.b(R.id.tv_pay_account_name, AppPrefs.isShowPayAccountOnList())
        helper.a(R.id.tv_pay_account_name, record.payAccount.getName())
        helper.a(R.id.money, MoneyFormatter.format(money))
        // Falls back to the "unknown" string when the record has no category.
        helper.a(R.id.category_name, record.categorySimple?.categoryName
            ?: y_2.getString(R.string.unknown))

        AvatarLoader.loadAvatar(record.categorySimple?.categoryIcon,
            helper.c(R.id.category_icon) as ImageView)

        helper.a.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {
                openRecordDetail(y_2, record)
            }
        })

        helper.a.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                val builder = AlertDialog.Builder(y_2)
                val items = arrayOf(
                    y_2.getString(R.string.delete),
                    y_2.getString(R.string.detail),
                    y_2.getString(R.string.update),
                    y_2.getString(R.string.reload)
                )

                builder.setItems(items) { _, which ->
                    when (which) {
                        // Deleting passes the row's holder so the header above it can be found and
                        // updated.
                        0 -> removeRecord(helper, record)
                        1 -> openRecordDetail(y_2, record)
                        2 -> AddRecordAndTransferAccountActivity.startWithRecord(y_2, record)
                        3 -> postUpdateEvents()
                    }
                }

                builder.c()
                return true
            }
        })
    }

    override fun a(helper: d_2, item: Any?) {
        // The view type is read from the holder's position so each row is bound with its matching
        // layout's views.
        val itemType = f(helper.f())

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
