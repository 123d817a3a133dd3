/*
 * Binds draggable rows for managing payment accounts, showing the name, an optional remark, the
 * type name, the balance, an inclusion marker and a background. getInclusiveTotal sums balances
 * over the same bound list.
 */
package com.velneria.accountbook.adapter;

import android.text.TextUtils;

import com.velneria.accountbook.model.DatabaseEntity.PayAccount;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.accountbook.util.MoneyFormatter;
import com.velneria.accountbook.util.ThemeManager;
import com.velneria.meirisheng.R;

import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

/**
 * 支付账户管理列表适配器
 */
public class PayAccountManagerAdapter extends BaseItemDraggableAdapter<PayAccount, BaseViewHolder> {

    public PayAccountManagerAdapter() {
        super(R.layout.item_pay_account_manager, null);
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
        // Types 0 to 4 index account_type_names, and other types give null, which leaves the type
        // text empty.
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
        helper.setText(R.id.tv_name, item.getName());
        helper.setText(R.id.tv_remark, item.getRemark());
        helper.setText(R.id.tv_type, getTypeName(item.getType()));
        helper.setText(R.id.tv_balance, MoneyFormatter.format(item.getBalance()));
        // The remark view is shown only when the remark is non-empty.
        helper.setGone(R.id.tv_remark, !TextUtils.isEmpty(item.getRemark()));

        // 是否显示合计的标志
        helper.setGone(R.id.iv_inclusive, !item.getInclusive());

        // The preference is read on every bind, so colorful mode uses each account's own color and
        // otherwise the theme's background_color attribute is resolved.
        if (AppPrefs.isColorful()) {
            helper.setBackgroundColor(R.id.rl_bg, item.getColor());
        } else {
            helper.setBackgroundColor(R.id.rl_bg, ThemeManager.resolveColorAttr(mContext, R.attr.background_color));
        }


    }

    /**
     * 获取计入合计的账户的余额总计
     */
    public double getInclusiveTotal() {
        // Expects the list to be set. Example: counting balances of 100 and -20 while excluding 50
        // gives 80.0.
        double inclusive = 0D;
        for (PayAccount account : mData) {
            if (account.getInclusive()) {
                inclusive += account.getBalance();
            }
        }
        return inclusive;
    }
}
