/*
 * Bottom sheet that lists pay accounts from the repository so the user can pick one, and reports
 * the choice through callback. The setters must run before the view is created, because
 * onCreateView reads the flags once when it builds the list. The list holds the filtered accounts,
 * then an optional empty entry, then an optional add-account entry. A click forwards the clicked
 * item and its position, then dismisses the sheet after 200 ms.
 */
package com.velneria.accountbook.ui.dialog

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.velneria.accountbook.adapter.PayAccountAdapter
import com.velneria.accountbook.data.AccountBookRepository
import com.velneria.accountbook.model.DatabaseEntity.PayAccount
import com.velneria.meirisheng.R

class PayAccountPickerSheet : BottomSheetDialogFragment() {

  /**
   * When this is null, a click only dismisses the sheet.
   */
  var callback: OnPayAccountSelectedListener? = null

  private var activeOnly = true

  private var showAddItem: Boolean = false

  private var showEmptyItem: Boolean = false

  interface OnPayAccountSelectedListener {
    fun onPayAccountSelected(payAccount: PayAccount, position: Int)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val view = inflater.inflate(R.layout.bottom_sheet_select_pay_account, container, false)
    val listView = view.findViewById<RecyclerView>(R.id.list)
    val ctx = view.context
    listView.layoutManager = LinearLayoutManager(ctx)
    val payAccounts = AccountBookRepository.getInstance().getPayAccountsFiltered(activeOnly, false)
      .toMutableList()
    if (showEmptyItem) {
      payAccounts.add(PayAccount.getEmptyPayAccount())
    }
    if (showAddItem) {
      val addPayAccount = PayAccount()
      // The id -2 marks this synthetic add entry, which the listener receives like any other
      // account.
      addPayAccount.id = -2
      addPayAccount.name = ctx.getString(R.string.add_pay_account)
      addPayAccount.remark = ctx.getString(R.string.bottom_sheet_add_pay_account_tip)
      payAccounts.add(addPayAccount)
    }
    val adapter = PayAccountAdapter(payAccounts)
    listView.adapter = adapter
    adapter.setOnItemClickListener { clickedAdapter: BaseQuickAdapter<*, *>, _: View?, position: Int ->
      val callback = callback
      if (callback != null) {
        // The position indexes the adapter data, so it can point at an appended empty or add
        // entry.
        val payAccount = clickedAdapter.data[position] as PayAccount
        callback.onPayAccountSelected(payAccount, position)
      }
      // The sheet closes whether or not a callback is set.
      Handler().postDelayed({ dismiss() }, 200)
    }
    val dialog = dialog
    dialog?.window?.setWindowAnimations(R.style.ccb_keyboard_style)
    return view
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  /**
   * Read only in onCreateView. The default of true keeps the list to active accounts.
   */
  fun setActiveOnly(activeOnly: Boolean) {
    this.activeOnly = activeOnly
  }

  fun setShowAddItem(showAddItem: Boolean) {
    this.showAddItem = showAddItem
  }

  fun setShowEmptyItem(showEmptyItem: Boolean) {
    this.showEmptyItem = showEmptyItem
  }
}
