/*
 * Renders balance-change notes, choosing a title, amount, colour and remark for each one. A note
 * tied to a record takes its title and colour from the record's category. A note with a
 * counterpart pay account is shown as a transfer to or from that account. Any other note shows the
 * absolute balance with a suffix. Both linked entities are looked up through the repository
 * singleton during every bind, and the colourful preference decides between a solid colour and the
 * default item background.
 */
package com.velneria.accountbook.adapter

import android.text.TextUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.velneria.accountbook.data.AccountBookRepository
import com.velneria.accountbook.model.DatabaseEntity.BalanceChangeNote
import com.velneria.accountbook.util.AppPrefs
import com.velneria.accountbook.util.MoneyFormatter
import com.velneria.meirisheng.R
import java.text.SimpleDateFormat
import java.util.Date

/**
 * 余额变化列表
 */
class BalanceChangeAdapter :
        BaseQuickAdapter<BalanceChangeNote, BaseViewHolder>(R.layout.item_balance_change) {

    private val dateFormat = SimpleDateFormat.getInstance() as SimpleDateFormat

    init {
        dateFormat.applyPattern("yyyy-MM-dd")
    }

    override fun convert(helper: BaseViewHolder, item: BalanceChangeNote) {
        var title = mContext.getString(R.string.balance_change)
        // This is the counterpart account, which is only relevant when the note came from a
        // transfer.
        val originPayAccount = AccountBookRepository.getInstance().getPayAccount(item.otherPayAccountId)
        val difference = item.difference

        val relatedRecord = if (item.recordId != null) {
            AccountBookRepository.getInstance().findRecordById(item.recordId!!)
        } else {
            null
        }

        // If nothing below assigns a colour, it stays 0, which as an ARGB int is fully
        // transparent.
        var color = 0
        val remark: String?
        var money: String

        // The branches are checked in order: a linked record wins over a counterpart account, and
        // a note with neither is treated as a plain balance entry.
        if (relatedRecord != null) {
            remark = relatedRecord.remark
            val category = relatedRecord.categorySimple
            title = category?.categoryName ?: mContext.getString(R.string.unknown)
            category?.categoryColor?.let { color = it }
            money = MoneyFormatter.format(difference)
        } else if (originPayAccount != null) {
            money = MoneyFormatter.format(difference)
            color = originPayAccount.color
            // The sign of the difference gives the direction. For example, -200 means money left
            // this account, so it shows "transfer to" the counterpart, and +200 shows "transfer
            // from".
            title = if (difference < 0) {
                mContext.getString(R.string.transfer_to, originPayAccount.name)
            } else {
                mContext.getString(R.string.transfer_from, originPayAccount.name)
            }
            remark = item.remark
        } else {
            if (AppPrefs.isColorful()) {
                AccountBookRepository.getInstance().getPayAccount(item.payAccountId)?.color?.let {
                    color = it
                }
            } else {
                color = -1
            }
            // In this branch the row shows the balance after the change, not the difference, and
            // the suffix marks it as a real balance.
            money = MoneyFormatter.format(item.balance) + mContext.getString(R.string.balance_real)
            remark = item.remark
        }

        // the note written when a pay account is created shows its remark as the title
        val note: String?
        if (mContext.getString(R.string.create_pay_account) == remark) {
            title = remark!!
            money = MoneyFormatter.format(difference)
            note = null
        } else {
            note = remark
        }

        helper.setText(R.id.tv_name, title)
        helper.setText(R.id.tv_diff, money)
        helper.setText(R.id.tv_time, dateFormat.format(Date(item.changeAt)))
        helper.setText(R.id.tv_remark, note)
        // In this adapter library, the flag means "visible", so the remark view is shown only when
        // there is non-empty note text.
        helper.setGone(R.id.tv_remark, !TextUtils.isEmpty(note))

        // This is checked on every bind because rows are recycled, and both branches reset the
        // background that an earlier item left behind.
        if (AppPrefs.isColorful()) {
            helper.itemView.setBackgroundColor(color)
        } else {
            helper.itemView.setBackgroundResource(R.drawable.item_bg)
        }
    }

}
