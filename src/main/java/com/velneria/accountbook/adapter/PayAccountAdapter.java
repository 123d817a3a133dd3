/*
 * Binds payment accounts to rows showing the name, a subtitle and a formatted balance. The
 * subtitle is the account's remark or, when that is empty, the name of its account type.
 */
package com.velneria.accountbook.adapter;

import android.text.TextUtils;

import com.velneria.accountbook.model.DatabaseEntity.PayAccount;
import com.velneria.accountbook.util.MoneyFormatter;
import com.velneria.meirisheng.R;

import java.util.List;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class PayAccountAdapter extends BaseQuickAdapter<PayAccount, BaseViewHolder> {


    public PayAccountAdapter(List<PayAccount> list) {
        super(R.layout.item_pay_account, list);
    }

    /**
     * 获取账户类型的名称
     *
     * @param type type
     * @return type name
     */
    private String getTypeName(int type) {
        // 账户类型名称的字符串数组
        String[] names = mContext.getResources().getStringArray(R.array.account_type_names);
        // Types 0 to 4 index the account_type_names array, which must hold at least five entries,
        // and any other type yields null.
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                return names[type];
        }

        return null;
    }


    @Override
    protected void convert(BaseViewHolder helper, PayAccount item) {

        String remark = item.getRemark();
        if (TextUtils.isEmpty(remark)) {
            remark = getTypeName(item.getType());
        }
        helper.setText(R.id.tv_name, item.getName());
        helper.setText(R.id.tv_remark, remark);
        helper.setText(R.id.tv_balance, MoneyFormatter.format(item.getBalance()));
        // The balance is shown only for accounts with a non-null id greater than zero.
        helper.setGone(R.id.tv_balance, item.getId() != null && item.getId() > 0);

    }


}
