/*
 * Shows one balance change note, chosen by the id in the launching Intent, and keeps the screen
 * live as the note changes. A LiveData of the note drives bindNote and the field binding, and
 * bindNote swaps in a second LiveData for the account balance up to that note. otherPayAccountId
 * sorts each note into a kind: -1 means account creation, null a plain balance change, any other
 * value a transfer; that kind sets both the label and whether the update item is shown. The delete
 * action removes this note and its paired note, posts change events and closes the screen, and any
 * BalanceChangedEvent received here also closes it.
 */
package com.velneria.accountbook.ui.activity.detail

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityOptionsCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.velneria.accountbook.base.BaseActivity
import com.velneria.accountbook.event.AccountChangedEvent
import com.velneria.accountbook.event.EventBus
import com.velneria.accountbook.event.BalanceChangedEvent
import com.velneria.accountbook.data.AccountBookRepository
import com.velneria.accountbook.model.DatabaseEntity.BalanceChangeNote
import com.velneria.accountbook.ui.activity.add.AddRecordAndTransferAccountActivity
import com.velneria.accountbook.util.MoneyFormatter
import com.velneria.accountbook.util.ToastUtil
import com.velneria.meirisheng.R
import kotlinx.android.synthetic.main.activity_balance_change_details.*
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

class BalanceChangeDetailActivity: BaseActivity() {
    /**
     * Stays 0 until initData reads the extra, which falls back to -1 when the key is missing.
     */
    private var noteId = 0L
    private var note: BalanceChangeNote? = null
    /**
     * Kept so the previous balance observer can be removed when the note emits again.
     */
    private var balanceData : LiveData<Double>? = null
    /**
     * Starts true, so the update item is visible until the first note arrives; read by both the
     * observer and onCreateOptionsMenu.
     */
    private var canModify = true
    override fun getLayoutId(): Int {
        return R.layout.activity_balance_change_details
    }

    override fun getMenuId(): Int {
        return R.menu.activity_balance_change_detail
    }

    override fun initData() {
        super.initData()
        EventBus.register(this)
        setupToolbarTitle(R.string.balance_change_detail)
        extras?.let {
            noteId = it.getLong("balanceChangeNoteId", -1)
            val noteData  = AccountBookRepository.getInstance().observeBalanceChangeNote(noteId)
            // Fires on every change to the note; a null value means it no longer exists, and the
            // screen closes.
            noteData.observe(this, Observer { note ->
                this@BalanceChangeDetailActivity.note = note
                if (note != null) {
                    bindNote(note)
                    val payAccount = AccountBookRepository.getInstance().getPayAccount(note.payAccountId)

                    val otherPayAccount = AccountBookRepository.getInstance().getPayAccount(note.otherPayAccountId)
                    tv_diff.text = MoneyFormatter.format(note.difference)
                    tv_pay_account_name.text = payAccount?.name
                    tv_pay_account_type.text = getAccountTypeName(payAccount?.type)
                    val format = DateFormat.getInstance() as SimpleDateFormat
                    format.applyPattern("yyyy-MM-dd")
                    var date = format.format(Date(note.changeAt))
                    tv_create_date.text = date
                    // The remark and its heading are shown or hidden together.
                    if (note.remark != null) {
                        tv_remark.text = note.remark
                        tv_remark.visibility = View.VISIBLE
                        tv_remark_title.visibility = View.VISIBLE
                    } else {
                        tv_remark.visibility = View.GONE
                        tv_remark_title.visibility = View.GONE
                    }
                    //if create account, otherPayAccountId = -1L
                    if (note.otherPayAccountId != null && note.otherPayAccountId!! == -1L) {
                        tv_chenge_type.setText(R.string.create_pay_account)
                        canModify = false
                    } else if (otherPayAccount != null) {
                        canModify = true
                        tv_chenge_type.text = if (note.difference < 0)  mContext.getString(R.string.transfer_to, otherPayAccount.name ) else mContext.getString(R.string.transfer_from, otherPayAccount.name )
                    } else if (note.otherPayAccountId != null) {
                        canModify = true
                        tv_chenge_type.setText(R.string.transfer_accounts)
                    } else {
                        canModify = false
                        tv_chenge_type.setText(R.string.balance_change)
                    }
                    // The menu may already exist by now, so visibility is set here directly;
                    // onCreateOptionsMenu applies the same flag when the menu is rebuilt.
                    var updateItem = toolbar?.menu?.findItem(R.id.update)
                    updateItem?.isVisible = canModify
                } else {
                    //note has been deleted
                    finish()
                }
            })

        }?: run {
            // Reached when the Intent carried no extras.
            ToastUtil.showToastRes(R.string.this_item_not_exist)
            finish()
        }
    }

