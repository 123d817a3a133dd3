/*
 * Binds bookkeeping records to list rows and opens a record's detail screen on tap. Each bind
 * reads the colorful and pay-account preferences and falls back to an unknown category when a
 * record has none. It then either tints by category, with the direction shown by amount color, or
 * uses theme colors with outflows shown as negative. The tap handler captures the holder and
 * record, builds shared-element pairs for the icon, category name and amount, and passes them with
 * the record id to RecordDetailsActivity.
 */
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

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class RecordAdapter extends BaseQuickAdapter<Record, BaseViewHolder> {
    public RecordAdapter(List<Record> list) {
        super(R.layout.item_record_list, list);
    }

    @Override
    protected void convert(final BaseViewHolder helper, final Record record) {
        final boolean colorful = AppPrefs.isColorful();

        final View view = helper.itemView;
        // Expects every record to carry a pay account, and its name is shown only when the
        // preference asks for it.
        helper.setText(R.id.tv_pay_account_name, record.getPayAccount().getName());
        helper.setGone(R.id.tv_pay_account_name, AppPrefs.isShowPayAccountOnList());

        ImageView categoryIconView = helper.getView(R.id.category_icon);
        TextView categoryNameView = helper.getView(R.id.category_name);
        TextView remarkView = helper.getView(R.id.remark);
        TextView moneyView = helper.getView(R.id.money);

        //设置备注
        String remark = record.getRemark();
        // Text is set only for a non-empty remark and the view is hidden otherwise, so a recycled
        // row's old remark never shows.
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
            // Outcome 0 gets the income color and 1 the expense color, while any other value keeps
            // the amount's current color. Amounts stay positive in this mode.
            switch (outOrIn) {
                case 0:
                    moneyView.setTextColor(ContextCompat.getColor(mContext, R.color.inTextColor));
                    break;
                case 1:
                    moneyView.setTextColor(ContextCompat.getColor(mContext, R.color.outTextColor));
                    break;
            }
        } else {
            //无色模式
            view.setBackgroundResource(R.drawable.item_bg);

            categoryNameView.setTextColor(ThemeManager.resolveColorAttr(mContext, android.R.attr.textColorPrimary));
            remarkView.setTextColor(ThemeManager.resolveColorAttr(mContext, android.R.attr.textColorSecondary));
            moneyView.setTextColor(ThemeManager.resolveColorAttr(mContext, android.R.attr.textColorPrimary));

            // Without colors the sign carries the direction. Example: an expense of 25.5 with
            // outOrIn 1 becomes -25.5 before formatting.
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

                // Casting mContext to Activity requires an Activity context, and the three string
                // resources serve as the shared-element transition names.
                @SuppressWarnings("unchecked")
                androidx.core.util.Pair<View, String>[] viewPairs = ActivityTransitions.makeSharedElements((Activity) mContext, false,
                        new androidx.core.util.Pair<>(helper.getView(R.id.category_icon), mContext.getString(R.string.category)),
                        new androidx.core.util.Pair<>(helper.getView(R.id.category_name), mContext.getString(R.string.detail_category_title)),
                        new androidx.core.util.Pair<>(helper.getView(R.id.money), mContext.getString(R.string.detail_money_title)));

                // Only the record id is passed, together with the pairs for the transition.
                RecordDetailsActivity.start(mContext, record.getId(), viewPairs);
            }
        });
    }


}
