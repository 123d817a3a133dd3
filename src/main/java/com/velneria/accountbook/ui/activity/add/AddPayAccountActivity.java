/*
 * Form for creating a pay account, or for editing one whose id is passed in the extras. initData
 * picks the mode by whether the repository returns an account for that id, and fills the views
 * when it does. save checks the name, its uniqueness and the amount, then copies the form into the
 * account. It builds a balance change note when the account is new or its balance moved, and hands
 * the account and note to the repository in one execute block. Two balance events are then posted
 * so other screens reload.
 */
package com.velneria.accountbook.ui.activity.add;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.velneria.accountbook.base.BaseActivity;
import com.velneria.accountbook.data.AccountBookRepository;
import com.velneria.accountbook.event.BalanceChangedEvent;
import com.velneria.accountbook.event.PayAccountBalanceChangedEvent;
import com.velneria.accountbook.event.EventBus;
import com.velneria.accountbook.model.DatabaseEntity.BalanceChangeNote;
import com.velneria.accountbook.model.DatabaseEntity.PayAccount;
import com.velneria.accountbook.util.IdGenerator;
import com.velneria.accountbook.util.MoneyFormatter;
import com.velneria.accountbook.util.ThemeColors;
import com.velneria.accountbook.util.ToastUtil;
import com.velneria.meirisheng.R;

import uz.shift.colorpicker.LineColorPicker;

/**
 * 添加账户，或修改一个账户（带 "payAccountId"）。新账户的初始余额记成一条余额变更
 * （otherPayAccountId = -1，备注为“创建账户”）；修改余额时记一条普通的余额变更。
 */
public class AddPayAccountActivity extends BaseActivity {

    private EditText nameView;
    private Spinner typeView;
    private EditText balanceView;
    private EditText remarkView;
    private LineColorPicker colorPicker;
    private CheckBox inclusiveView;
    private CheckBox hiddenView;
    /** 正在修改的账户，新建时为 null */
    private PayAccount payAccount;

    /**
     * @param payAccountId 要修改的账户；null 表示新建
     */
    public static void start(Context context, Long payAccountId) {
        Intent intent = new Intent(context, AddPayAccountActivity.class);
        if (payAccountId != null) {
            // The extra is stored as a primitive long. initData tests containsKey, so leaving the
            // extra out is what selects create mode.
            intent.putExtra("payAccountId", payAccountId.longValue());
        }
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_pay_account;
    }

    @Override
    protected void initView() {
        super.initView();
        nameView = findViewById(R.id.et_name);
        typeView = findViewById(R.id.spinner_type);
        balanceView = findViewById(R.id.et_balance);
        remarkView = findViewById(R.id.et_remark);
        colorPicker = findViewById(R.id.color_picker);
        inclusiveView = findViewById(R.id.cb_inclusive);
        hiddenView = findViewById(R.id.cb_hidden);
        colorPicker.setColors(ThemeColors.getPrimaryColors(mContext));
        // New accounts default to being counted in totals; initData overwrites this when editing.
        inclusiveView.setChecked(true);
        findViewById(R.id.btn_save).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        super.initData();
        if (extras != null && extras.containsKey("payAccountId")) {
            // An id that no longer resolves leaves payAccount null, so the screen falls back to
            // creating a new account.
            payAccount = AccountBookRepository.getInstance().getPayAccount(extras.getLong("payAccountId"));
        }
        if (payAccount == null) {
            setupToolbarTitle(R.string.add_pay_account);
            return;
        }
        setupToolbarTitle(R.string.edit_pay_account);
        nameView.setText(payAccount.getName());
        // Places the cursor after the filled-in name.
        nameView.setSelection(nameView.getText().length());
        int type = payAccount.getType();
        // A stored type outside the spinner's range leaves the spinner on its default item.
        if (type >= 0 && type < typeView.getCount()) {
            typeView.setSelection(type);
        }
        // If the formatted text has grouping commas, save strips them before parsing, so 1,234.50
        // reads back as 1234.5.
        balanceView.setText(MoneyFormatter.format(payAccount.getBalance(), false));
        remarkView.setText(payAccount.getRemark());
        if (payAccount.getColor() != null) {
            colorPicker.setSelectedColor(payAccount.getColor());
        }
        inclusiveView.setChecked(payAccount.getInclusive());
        hiddenView.setChecked(payAccount.getHidden());
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The screen closes only when save returns true; on refused input it stays open with the
        // toast shown.
        if (view.getId() == R.id.btn_save && save()) {
            finish();
        }
    }

