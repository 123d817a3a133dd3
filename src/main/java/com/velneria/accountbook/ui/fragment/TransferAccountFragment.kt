/*
 * Records a transfer of money between two pay accounts as a linked pair of balance-change notes: a
 * negative one on the source account and a positive one on the target. initView either loads an
 * existing note named by the "balanceNoteId" argument, with its partner, or fills in the first two
 * accounts and today. The account picker, the date dialog and the custom keyboard update the views
 * and the four id fields. saveTransfer reads them back, validates them, saves both notes in one
 * repository call and posts balance events. saveAndFinish then closes the activity, while
 * saveAndReset clears the note ids and inputs for another entry.
 */
package com.velneria.accountbook.ui.fragment

import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.lihb.library.KeyBoardView
import com.lihb.library.OnKeyClickListener
import com.lihb.library.util.InputFormatter
import com.velneria.accountbook.base.BaseFragment
import com.velneria.accountbook.data.AccountBookRepository
import com.velneria.accountbook.event.BalanceChangedEvent
import com.velneria.accountbook.event.PayAccountBalanceChangedEvent
import com.velneria.accountbook.event.EventBus
import com.velneria.accountbook.model.DatabaseEntity.BalanceChangeNote
import com.velneria.accountbook.model.DatabaseEntity.PayAccount
import com.velneria.accountbook.ui.dialog.PayAccountPickerSheet
import com.velneria.accountbook.ui.dialog.picker.date.DatePickerDialog
import com.velneria.accountbook.util.DateUtil
import com.velneria.accountbook.util.IdGenerator
import com.velneria.accountbook.util.MoneyFormatter
import com.velneria.accountbook.util.ToastUtil
import com.velneria.meirisheng.R

