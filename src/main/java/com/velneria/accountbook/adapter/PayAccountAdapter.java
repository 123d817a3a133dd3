package com.velneria.accountbook.adapter;

import android.text.TextUtils;

import com.velneria.accountbook.model.DatabaseEntity.PayAccount;
import com.velneria.accountbook.util.MoneyFormatter;
import com.velneria.meirisheng.R;

import java.util.List;

import c.b.a.c.a.b_2;
import c.b.a.c.a.d_2;

public class PayAccountAdapter extends b_2<PayAccount, d_2> {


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
        String[] names = y_2.getResources().getStringArray(2130903045);
        // Only types 0 through 4 are indexed, and anything else gives null; the array must hold at
        // least five entries.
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
    protected void a(d_2 helper, PayAccount item) {

        String remark = item.getRemark();
        // Uses the type name when there is no remark, so an unknown type leaves the remark blank.
        if (TextUtils.isEmpty(remark)) {
            remark = getTypeName(item.getType());
        }
        helper.a(R.id.tv_name, item.getName());
        helper.a(R.id.tv_remark, remark);
        helper.a(R.id.tv_balance, MoneyFormatter.format(item.getBalance()));
        // The balance shows only for saved accounts, those with a positive id.
        helper.b(R.id.tv_balance, item.getId() != null && item.getId() > 0);

    }


}
