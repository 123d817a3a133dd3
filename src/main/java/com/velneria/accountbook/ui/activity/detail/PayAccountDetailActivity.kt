/*
 * Shows one pay account's computed balance, type name and remark, plus its balance change notes,
 * newest first. loadAccount reads everything from the repository, both at start and on every
 * BalanceChangedEvent, so edits made elsewhere appear here. Tapping a note opens the record detail
 * when the note carries a record id, and the balance change detail otherwise.
 */
package com.velneria.accountbook.ui.activity.detail

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.velneria.accountbook.adapter.BalanceChangeAdapter
import com.velneria.accountbook.base.BaseActivity
import com.velneria.accountbook.data.AccountBookRepository
import com.velneria.accountbook.event.BalanceChangedEvent
import com.velneria.accountbook.event.EventBus
import com.velneria.accountbook.ui.activity.add.AddPayAccountActivity
import com.velneria.accountbook.util.MoneyFormatter
import com.velneria.accountbook.util.ToastUtil
import com.velneria.meirisheng.R
import kotlinx.android.synthetic.main.activity_pay_account_detail.*

/**
 * 一个账户的详情：余额、类型、备注和它的余额变更（新的在前）。点一条变更打开它的账单或变更详情。
 */
class PayAccountDetailActivity : BaseActivity() {
    private val adapter = BalanceChangeAdapter()
    private var payAccountId = -1L

    override fun getLayoutId(): Int = R.layout.activity_pay_account_detail

    override fun getMenuId(): Int = R.menu.menu_pay_account_detail

    override fun initData() {
        super.initData()
        EventBus.register(this)
        // -1 when the extra is absent; loadAccount then closes the screen if no account matches.
        payAccountId = extras?.getLong("payAccountId", -1L) ?: -1L
        list.layoutManager = LinearLayoutManager(mContext)
        adapter.bindToRecyclerView(list)
        adapter.setOnItemClickListener { _, _, position ->
            val note = adapter.data[position]
            val recordId = note.recordId
            // Notes tied to a record open that record. Others, such as the ones
            // AddPayAccountActivity writes, open the note's own detail.
            if (recordId != null) {
                RecordDetailsActivity.launcher.start(mContext, recordId)
            } else {
                BalanceChangeDetailActivity.openDetail(mContext, note.id)
            }
        }
        loadAccount()
    }

    private fun loadAccount() {
        val repository = AccountBookRepository.getInstance()
        val account = repository.getPayAccount(payAccountId)
        if (account == null) {
            ToastUtil.showToastRes(R.string.this_item_not_exist)
            finish()
            return
        }
        setupToolbar(account.name)
        // The balance comes from calculateBalanceOf for this id, not from the account object.
        tv_balance.text = MoneyFormatter.format(repository.calculateBalanceOf(payAccountId))
        // getOrNull leaves the text empty when the stored type has no entry in the array.
        tv_type.text = resources.getStringArray(R.array.account_type_names).getOrNull(account.type)
        tv_remark.text = account.remark
        tv_remark.visibility = if (TextUtils.isEmpty(account.remark)) View.GONE else View.VISIBLE
        // All notes are filtered here in memory; sorting by changeAt descending puts the latest
        // change at the top.
        adapter.setNewData(repository.allBalanceChangeNotes
            .filter { it.payAccountId == payAccountId }
            .sortedByDescending { it.changeAt })
    }

    /** 记账、转账、改余额之后都会发这个事件 */
    fun onEventMainThread(event: BalanceChangedEvent) {
        loadAccount()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.update) {
            // Editing happens in AddPayAccountActivity; its save posts BalanceChangedEvent, which
            // reloads this screen.
            AddPayAccountActivity.start(mContext, payAccountId)
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        fun start(context: Context, id: Long) {
            context.startActivity(Intent(context, PayAccountDetailActivity::class.java).putExtra("payAccountId", id))
        }
    }
}