class TransferAccountFragment : BaseFragment() {
    /**
     * These ids hold the editing state. The note ids are set only when an existing transfer is
     * opened, so saving updates those notes instead of creating new ones. The account ids come
     * from initView's defaults or from the picker.
     */
    private var outNoteId: Long? = null
    private var inNoteId: Long? = null
    private var outAccountId: Long? = null
    private var inAccountId: Long? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_transfer_accounts
    }

    /**
     * Called from the save button and from the keyboard's done key. The activity closes only when
     * saveTransfer reports success, so a failed check leaves the screen open with its toast.
     */
    @Synchronized
    private fun saveAndFinish() {
        if (saveTransfer()) {
            requireActivity().finish()
        }
    }

    /**
     * After a successful save, resetInput drops the note ids, so the next save creates a fresh
     * pair instead of overwriting the one just written.
     */
    @Synchronized
    fun saveAndReset() {
        if (saveTransfer()) {
            resetInput()
        }
    }

    /**
     * Returns true only after both notes are saved and the events are posted. Every validation
     * failure shows a toast and returns false without touching the repository.
     */
    @Synchronized
    private fun saveTransfer(): Boolean {
        val inId = inAccountId
        val outId = outAccountId
        if (inId == null || outId == null) {
            ToastUtil.showToastRes(R.string.please_choose_one_account)
            hideKeyboard()
            return false
        }
        // With the same id on both sides, one account would receive both the negative and the
        // positive note.
        if (inId == outId) {
            ToastUtil.showToastRes(R.string.transfer_out_and_in_can_not_be_same)
            hideKeyboard()
            return false
        }

        try {
            val moneyText: String = getMoneyText()
            // Empty text counts as 0.0, so a zero amount passes and is saved. Text that is not a
            // number throws NumberFormatException, which the catch below handles.
            val money = if (TextUtils.isEmpty(moneyText)) 0.0 else java.lang.Double.parseDouble(moneyText)
            if (money < 0) {
                ToastUtil.showToastRes(R.string.please_enter_the_non_negative_money)
                hideKeyboard()
                return false
            } else if (money > 10000000000L) {
                ToastUtil.showToastRes(R.string.money_num_to_large)
                return false
            }
            val tvTransferTime = requireView().findViewById<TextView>(R.id.tv_transfer_time)
            val date = tvTransferTime.text.toString()

            // The string comparison relies on both values being zero-padded yyyy-MM-dd text, which
            // sorts in day order, so a result below zero means an earlier day.
            val today = DateUtil.getToday()
            // Past days are stamped at the end of that day, today at the current time
            val timeStr = if (date.compareTo(today) < 0) "23:59:59" else DateUtil.getCurrentTime()
            val changeTime = DateUtil.parseDate("$date $timeStr", "yyyy-MM-dd HH:mm:ss").time

            // A new note is built when there is no stored note for outNoteId. A non-null id whose
            // note is missing is kept as the new note's id. createAt is set only on new notes, so
            // an edit keeps the original creation time.
            var transferOut = AccountBookRepository.getInstance().findBalanceChangeNoteById(outNoteId)
            if (transferOut == null) {
                transferOut = BalanceChangeNote()
                transferOut.id = outNoteId ?: IdGenerator.generateId()
                transferOut.createAt = System.currentTimeMillis()
            }
            transferOut.difference = -money
            // The stored balance is the account's calculated balance at save time minus the
            // amount. For example, 500.0 with a 120.0 transfer stores 380.0 here, and the incoming
            // side stores its own balance plus 120.0.
            transferOut.balance = AccountBookRepository.getInstance().calculateBalanceOf(outId) - money
            transferOut.changeAt = changeTime
            transferOut.payAccountId = outId
            transferOut.otherPayAccountId = inId

            var transferIn = AccountBookRepository.getInstance().findBalanceChangeNoteById(inNoteId)
            if (transferIn == null) {
                transferIn = BalanceChangeNote()
                transferIn.id = inNoteId ?: IdGenerator.generateId()
                transferIn.createAt = System.currentTimeMillis()
            }
            transferIn.difference = money
            transferIn.balance = AccountBookRepository.getInstance().calculateBalanceOf(inId) + money
            transferIn.changeAt = changeTime
            transferIn.payAccountId = inId
            transferIn.otherPayAccountId = outId

            // The cross-links are set only after both ids are final. initView follows
            // otherBalanceChangeNoteId to reopen the pair.
            transferOut.otherBalanceChangeNoteId = transferIn.id
            transferIn.otherBalanceChangeNoteId = transferOut.id

            val remark = requireView().findViewById<EditText>(R.id.et_transfer_remark).text.toString()
            // An empty remark leaves any remark already on loaded notes in place instead of
            // clearing it.
            if (!TextUtils.isEmpty(remark)) {
                transferIn.remark = remark
                transferOut.remark = remark
            }
            // Both notes are written in one call, and two events follow so listeners for account
            // balances and for the overall balance can refresh.
            AccountBookRepository.getInstance().saveBalanceChangeNotes(transferIn, transferOut)
            EventBus.post(PayAccountBalanceChangedEvent())
            EventBus.post(BalanceChangedEvent())
            ToastUtil.showToastRes(R.string.save_success)
            return true
        } catch (e: NumberFormatException) {
            ToastUtil.showToastRes(R.string.please_input_the_correct_amount)
            hideKeyboard()
            return false
        }

    }

    private fun showDatePicker() {
        // The dialog opens on the date currently shown. An empty selection is ignored, and
        // dismissing the dialog hides the keyboard.
        val dialog = DatePickerDialog(mContext)
        dialog.setTitle(getString(R.string.choose_date))
        dialog.setDate(requireView().findViewById<TextView>(R.id.tv_transfer_time).text.toString())
        dialog.setOnDateSelected { date -> if (!TextUtils.isEmpty(date)) requireView().findViewById<TextView>(R.id.tv_transfer_time).text = date }
        dialog.setOnDismiss { hideKeyboard() }
        dialog.show()
    }

    private fun hideKeyboard() {
        // Uses the nullable view instead of requireView, so this does nothing when the fragment
        // has no view.
        val keyboard = view?.findViewById<KeyBoardView>(R.id.keyBoardView)
        if (keyboard != null) {
            keyboard.hide()
        }
    }

    private fun showAccountPicker(transferOut: Boolean) {
        // The sheet is looked up under this fragment's class name as its tag, so a sheet already
        // shown is reused instead of stacked. setActiveOnly(false) is applied only to a newly
        // created sheet.
        var sheet: PayAccountPickerSheet? = requireFragmentManager()
            .findFragmentByTag(TransferAccountFragment::class.java.simpleName) as PayAccountPickerSheet?
        if (sheet == null) {
            sheet = PayAccountPickerSheet()
            sheet!!.setActiveOnly(false)
        }
        // The callback is replaced on every call, so the side chosen by the latest tap decides
        // which account field the selection updates.
        sheet!!.callback = object: PayAccountPickerSheet.OnPayAccountSelectedListener {
            override   fun onPayAccountSelected(payAccount: PayAccount, position: Int) {
                if (transferOut) {
                    requireView().findViewById<TextView>(R.id.tv_transfer_out).text = payAccount.name
                    outAccountId = payAccount.id
                } else {
                    requireView().findViewById<TextView>(R.id.tv_transfer_in).text = payAccount.name
                    inAccountId = payAccount.id
                }
                hideKeyboard()
            }
        }
        if (!sheet.isAdded) {
            sheet.show(requireFragmentManager(), TransferAccountFragment::class.java.simpleName)
        }
    }

    /**
     * Clicks arrive from the four views registered at the end of initView.
     */
    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.tv_transfer_out -> showAccountPicker(true)
            R.id.tv_transfer_in -> showAccountPicker(false)
            R.id.tv_transfer_time -> showDatePicker()
            R.id.btn_save -> saveAndFinish()
        }
    }

    /**
     * Falls back to the field's hint when the text is blank, and to "0" when the formatted hint is
     * empty.
     */
    private fun getMoneyText(): String {
        var moneyText = requireView().findViewById<EditText>(R.id.et_transfer_money).text.toString()
        if (moneyText.isBlank() || moneyText.isEmpty()) {
            moneyText = InputFormatter.format(requireView().findViewById<EditText>(R.id.et_transfer_money).hint.toString(), 2)
            if (TextUtils.isEmpty(moneyText)) {
                moneyText = "0"
            }
        } else {
            moneyText =InputFormatter.format(moneyText,2)
        }

        // A trailing dot is dropped so "12." becomes "12", and commas are removed so "1,200.50"
        // parses as 1200.50.
        if (moneyText.endsWith(".")) {
            moneyText = moneyText.substring(0, moneyText.length - 1)
        }
        return moneyText.replace(",", "")
    }

    private fun initKeyBoard() {
        // Binds the keyboard to the amount field and relabels the opposite key as "=".
        requireView().findViewById<KeyBoardView>(R.id.keyBoardView).setEditText(requireView().findViewById<EditText>(R.id.et_transfer_money))
        requireView().findViewById<KeyBoardView>(R.id.keyBoardView).setKeyText(com.velneria.meirisheng.R.id.opposite,"=")
        requireView().findViewById<KeyBoardView>(R.id.keyBoardView).setOnKeyClickListener(object:OnKeyClickListener{
                    override fun onKeyClick(view: View):Boolean {
                        when (view.id) {
                            // The done key saves and closes. The opposite key rewrites the field
                            // with the normalized text from getMoneyText and moves the cursor to
                            // the end. Both return true; every other key returns false.
                            com.velneria.meirisheng.R.id.done ->{
                                saveAndFinish()
                                return true
                            }
                            com.velneria.meirisheng.R.id.opposite -> {
                                val amount: String = getMoneyText()
                                requireView().findViewById<EditText>(com.velneria.meirisheng.R.id.et_transfer_money).setText(amount)
                                requireView().findViewById<EditText>(com.velneria.meirisheng.R.id.et_transfer_money)
                                    .setSelection(requireView().findViewById<EditText>(com.velneria.meirisheng.R.id.et_transfer_money).text.length)
                                    return true
                            }
                            else -> return false
                        }
                    }
                })
    }

    /**
     * Clears only the note ids and the two text fields. The chosen accounts and the date stay, and
     * focus returns to the amount.
     */
    private fun resetInput() {
        outNoteId = null
        inNoteId = null
        requireView().findViewById<EditText>(R.id.et_transfer_remark).setText(null)
        requireView().findViewById<EditText>(R.id.et_transfer_money).setText(null)
        requireView().findViewById<EditText>(R.id.et_transfer_money).requestFocus()
        hideKeyboard()
    }

    override fun initView() {
        super.initView()
        
        // When the argument is absent, the lookup receives -66 or null unchanged. A null note
        // leads to the new-transfer branch.
        val noteId: Long? = arguments?.getLong("balanceNoteId", -66)
        val note = AccountBookRepository.getInstance().findBalanceChangeNoteById(noteId)
        if (note != null) {
            outNoteId = note.id
            inNoteId = note.otherBalanceChangeNoteId
            // The sign of the opened note decides its side: a negative difference makes it the
            // outgoing note, and zero or positive makes it the incoming one. For example, opening
            // the +120.0 note takes the source account from its otherPayAccountId.
            if (note.difference < 0) {
                outAccountId = note.payAccountId
                inAccountId = note.otherPayAccountId
            } else {
                outAccountId = note.otherPayAccountId
                inAccountId = note.payAccountId
                // The opened note is the incoming side, so the note ids swap too
                outNoteId = inNoteId.also { inNoteId = outNoteId }
            }
            requireView().findViewById<TextView>(R.id.tv_transfer_out).text = AccountBookRepository.getInstance().getPayAccount(outAccountId)?.name
            requireView().findViewById<TextView>(R.id.tv_transfer_in).text = AccountBookRepository.getInstance().getPayAccount(inAccountId)?.name
            requireView().findViewById<TextView>(R.id.tv_transfer_time).text = DateUtil.formatDate(note.changeAt, "yyyy-MM-dd")
            // The absolute value is shown, so either note of the pair displays the same positive
            // amount.
            requireView().findViewById<EditText>(R.id.et_transfer_money).setText(
                MoneyFormatter.format(Math.abs(note.difference), false)
            )
            requireView().findViewById<EditText>(R.id.et_transfer_money).setSelection(requireView().findViewById<EditText>(R.id.et_transfer_money).text.length)
            requireView().findViewById<EditText>(R.id.et_transfer_remark).setText(note.remark)
            requireView().findViewById<EditText>(R.id.et_transfer_remark).setSelection(requireView().findViewById<EditText>(R.id.et_transfer_remark).text.length)
        } else {
            // The first account becomes the source and the second the target. With only one
            // account, the target stays null, and saving then asks the user to choose an account.
            val accounts = AccountBookRepository.getInstance().getPayAccountsFiltered(false, false)
            if (accounts.size > 0) {
                requireView().findViewById<TextView>(R.id.tv_transfer_out).text = accounts[0].name
                outAccountId = accounts[0].id
                if (accounts.size > 1) {
                    requireView().findViewById<TextView>(R.id.tv_transfer_in).text = accounts[1].name
                    inAccountId = accounts[1].id
                }
            }
            requireView().findViewById<TextView>(R.id.tv_transfer_time).text = DateUtil.getToday()
        }
        // The listeners are registered after the fields are filled, and the keyboard is set up
        // last.
        requireView().findViewById<TextView>(R.id.tv_transfer_out).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_transfer_in).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_transfer_time).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btn_save).setOnClickListener(this)
        initKeyBoard()
    }
}
