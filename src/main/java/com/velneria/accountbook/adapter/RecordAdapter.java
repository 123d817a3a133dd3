package com.velneria.accountbook.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velneria.accountbook.model.DatabaseEntity.Category;
import com.velneria.accountbook.model.DatabaseEntity.Record;
import com.velneria.accountbook.ui.activity.detail.RecordDetailsActivity;
import com.velneria.accountbook.util.ActivityTransitions;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.accountbook.util.AvatarLoader;
import com.velneria.accountbook.util.MoneyFormatter;
import com.velneria.accountbook.util.ThemeManager;
import com.velneria.meirisheng.R;

import java.util.List;

import c.b.a.c.a.b_2;
import c.b.a.c.a.d_2;

public class RecordAdapter extends b_2<Record, d_2> {
    public RecordAdapter(List<Record> list) {
        super(R.layout.item_record_list, list);
    }

    @Override
    protected void a(final d_2 helper, final Record record) {
        final boolean colorful = AppPrefs.isColorful();

        final View view = helper.a;
        // getPayAccount is dereferenced without a check, so every record needs a pay account.
        helper.a(R.id.tv_pay_account_name, record.getPayAccount().getName());
        helper.b(R.id.tv_pay_account_name, AppPrefs.isShowPayAccountOnList());

        ImageView categoryIconView = helper.c(R.id.category_icon);
        TextView categoryNameView = helper.c(R.id.category_name);
        TextView remarkView = helper.c(R.id.remark);
        TextView moneyView = helper.c(R.id.money);

        //设置备注
        String remark = record.getRemark();
        // Text is only set when a remark exists, and the view is hidden otherwise, so stale
        // recycled text is never visible.
        if (!TextUtils.isEmpty(remark)) {
            remarkView.setText(remark);
        }
        remarkView.setVisibility(TextUtils.isEmpty(remark) ? View.GONE : View.VISIBLE);

        //金额
        double money = record.getMoney();
        //支出收入
        int outOrIn = record.getOutOrIn();


        //分类
        Category category = record.getCategorySimple();
        //没有分类的项目就设置为 未知
        if (category == null) category = Category.unknow();

        AvatarLoader.loadAvatar(category.getCategoryIcon(), categoryIconView);
        categoryNameView.setText(category.getCategoryName());

        //颜色&符号 样式
        if (colorful) {
            view.setBackgroundColor(category.getCategoryColor());
            // In colourful mode the sign comes from colour alone: 0 uses the income colour and 1
            // the expense colour. Other values leave the previous colour of a recycled view, and
            // the amount stays unsigned.
            switch (outOrIn) {
                case 0:
                    moneyView.setTextColor(ContextCompat.getColor(y_2, R.color.inTextColor));
                    break;
                case 1:
                    moneyView.setTextColor(ContextCompat.getColor(y_2, R.color.outTextColor));
                    break;
            }
        } else {
            //无色模式
            view.setBackgroundResource(R.drawable.item_bg);

            categoryNameView.setTextColor(ThemeManager.resolveColorAttr(y_2, android.R.attr.textColorPrimary));
            remarkView.setTextColor(ThemeManager.resolveColorAttr(y_2, android.R.attr.textColorSecondary));
            moneyView.setTextColor(ThemeManager.resolveColorAttr(y_2, android.R.attr.textColorPrimary));

            // Without colour, expenses are shown negative instead, so 12.5 out appears as -12.5.
            // The stored record is not changed.
            if (outOrIn == 1) {
                money = 0 - money;
            }
        }

        // 设置 金额 ，格式化样式
        moneyView.setText(MoneyFormatter.format(money));


        //记录点击事件
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Pairs icon, name and amount with transition names from string resources, which
                // the details screen must use too. The context must be an Activity for the cast.
                @SuppressWarnings("unchecked")
                b.g.k.d_2<View, String>[] viewPairs = ActivityTransitions.makeSharedElements((Activity) y_2, false,
                        new b.g.k.d_2<>(helper.c(R.id.category_icon), y_2.getString(R.string.category)),
                        new b.g.k.d_2<>(helper.c(R.id.category_name), y_2.getString(R.string.detail_category_title)),
                        new b.g.k.d_2<>(helper.c(R.id.money), y_2.getString(R.string.detail_money_title)));

                RecordDetailsActivity.start(y_2, record.getId(), viewPairs);
            }
        });
    }


}
