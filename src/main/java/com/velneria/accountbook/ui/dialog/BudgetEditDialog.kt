/*
 * Builds a dialog for editing a budget amount and drives it until the amount is saved. It caps
 * typed amounts at nine characters and shows the budget period worked out from the month and the
 * configured first day. On confirm it saves the amount through the repository and posts a
 * BalanceChangedEvent. The view and dialog are built once, at construction, and reset clears the
 * input and shows the same dialog again.
 */
package com.velneria.accountbook.ui.dialog

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.velneria.accountbook.event.BalanceChangedEvent
import com.velneria.accountbook.event.EventBus
import com.velneria.accountbook.data.AccountBookRepository
import com.velneria.accountbook.util.AppPrefs
import com.velneria.meirisheng.R
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * 预算编辑对话框。
 *
 * @property month 预算月份，格式为 yyyy-MM
 * @property setupAllMonths 是否为所有月份设置预算
 */
class BudgetEditDialog(
  context: Context,
  private val month: String = BudgetDefaults.defaultMonth(),
  private val setupAllMonths: Boolean = false
) {

  /**
   * 对话框。
   */
  private var dialog: AlertDialog? = null

  /**
   * 金额输入框。
   */
  private var amountInput: EditText? = null

  init {
    initView(context)
  }

  /**
   * 初始化View。
   *
   * @param context 上下文
   */
  private fun initView(context: Context) {
    val view = View.inflate(context, R.layout.dialog_set_budget, null)
    val textInputLayout = view.findViewById<TextInputLayout>(R.id.text_input_layout)
    amountInput = textInputLayout.editText
    // The month's current budget is shown as the hint, and an empty field closes the dialog
    // without saving, so the hint stays the budget in effect.
    amountInput?.hint = AccountBookRepository.getInstance().getFormattedBudget(month)
    amountInput?.addTextChangedListener(object : TextWatcher {

      // An earlier too-large error is cleared as soon as the user starts editing again.
      override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        if (textInputLayout.error != null) {
          textInputLayout.error = null
        }
      }

      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
      }

      override fun afterTextChanged(s: Editable) {
        val length = amountInput?.text?.length ?: 0
        // Text longer than nine characters is cut to its first nine, with the cursor moved to the
        // end and an error shown. The setText call re-enters this watcher, but the shortened text
        // no longer passes the check.
        if (length > 9) {
          amountInput?.setText(s.toString().substring(0, 9))
          amountInput?.setSelection(amountInput!!.text.length)
          textInputLayout.error = context.getString(R.string.money_num_to_large)
        }
      }
    })
    // The same formatter first parses the month with yyyy-MM, then switches to yyyy-MM-dd to
    // format the range ends.
    val sdf = SimpleDateFormat.getInstance() as SimpleDateFormat
    sdf.applyPattern("yyyy-MM")
    val date = sdf.parse(month)
    sdf.applyPattern("yyyy-MM-dd")
    val firstDay = AppPrefs.getFirstDay()
    val calendar = Calendar.getInstance()
    calendar.time = date
    // The period starts on the configured first day, clamped to the month's last day, so a first
    // day of 31 in a 30-day month starts on the 30th.
    calendar[Calendar.DAY_OF_MONTH] = Math.min(calendar.getActualMaximum(Calendar.DAY_OF_MONTH), firstDay)
    val start = calendar.timeInMillis
    calendar.add(Calendar.MONTH, 1)
    // The end is one day before the next period's start, clamped the same way. For example, a
    // first day of 10 gives the 10th through the 9th of the next month.
    calendar[Calendar.DAY_OF_MONTH] = Math.min(calendar.getActualMaximum(Calendar.DAY_OF_MONTH), firstDay)
    calendar.add(Calendar.DAY_OF_YEAR, -1)
    val end = calendar.timeInMillis
    val startString = sdf.format(start)
    val endString = sdf.format(end)
    // In all-months mode a fixed label replaces the computed range.
    if (setupAllMonths) {
      view.findViewById<TextView>(R.id.tv_date_range).setText(R.string.setup_all_month_budget)
    } else {
      val tvDateRange = view.findViewById<TextView>(R.id.tv_date_range)
      tvDateRange.text = context.getString(R.string._to_, startString, endString)
    }
    view.findViewById<View>(R.id.btn_positive).setOnClickListener {
      val input = amountInput?.text.toString()
      if (!TextUtils.isEmpty(input)) {
        try {
          val inputBudget = input.toDouble()
          // Negative amounts reuse the parse-failure path, so they get the same toast and the
          // dialog stays open.
          if (inputBudget < 0) {
            throw NumberFormatException()
          }
          // In all-months mode the budget history is deleted before saving, inside the same
          // transaction. In that mode the third saveBudget argument is false.
          AccountBookRepository.getInstance().executeInTransaction {
            if (setupAllMonths) {
              AccountBookRepository.getInstance().deleteAllBudgetHistories()
            }
            AccountBookRepository.getInstance().saveBudget(month, inputBudget, !setupAllMonths)
          }
          // Listeners are notified only after the transaction block has returned.
          EventBus.post(BalanceChangedEvent())
          Toast.makeText(context, context.getString(R.string.update_success), Toast.LENGTH_SHORT).show()
          dialog?.dismiss()
        } catch (e: NumberFormatException) {
          Toast.makeText(context, context.getString(R.string.please_input_the_correct_amount), Toast.LENGTH_SHORT)
            .show()
        }
      } else {
        dialog?.dismiss()
      }
    }
    val builder = AlertDialog.Builder(context)
    builder.setTitle(R.string.set_budget)
    builder.setView(view)
    dialog = builder.create()
  }

  /**
   * 清空输入、刷新提示并显示对话框。
   */
  fun reset() {
    // The hint is read again so it reflects any budget saved since the dialog was built.
    amountInput?.setText(null)
    amountInput?.hint = AccountBookRepository.getInstance().getFormattedBudget(month)
    dialog?.show()
  }
}
