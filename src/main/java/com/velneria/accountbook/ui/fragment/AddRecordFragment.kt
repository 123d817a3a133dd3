/*
 * Lets the user enter a new money record or edit an existing one. It combines a five-column
 * category grid, a custom keyboard bound to the amount field, and tappable labels for type, date,
 * pay account and remark. initView builds the remark UI, the category list and the keyboard, then
 * fills the form from the record named by the "recordId" argument or restores the last-used
 * category and pay account from AppPrefs. saveRecord reads the per-record fields and the views,
 * validates them, then writes a Record and its BalanceChangeNote in one repository transaction.
 * saveAndReset clears the form for another entry after a save, while the keyboard's done key saves
 * and finishes the activity.
 */
package com.velneria.accountbook.ui.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.BounceInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.lihb.library.KeyBoardView
import com.lihb.library.OnKeyClickListener
import com.lihb.library.util.InputFormatter
import com.velneria.accountbook.base.BaseFragment
import com.velneria.accountbook.data.AccountBookRepository
import com.velneria.accountbook.event.BalanceChangedEvent
import com.velneria.accountbook.event.CategoryChangedEvent
import com.velneria.accountbook.event.EventBus
import com.velneria.accountbook.adapter.CategorySelectAdapter
import com.velneria.accountbook.model.DatabaseEntity.BalanceChangeNote
import com.velneria.accountbook.model.DatabaseEntity.Category
import com.velneria.accountbook.model.DatabaseEntity.PayAccount
import com.velneria.accountbook.model.DatabaseEntity.Record
import com.velneria.accountbook.ui.activity.add.AddCategoryActivity
import com.velneria.accountbook.ui.activity.add.AddPayAccountActivity
import com.velneria.accountbook.ui.dialog.PayAccountPickerSheet
import com.velneria.accountbook.ui.dialog.RemarkDialog
import com.velneria.accountbook.ui.dialog.RemarkPopupWindow
import com.velneria.accountbook.ui.dialog.picker.date.DatePickerDialog
import com.velneria.accountbook.util.AppPrefs
import com.velneria.accountbook.util.DateUtil
import com.velneria.accountbook.util.IdGenerator
import com.velneria.accountbook.util.MoneyFormatter
import com.velneria.accountbook.util.ThemeManager
import com.velneria.accountbook.util.ToastUtil
import com.velneria.meirisheng.R
import guide.tour.Tour
import kotlinx.android.synthetic.main.fragment_add_record.*
import java.util.Date

class AddRecordFragment : BaseFragment() {
    private val categoryAdapter = CategorySelectAdapter()
    /**
     * -1 marks a new record, for which saveRecord generates a fresh id; any other value makes the
     * save overwrite that record.
     */
    private var recordId = -1L
    /**
     * Null means no pay account, shown as the empty-pay-account label; saveRecord also maps a
     * stored -1 to null.
     */
    private var payAccountId: Long? = null
    /**
     * Set only when editing; null makes saveRecord create a new BalanceChangeNote instead of
     * updating the existing one.
     */
    private var balanceChangeNoteId: Long? = null
    /**
     * Empty means no time yet; the first save stamps the current time and later saves of the same
     * record reuse it.
     */
    private var createTime: String = ""
    private var remark: String? = null
    /**
     * Read once in initView and decides which of remarkDialog and remarkPopup is created; only
     * that one is non-null, which the !! uses rely on.
     */
    private var useDialogRemark: Boolean = true
    private var remarkDialog: RemarkDialog? = null
    private var remarkPopup: RemarkPopupWindow? = null
    /**
     * -2 means no category chosen yet; the category observer then selects the first item of the
     * list.
     */
    private var categoryId = -2L
    private var keyboardGuide: Tour? = null
    /**
     * True while editing an existing record; it stops category defaults from changing type and
     * account, and makes operator keys copy the old amount from the hint.
     */
    private var isEditing = false
    /**
     * Clears only per-record state, so the next save creates a new record and a new note with a
     * fresh time; category, type, date and pay account stay as they were for quick repeated entry.
     */
    private fun resetForm() {
        isEditing = false
        remarkDialog?.setRemark(null)
        remarkPopup?.setRemark(null)
        recordId = -1
        balanceChangeNoteId = null
        money.apply {
            setText(null)
            setHint(R.string._0_00)
        }
        remark = null
        tv_remark.text = getString(R.string.write_remark)
        money.requestFocus()
        createTime = ""
        hideKeyboard()
    }