    private boolean save() {
        String name = nameView.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ToastUtil.showToastRes(R.string.please_input_pay_account_name);
            return false;
        }
        AccountBookRepository repository = AccountBookRepository.getInstance();
        PayAccount sameName = repository.getPayAccountByName(name);
        // A name clash is accepted only with the account being edited. Keeping the current name
        // passes, while taking another account's name is refused.
        if (sameName != null && (payAccount == null || !sameName.getId().equals(payAccount.getId()))) {
            ToastUtil.showToastRes(R.string.pay_account_name_exists);
            return false;
        }
        String balanceText = balanceView.getText().toString().replace(",", "");
        double balance;
        try {
            // An empty field means a balance of 0; text such as 12a fails to parse and is refused.
            balance = TextUtils.isEmpty(balanceText) ? 0 : Double.parseDouble(balanceText);
        } catch (NumberFormatException e) {
            ToastUtil.showToastRes(R.string.please_input_the_correct_amount);
            return false;
        }
        // The limit works in both directions: -20000000000 is refused just as 20000000000 is.
        if (Math.abs(balance) > 10000000000.0) {
            ToastUtil.showToastRes(R.string.money_num_to_large);
            return false;
        }

        boolean isNew = payAccount == null;
        PayAccount account = isNew ? new PayAccount() : payAccount;
        // The old balance is 0 for a new account, so the note's difference equals the opening
        // balance.
        double oldBalance = isNew ? 0 : account.getBalance();
        if (isNew) {
            account.setId(IdGenerator.generateId());
            account.setSerialNumber(repository.getPayAccountsFiltered(false, false).size() + 1);
        }
        account.setName(name);
        account.setType(typeView.getSelectedItemPosition());
        account.setRemark(remarkView.getText().toString());
        account.setColor(colorPicker.getColor());
        account.setInclusive(inclusiveView.isChecked());
        account.setHidden(hiddenView.isChecked());
        account.setBalance(null);

        long now = System.currentTimeMillis();
        BalanceChangeNote note = null;
        // For an existing account, tiny changes write no note: 100.00 edited to 100.004 writes
        // nothing. Editing 100.00 to 150.00 writes a note with difference 50.00 and balance
        // 150.00. A new account always gets a note, even with balance 0.
        if (isNew || Math.abs(balance - oldBalance) >= 0.005) {
            note = new BalanceChangeNote();
            note.setId(IdGenerator.generateId());
            note.setPayAccountId(account.getId());
            note.setDifference(balance - oldBalance);
            note.setBalance(balance);
            note.setCreateAt(now);
            note.setChangeAt(now);
            if (isNew) {
                // 新账户的初始余额
                note.setOtherPayAccountId(-1L);
                note.setRemark(getString(R.string.create_pay_account));
            }
        }
        // An effectively final copy, so the lambda can capture the note chosen above.
        final BalanceChangeNote balanceNote = note;
        repository.execute(() -> {
            repository.savePayAccount(account);
            if (balanceNote != null) {
                repository.saveBalanceChangeNote(balanceNote);
            }
        });
        EventBus.post(new PayAccountBalanceChangedEvent());
        EventBus.post(new BalanceChangedEvent());
        ToastUtil.showToastRes(R.string.save_success);
        return true;
    }
}
