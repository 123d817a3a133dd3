package com.velneria.accountbook.adapter

import android.content.DialogInterface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velneria.accountbook.model.DatabaseEntity.BudgetHistory
import com.velneria.accountbook.ui.activity.StatementActivity
import com.velneria.accountbook.ui.dialog.BudgetEditDialog
import com.velneria.accountbook.util.MoneyFormatter
import com.velneria.accountbook.util.ThemeManager
import com.velneria.meirisheng.R

class BudgetHistoryAdapter : c.b.a.c.a.b_2<BudgetHistory, c.b.a.c.a.d_2>(R.layout.item_budget_history) {

    override fun a(helper: c.b.a.c.a.d_2, item: BudgetHistory) {
        val month = item.month

        helper.a(R.id.tv_month, month)
        helper.a(R.id.tv_budget, MoneyFormatter.getMoneyString(item.budget))
        // The state view shows only when spending exceeds the budget.
        helper.b(R.id.tv_state, item.budget - item.sumMoneyOfOut < 0)

        // Opens the budget editor after 150 ms, letting the row's press feedback show first.
        helper.a.setOnClickListener {
            it.postDelayed({
                BudgetEditDialog(y_2, month).reset()
            }, 150)
        }

        // Tapping the month toggles between the month and its date range; comparison uses the
        // current text.
        helper.c<TextView>(R.id.tv_month)
                .setOnClickListener {
                    it as TextView
                    it.text = if (TextUtils.equals(month, it.text)) {
                        SpannableStringBuilder(y_2.getString(R.string._to_, item.dateFrom, item.dateTo))
                                .apply {
                                    val color = ThemeManager.resolveColorAttr(y_2, android.R.attr.textColorHint)
                                    // Greys text from index 5 on, so the first five characters of
                                    // the range string keep the normal colour; a range shorter
                                    // than five characters would make setSpan throw.
                                    setSpan(ForegroundColorSpan(color), 5, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                                }
                    } else {
                        month
                    }
                }

        helper.c<TextView>(R.id.tv_state)
                .setOnClickListener {
                    StatementActivity.startWithDates(y_2, item.dateFrom, item.dateTo)
                }

        helper.a.setOnLongClickListener {
            AlertDialog.Builder(y_2)
                    .setItems(arrayOf(y_2.getString(R.string.update), y_2.getString(R.string.check_statement)),
                            DialogInterface.OnClickListener { dialog, which ->
                                when (which) {
                                    0 -> BudgetEditDialog(y_2, month).reset()
                                    1 -> StatementActivity.startWithDates(y_2, item.dateFrom, item.dateTo)
                                }
                            })
                    .show()
            // Returning true consumes the long press so the click listener does not also fire.
            return@setOnLongClickListener true
        }
    }

}
