/*
 * Lists past monthly budgets with the budget amount and a state label that appears only when
 * spending went over the budget. Tapping a row or choosing "update" from its long-press menu opens
 * a budget editor for that month. The state label and the menu's second entry open the statement
 * for the budget's date range. Tapping the month text toggles it between the month and a tinted
 * date range. All listeners are set again on each bind, so recycled views always act on their
 * current item.
 */
package com.velneria.accountbook.adapter

import android.content.DialogInterface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.velneria.accountbook.model.DatabaseEntity.BudgetHistory
import com.velneria.accountbook.ui.activity.StatementActivity
import com.velneria.accountbook.ui.dialog.BudgetEditDialog
import com.velneria.accountbook.util.MoneyFormatter
import com.velneria.accountbook.util.ThemeManager
import com.velneria.meirisheng.R

class BudgetHistoryAdapter : BaseQuickAdapter<BudgetHistory, BaseViewHolder>(R.layout.item_budget_history) {

    override fun convert(helper: BaseViewHolder, item: BudgetHistory) {
        val month = item.month

        helper.setText(R.id.tv_month, month)
        helper.setText(R.id.tv_budget, MoneyFormatter.format(item.budget))
        // The label is visible when spending exceeds the budget. For example, a budget of 1000
        // with 1200 spent gives -200, so the label shows.
        helper.setGone(R.id.tv_state, item.budget - item.sumMoneyOfOut < 0)

        // The editor opens 150 ms after the tap through the view's handler, and a new dialog is
        // created for each click.
        helper.itemView.setOnClickListener {
            it.postDelayed({
                BudgetEditDialog(mContext, month).reset()
            }, 150)
        }

        helper.getView<TextView>(R.id.tv_month)
                .setOnClickListener {
                    it as TextView
                    // The current text decides the direction: if it still equals the month, it
                    // switches to the range, and otherwise it switches back.
                    it.text = if (TextUtils.equals(month, it.text)) {
                        SpannableStringBuilder(mContext.getString(R.string._to_, item.dateFrom, item.dateTo))
                                .apply {
                                    val color = ThemeManager.resolveColorAttr(mContext, android.R.attr.textColorHint)
                                    // The hint colour covers everything from index 5 to the end,
                                    // so only the first five characters keep the normal text
                                    // colour.
                                    setSpan(ForegroundColorSpan(color), 5, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                                }
                    } else {
                        month
                    }
                }

        helper.getView<TextView>(R.id.tv_state)
                .setOnClickListener {
                    StatementActivity.startWithDates(mContext, item.dateFrom, item.dateTo)
                }

        helper.itemView.setOnLongClickListener {
            AlertDialog.Builder(mContext)
                    .setItems(arrayOf(mContext.getString(R.string.update), mContext.getString(R.string.check_statement)),
                            DialogInterface.OnClickListener { dialog, which ->
                                when (which) {
                                    0 -> BudgetEditDialog(mContext, month).reset()
                                    1 -> StatementActivity.startWithDates(mContext, item.dateFrom, item.dateTo)
                                }
                            })
                    .show()
            // Returning true consumes the long press, so the row's plain click listener does not
            // also fire.
            return@setOnLongClickListener true
        }
    }

}