    override fun getLayoutId(): Int = R.layout.fragment_add_record

    override fun initView() {
        super.initView()
        useDialogRemark = AppPrefs.isCompatRemarkDialog()
        if (useDialogRemark) {
            // Both remark UIs copy the remark and label back on dismiss, so the remark is only
            // known after the dialog or popup closes.
            remarkDialog = RemarkDialog(mContext).also {
                it.setOnDismissListener {
                    remark = remarkDialog!!.getRemark()
                    tv_remark.text = if (!TextUtils.isEmpty(remark)) remark else getString(R.string.write_remark)
                    hideKeyboard()
                }
            }
        } else {
            remarkPopup = RemarkPopupWindow(mContext).also {
                it.setOnDismissListener {
                    remark = remarkPopup!!.getRemark()
                    tv_remark.text = if (!TextUtils.isEmpty(remark)) remark else getString(R.string.write_remark)
                    hideKeyboard()
                }
            }
        }
        // Uses five columns; setupCategoryList adds the footer and click handling before the
        // adapter is attached.
        category_list.layoutManager = GridLayoutManager(mContext, 5)
        setupCategoryList()
        category_list.adapter = categoryAdapter
        category_list.itemAnimator = null
        create_date.text = DateUtil.getToday()
        setupKeyboard()

        // A missing argument falls back to -1; when the repository finds a record the fragment
        // switches to edit mode, otherwise the last-used choices are restored.
        val record = arguments?.getLong("recordId", -1)?.let { recordId -> AccountBookRepository.getInstance().findRecordById(recordId) }
        if (record != null) {
            fillFromRecord(record)
        } else {
            val repo = AccountBookRepository.getInstance()
            categoryId = AppPrefs.getLastCategoryId()
            val lastPayAccountId = AppPrefs.getLastPayAccountId()
            // A stored id below -1 skips the lookup. -1 is what saveRecord stores for "no
            // account", so it shows the empty label. Any other id that no longer resolves falls
            // back to the first account from getPayAccountsFiltered(true, false), or to the empty
            // label if there is none. For example, a stored 7 whose account was deleted picks the
            // first filtered account.
            val payAccount = if (lastPayAccountId < -1) {
                null
            } else {
                repo.getPayAccount(lastPayAccountId)
            }
            if (payAccount != null) {
                payAccountId = payAccount.id
                pay_account.text = payAccount.name
            } else if (lastPayAccountId == -1L) {
                payAccountId = null
                pay_account.setText(R.string.empty_pay_account)
            } else {
                val accounts = repo.getPayAccountsFiltered(true, false)
                if (accounts.isEmpty()) {
                    payAccountId = null
                    pay_account.setText(R.string.empty_pay_account)
                } else {
                    val account = accounts[0]
                    payAccountId = account.id
                    pay_account.text = account.name
                }
            }
        }

        out_or_in.setOnClickListener(this)
        create_date.setOnClickListener(this)
        pay_account.setOnClickListener(this)
        tv_remark.setOnClickListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Clears the form only when the save succeeded, so a rejected entry stays on screen for
     * correction.
     */
    @Synchronized
    fun saveAndReset() {
        if (saveRecord()) {
            resetForm()
        }
    }

    /**
     * Reached from the keyboard's done key; the activity is finished only after a successful save.
     */
    @Synchronized
    private fun saveAndClose() {
        if (saveRecord()) {
            mActivity.finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // The guide is posted 150 ms later rather than shown at once; showKeyboardGuide checks
        // isAdded again because the fragment can be detached by then.
        if (isVisible && isAdded && AppPrefs.isTourAddRecord()) {
            Handler().postDelayed(this::showKeyboardGuide, 150)
        }
    }

    @Synchronized
    private fun dismissKeyboardGuide() {
        keyboardGuide?.dismiss()
        keyboardGuide = null
        AppPrefs.setTourAddRecord(false)
    }

    @Synchronized
    private fun saveRecord(): Boolean {
        val selectedCategories = categoryAdapter.selectedCategories
        val repository = AccountBookRepository.getInstance()
        val payAccount = repository.getPayAccount(payAccountId)
        // Exactly one selected category gives its id; no selection or several selections yield -1,
        // which the check below rejects.
        val categoryId = if (selectedCategories.isNotEmpty()) {
            if (selectedCategories.size > 1) {
                -1L
            } else {
                selectedCategories[0].categoryId
            }
        } else {
            -1L
        }
        if (categoryId < 0) {
            ToastUtil.showToastRes(R.string.please_choose_the_right_category)
            return false
        }
        // A null account is accepted only while the label shows the empty-pay-account text; an id
        // whose account no longer exists is rejected.
        if (payAccount == null && pay_account.text.toString() != getString(R.string.empty_pay_account)) {
            ToastUtil.showToastRes(R.string.please_choose_the_right_pay_account)
            return false
        }
        // A trailing decimal point and the grouping commas are stripped before parsing, so
        // "1,234." becomes "1234" and then 1234.0.
        var moneyString = readMoneyInput()
        if (moneyString.endsWith(".")) {
            moneyString = moneyString.substring(0, moneyString.length - 1)
        }
        moneyString = moneyString.replace(",", "")
        var money: Double
        try {
            money = moneyString.toDouble()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            ToastUtil.showToastRes(R.string.please_enter_the_right_num)
            hideKeyboard()
            return false
        }
        if (money < 0) {
            ToastUtil.showToastRes(R.string.please_enter_the_non_negative_money)
            hideKeyboard()
            return false
        }
        // Amounts above 10,000,000,000 are rejected.
        if (money > 10000000000.0) {
            ToastUtil.showToastRes(R.string.money_num_to_large)
            return false
        }
        val record = Record()
        // Reusing recordId when editing makes the repository save overwrite the existing record
        // instead of adding a copy.
        record.id = if (recordId < 0) IdGenerator.generateId() else recordId
        // Only the label matching R.string.type_out sets 1; every other label text saves as 0.
        var outOrIn = 0
        val type = out_or_in.text.toString()
        if (type == getString(R.string.type_out)) {
            outOrIn = 1
        }
        record.payAccountId = payAccountId
        if (record.payAccountId == -1L) {
            record.payAccountId = null
        }
        record.money = money
        record.createDate = create_date.text.toString()
        // Editing keeps the record's original time; only a new record takes the current time.
        if (TextUtils.isEmpty(createTime)) {
            createTime = DateUtil.getCurrentTime()
        }
        record.createTime = createTime
        record.outOrIn = outOrIn
        record.categoryId = categoryId
        if (!TextUtils.isEmpty(remark)) {
            record.remark = remark
        }
        // The budget key's selected state means "except budget"; the opposite-key handler and
        // fillFromRecord keep its label in step.
        record.exceptBudget = keyBoardView.findViewById<View>(R.id.opposite).isSelected
        // When editing, the existing note is loaded so its previous difference can be backed out
        // below. A new note gets a fresh id linked to this record.
        val balanceChangeNote = repository.findBalanceChangeNoteById(balanceChangeNoteId) ?: BalanceChangeNote().apply {
            id = IdGenerator.generateId()
            recordId = record.id
            createAt = System.currentTimeMillis()
        }
        // Holds whatever the note carried before, which lets an edit replace the old effect on the
        // balance instead of adding to it.
        val oldDifference = balanceChangeNote.difference
        // Income is stored as a positive difference and expense as a negative one.
        if (outOrIn == 0) {
            balanceChangeNote.difference = money
        } else {
            balanceChangeNote.difference = -money
        }
        // Records dated before today count as changed at the end of that day
        val changeTime: String = if (record.createDate < DateUtil.getToday()) {
            "23:59:59"
        } else {
            record.createTime
        }
        // Joins date and time and parses them with the same yyyy-MM-dd HH:mm:ss pattern.
        val changeAt: Date = DateUtil.parseDate("${record.createDate} $changeTime", "yyyy-MM-dd HH:mm:ss")
        balanceChangeNote.changeAt = changeAt.time
        if (payAccountId != null) {
            val id = payAccountId!!
            balanceChangeNote.payAccountId = id
            // Takes the account's calculated balance, removes the old difference and adds the new
            // one. For example, editing a 50 expense to 80 with a calculated balance of 1000 gives
            // 1000 - (-50) + (-80) = 970.
            val balance = repository.calculateBalanceOf(id)
            balanceChangeNote.balance = balance - oldDifference + balanceChangeNote.difference
        } else {
            // -1 marks a note with no account; its balance is only the net change of this edit.
            balanceChangeNote.payAccountId = -1
            balanceChangeNote.balance = balanceChangeNote.difference - oldDifference
        }

        // Note save or delete, record save, remembered choices and change events run in one
        // transaction block.
        repository.executeInTransaction {
            // The note is kept when there is an account or when transfers are shown on the home
            // screen; otherwise it is deleted and the record is unlinked from it.
            if (payAccountId != null || AppPrefs.isShowTransferOnHome()) {
                balanceChangeNoteId = repository.saveBalanceChangeNote(balanceChangeNote)
                record.balanceChangeNoteId = balanceChangeNoteId
            } else if (!AppPrefs.isShowTransferOnHome()) {
                repository.deleteBalanceChangeNote(balanceChangeNote.id)
                record.balanceChangeNoteId = null
            }
            repository.saveRecord(record)
            // Null is remembered as -1, which initView reads back as "no account" rather than
            // "nothing stored".
            AppPrefs.setLastPayAccountId(payAccountId ?: -1)
            AppPrefs.setLastCategoryId(categoryId)
            // Tells other screens that categories and balances may have changed.
            EventBus.post(CategoryChangedEvent())
            EventBus.post(BalanceChangedEvent())
            ToastUtil.showToastRes(R.string.save_success)
        }
        return true
    }

    private fun hideKeyboard() {
        keyBoardView.hide()
    }

    @Synchronized
    private fun showKeyboardGuide() {
        if (keyboardGuide == null && isAdded) {
            val colorSecond = ContextCompat.getColor(mContext, R.color.text_secondary)
            val colorAccent = ThemeManager.resolveColorAttr(mContext, R.attr.colorAccent)
            val colorDarkPrimary = ContextCompat.getColor(mContext, R.color.text_primary_dark)

            keyboardGuide = Tour.create(requireActivity()) {
                tip {
                    text { getString(R.string.click_modify_more_Information) }
                    textColor { colorDarkPrimary }
                    backgroundColor { colorAccent }
                    gravity { Gravity.CENTER }
                    shadow { 16f }
                    enterAnimation {
                        val translateAnimation = TranslateAnimation(0f, 0f, 200f, 0f)
                        translateAnimation.duration = 600
                        translateAnimation.fillAfter = true
                        translateAnimation.interpolator = BounceInterpolator()
                        translateAnimation
                    }

                    this@create.overlay {
                        disableClick { Gravity.END }
                        disableClickThroughHole { 14f }
                        backgroundColor { colorSecond }
                        onClickListener { View.OnClickListener { dismissKeyboardGuide() } }
                    }
                }
            }
            keyboardGuide!!.showOn(header_keyboard)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Matches the request code used by the add-category footer. The returned id is only
            // stored here; the category observer selects the matching category the next time it
            // receives a list.
            if (requestCode == 36) {
                data?.let {
                    categoryId = data.getLongExtra("CATEGORY_ID", categoryId)
                }
            }
        }
    }

    /**
     * Puts the old amount in the hint, not the text, so the field starts empty. readMoneyInput
     * falls back to the hint when nothing is typed, and the keyboard keys copy it into the text.
     */
    private fun fillFromRecord(record: Record) {
        isEditing = true
        recordId = record.id
        val categoryId = record.categoryId
        val money = record.money
        balanceChangeNoteId = record.balanceChangeNoteId
        val outOrIn = record.outOrIn
        val createDate = record.createDate
        createTime = record.createTime
        remark = record.remark
        this.money.apply {
            hint = MoneyFormatter.format(money, false)
            setSelection(text.length)
        }
        val payAccount = record.payAccount
        payAccountId = payAccount.id
        pay_account.text = payAccount.name
        create_date.text = createDate
        // Values other than 0 and 1 leave the type label unchanged.
        if (outOrIn == 1) {
            out_or_in.text = getString(R.string.type_out)
        } else if (outOrIn == 0) {
            out_or_in.text = getString(R.string.type_in)
        }
        if (remark != null) {
            tv_remark.text = remark
        }
        // A record without a simple category shows Category.unknow() for its name and colour.
        val category = record.categorySimple ?: Category.unknow()

        money_title.text = category.categoryName
        if (AppPrefs.isColorful()) {
            ll_money.setBackgroundColor(category.categoryColor)
        }
        this.categoryId = categoryId
        if (useDialogRemark) {
            remarkDialog!!.setRemark(remark)
        } else {
            remarkPopup!!.setRemark(remark)
        }
        // Restores the budget key's label and selected state from the record; saveRecord reads the
        // selected state back as exceptBudget.
        keyBoardView.apply {
            if (record.isIncludeBudget) {
                setKeyText(R.id.opposite, R.string.include_budget)
            } else {
                setKeyText(R.id.opposite, R.string.except_budget)
            }
        }
        keyBoardView.findViewById<View>(R.id.opposite).isSelected = !record.isIncludeBudget
    }

    /**
     * Applies the category's default type and pay account, animating only the labels that actually
     * change. It does nothing while editing, so an existing record keeps its saved type and
     * account.
     */
    private fun applyCategory(category: Category) {
        if (isEditing) {
            return
        }
        val outOrIn = category.defPayType
        if (outOrIn != null) {
            // defPayType 0 means income and 1 means expense; any other value leaves the type
            // alone.
            val type = when (outOrIn) {
                0 -> getString(R.string.type_in)
                1 -> getString(R.string.type_out)
                else -> null
            }
            if (type != null && out_or_in.text.toString() != type) {
                out_or_in.text = type
                animateView(out_or_in)
            }
        }
        val repository = AccountBookRepository.getInstance()
        // The default account is applied only if it still exists and differs from the current one.
        val payAccount = repository.getPayAccount(category.defPayAccountId)
        if (payAccount != null && payAccountId != payAccount.id) {
            payAccountId = payAccount.id
            pay_account.text = payAccount.name
            animateView(pay_account)
        }

    }

    private fun animateView(view: View) {
        val animation = AnimationUtils.loadAnimation(mContext, R.anim.anim_strong_tip)
        animation.interpolator = BounceInterpolator()
        view.startAnimation(animation)
    }

    /**
     * Returns only for an empty list; otherwise index must lie within the adapter data. The
     * category id is set before applyCategory runs, and the adapter's selection is toggled last.
     */
    private fun selectCategory(index: Int) {
        val data = categoryAdapter.data
        if (data.size < 1) {
            return
        }
        val item = data[index]
        this.categoryId = item.categoryId
        applyCategory(item)
        money_title.text = item.categoryName
        if (AppPrefs.isColorful()) {
            ll_money.setBackgroundColor(item.categoryColor)
            money_title.setTextColor(ContextCompat.getColor(mContext, R.color.text_primary_dark))
            money.setHintTextColor(ContextCompat.getColor(mContext, R.color.text_disable_or_hint_dark))
            money.setTextColor(ContextCompat.getColor(mContext, R.color.text_primary_dark))
        }
        categoryAdapter.toggleSelect(index)
        hideKeyboard()
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.out_or_in -> {
                dismissKeyboardGuide()
                // Switches between the two type labels; any label other than type_out becomes
                // type_out.
                val isOut = out_or_in.text.toString() == getString(R.string.type_out)
                if (isOut) {
                    out_or_in.text = getString(R.string.type_in)
                } else {
                    out_or_in.text = getString(R.string.type_out)
                }
                hideKeyboard()
            }
            R.id.create_date -> {
                val dialog = DatePickerDialog(mContext)
                dialog.setTitle(getString(R.string.choose_date))
                dialog.setDate(create_date.text.toString())
                dialog.setOnDateSelected { date ->
                    if (!TextUtils.isEmpty(date)) {
                        create_date.text = date
                    }
                }
                dialog.setOnReset { hideKeyboard() }
                dialog.show()
                dismissKeyboardGuide()
            }
            R.id.pay_account -> {
                dismissKeyboardGuide()
                // The sheet is looked up by this fragment's class name as its tag, so a second tap
                // reuses the existing sheet, and the isAdded check stops it from being shown
                // twice.
                var sheet = requireFragmentManager().findFragmentByTag(AddRecordFragment::class.java.simpleName) as PayAccountPickerSheet?
                if (sheet == null) {
                    val callback = object : PayAccountPickerSheet.OnPayAccountSelectedListener {
                        override fun onPayAccountSelected(payAccount: PayAccount, position: Int) {
                            // The sheet's add item opens AddPayAccountActivity instead of changing
                            // the selection.
                            if (PayAccount.isSheetAddAction(payAccount)) {
                                AddPayAccountActivity.start(mContext, null)
                            } else {
                                payAccountId = payAccount.id
                                pay_account.text = payAccount.name
                            }
                            hideKeyboard()
                        }
                    }
                    sheet = PayAccountPickerSheet()
                    sheet.callback = callback
                    sheet.setShowAddItem(true)
                    sheet.setShowEmptyItem(true)
                }

                if (!sheet.isAdded) {
                    sheet.show(requireFragmentManager(), AddRecordFragment::class.java.simpleName)
                }
            }
            R.id.tv_remark -> {
                dismissKeyboardGuide()
                if (useDialogRemark) {
                    remarkDialog!!.show()
                } else {
                    // The popup is placed at the bottom centre of the activity's content view.
                    remarkPopup!!.showAtLocation(mActivity.findViewById<View>(android.R.id.content), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0)
                }
                keyBoardView.hide()
            }
        }
    }

    private fun setupCategoryList() {
        // Builds an "add more" footer from the item layout; tapping it opens AddCategoryActivity
        // with request code 36, which onActivityResult handles.
        val footView = LayoutInflater.from(mContext).inflate(R.layout.item_category_list, category_list, false)
        val addIcon: ImageView = footView.findViewById(R.id.category_icon)
        val addTitle: TextView = footView.findViewById(R.id.category_title)
        addIcon.setImageResource(android.R.drawable.ic_menu_add)
        addTitle.setText(R.string.add_more)
        footView.setOnClickListener { AddCategoryActivity.startForResult(this@AddRecordFragment, 36) }
        categoryAdapter.addFooterView(footView)
        categoryAdapter.setFooterViewAsFlow(true)
        categoryAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                if (!keyBoardView.isShowing()) {
                    hideKeyboard()
                }
                selectCategory(position)
            }
        })
        categoryAdapter.setSelectionMode(0)
        // On each emitted list, replaces the adapter data and selects the category whose id
        // matches categoryId, or the first one while categoryId is still -2. For example, with
        // categoryId -2 and three categories, index 0 is selected.
        AccountBookRepository.getInstance().observeCategories().observe(this, Observer { list ->
            categoryAdapter.setNewData(list)
            list.forEachIndexed { index, category ->
                if (categoryId == -2L && index == 0) {
                    selectCategory(index)
                } else if (category.categoryId == categoryId) {
                    selectCategory(index)
                }
            }
        })
    }

    private fun readMoneyInput(): String {
        // Empty input falls back to the hint, formatted to 2 decimals. In edit mode that is the
        // old amount, otherwise the _0_00 placeholder. An empty formatted result becomes "0".
        val input = money.text.toString()
        var moneyString: String
        if (input.isNullOrBlank() || input.isEmpty()) {
            moneyString = InputFormatter.format(money.hint.toString(), 2)
            if (TextUtils.isEmpty(moneyString)) {
                moneyString = "0"
            }
        } else {
            moneyString = InputFormatter.format(input, 2)
        }
        return moneyString
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupKeyboard() {
        // Binds the keyboard to the amount field and starts the budget key at include_budget,
        // matching the unselected state.
        keyBoardView.setEditText(money)
        keyBoardView.setKeyText(R.id.opposite, R.string.include_budget)
        keyBoardView.setOnKeyClickListener(object : OnKeyClickListener {
            override fun onKeyClick(keyView: View): Boolean {
                when (keyView.id) {
                    R.id.decimal -> {
                        // When editing and nothing is typed, the decimal key copies the formatted
                        // hint into the text, so input continues from the old amount.
                        if (isEditing) {
                            val text = money.text
                            if (text == null || text.isEmpty()) {
                                money.setText(InputFormatter.format(money.hint.toString()))
                                money.setSelection(money.text.length)
                            }
                        }
                    }
                    R.id.divide,
                    R.id.multiply,
                    R.id.subtract,
                    R.id.add,
                    R.id.delete -> {
                        // The operator and delete keys copy the raw hint into the text under the
                        // same condition.
                        if (isEditing) {
                            val text = money.text
                            if (text == null || text.isEmpty()) {
                                money.setText(money.hint)
                                money.setSelection(money.text.length)
                            }
                        }
                    }
                    // The opposite key flips its selected state and label; it and done return
                    // true, and all other keys return false after the seeding above.
                    R.id.opposite -> {
                        keyView.isSelected = !keyView.isSelected
                        val labelRes = if (keyView.isSelected) R.string.except_budget else R.string.include_budget
                        keyBoardView.setKeyText(R.id.opposite, labelRes)
                        return true
                    }
                    R.id.done -> {
                        saveAndClose()
                        return true
                    }
                }
                return false
            }
        })
        category_list.setOnTouchListener(object : View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                val keyboardView: KeyBoardView = keyBoardView
                // Touching the category list hides the keyboard; returning false leaves the touch
                // unconsumed, so the list still scrolls and handles clicks.
                if (keyboardView.isShowing()) {
                    keyboardView.hide()
                }
                return false
            }
        })
    }

    companion object {
    }
}