    /**
     * Only types 0 to 4 index the array; null, negative or larger values such as 5 give null,
     * which leaves the type text empty.
     */
    private fun getAccountTypeName(type: Int?): String? {
        val accountTypeNames: Array<String> = resources.getStringArray(R.array.account_type_names)
        return  if (type != null && type >= 0 && type <= 4) accountTypeNames.get(type) else null
    }

    private fun bindNote(note: BalanceChangeNote) {
        // Placeholder text shown until the balance LiveData emits.
        tv_balance.setText(R.string.calculating)
        if (balanceData != null) {
            // Without this, observers for the old and new queries would both write tv_balance
            // after the note re-emits.
            balanceData!!.removeObservers(this)
        }
        balanceData = AccountBookRepository.getInstance().observeBalanceUpToNote(note.payAccountId, note.id)
        balanceData?.observe(this, Observer {
            tv_balance.text = MoneyFormatter.format(it)
        })

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var id = item.itemId
        when (id) {
            R.id.update -> {
                if (note != null) {
                    // The editor opens whenever otherPayAccountId is neither null nor -1, whether
                    // or not its account is found; the other two cases only show a toast.
                    val payAccount = AccountBookRepository.getInstance().getPayAccount(note?.otherPayAccountId)
                    if (note!!.otherPayAccountId != null && note!!.otherPayAccountId == -1L) {
                        ToastUtil.showToastRes(R.string.this_item_cannot_be_modified)
                    } else if (payAccount != null) {
                        // The scale-up animation starts from a zero-size rectangle at the
                        // toolbar's right edge.
                        AddRecordAndTransferAccountActivity.startWithBalanceNote(mContext, note!!, ActivityOptionsCompat.makeScaleUpAnimation(toolbar, toolbar.width, 0, 0, 0))
                    } else {
                        if (note!!.otherPayAccountId == null) {
                            ToastUtil.showToastRes(R.string.this_item_cannot_be_modified)
                        } else {
                            AddRecordAndTransferAccountActivity.startWithBalanceNote(mContext, note!!, ActivityOptionsCompat.makeScaleUpAnimation(toolbar, toolbar.width, 0, 0, 0))
                        }
                    }
                }
            }
            R.id.delete -> {
                var builder = AlertDialog.Builder(mContext)
                builder.setTitle(getString(R.string.delete))
                builder.setMessage(getString(R.string.delete_record_message))
                builder.setNegativeButton(android.R.string.cancel, null)
                // Only the OK button deletes; cancel just dismisses the dialog.
                builder.setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { _, _ ->
                    deleteNote()
                })
                builder.show()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun deleteNote() {
        // Both sides go, for example the matching note on the other account of a transfer, looked
        // up through otherBalanceChangeNoteId.
        AccountBookRepository.getInstance().deleteBalanceChangeNote(noteId)
        //delete other note
        AccountBookRepository.getInstance().deleteBalanceChangeNote(note!!.otherBalanceChangeNoteId)
        // Posting these events lets registered subscribers refresh their data.
        EventBus.post(AccountChangedEvent())
        EventBus.post(BalanceChangedEvent())
        ToastUtil.showToastRes(R.string.delete_done)
        finish()
    }

    /**
     * Any BalanceChangedEvent delivered here closes the screen, whichever note it concerns.
     */
    fun onEventMainThread(event: BalanceChangedEvent) {
        finish()
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        var result = super.onCreateOptionsMenu(menu)
        // Reapplies the kind decided in the observer each time the menu is built.
        menu.findItem(R.id.update)?.isVisible = canModify
        return result
    }

    companion object {
        fun openDetail(context: Context, id: Long) {
            val intent = Intent(context, BalanceChangeDetailActivity::class.java)
            // Stored under the key that initData reads.
            intent.putExtra("balanceChangeNoteId", id)
            context.startActivity(intent)

        }
    }
}
