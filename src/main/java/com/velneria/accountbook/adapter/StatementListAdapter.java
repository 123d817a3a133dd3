/*
 * Lists per-category statement totals, each row showing name, amount, share as a percent, a
 * progress bar and, optionally, growth against a previous period. setNewData remembers the first
 * entry as the reference, and updateProgress scales every bar against it. convert reads
 * preferences on each bind to decide whether growth is shown and whether rows use category colors
 * or theme colors.
 */
package com.velneria.accountbook.adapter;

import android.os.Build;
import android.text.TextUtils;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.velneria.accountbook.model.StatementListItem;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.accountbook.util.AvatarLoader;
import com.velneria.accountbook.util.MoneyFormatter;
import com.velneria.accountbook.util.ThemeManager;
import com.velneria.meirisheng.R;

import java.util.List;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public final class StatementListAdapter extends BaseQuickAdapter<StatementListItem, BaseViewHolder> {

    /**
     * Reference item for bar lengths, replaced on each setNewData; null for an empty or null list.
     */
    private StatementListItem maxItem ;

    public StatementListAdapter() {
        super(R.layout.item_statement_list_v2);
    }

    @Override
    public void setNewData(List<StatementListItem> list) {
        super.setNewData(list);
        maxItem = list == null || list.isEmpty() ? null : list.get(0);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, StatementListItem statementListItem) {
        ProgressBar progressBar = baseViewHolder.getView(R.id.pb);
        // getPercentage is a fraction, so 0.125 is formatted from 12.5 before the percent sign is
        // added.
        final String percentage = MoneyFormatter.format(100 * statementListItem.getPercentage());
        final String moneyFormat = MoneyFormatter.format(statementListItem.getMoneyOfCategory());
        final boolean hasIcon = !TextUtils.isEmpty(statementListItem.getCategoryIcon());
        final boolean showGrow = AppPrefs.isShowStatementGrow();
        if (showGrow) {
            bindGrowth(baseViewHolder, statementListItem);
        }
        if (hasIcon)
            AvatarLoader.loadAvatar(statementListItem.getCategoryIcon(),
                    baseViewHolder.getView(R.id.iv_icon));
        // tv_grow and iv_grow are visible only when growth is enabled, matching the bindGrowth
        // call above, and the icon view is hidden when the item has no icon string.
        baseViewHolder.setText(R.id.tv_name, statementListItem.getCategoryName())
                .setText(R.id.tv_sum, moneyFormat)
                .setText(R.id.tv_percent, percentage + "%")
                .setGone(R.id.tv_grow, showGrow)
                .setGone(R.id.iv_grow, showGrow)
                .setGone(R.id.iv_icon, hasIcon);
        updateProgress(progressBar, statementListItem);
        if (AppPrefs.isColorful()) {
            int categoryColor = statementListItem.getCategoryColor();
            int textColor = ContextCompat.getColor(mContext, R.color.text_primary_dark);
            baseViewHolder.itemView.setBackgroundColor(categoryColor);
            baseViewHolder.setTextColor(R.id.tv_name, textColor)
                    .setTextColor(R.id.tv_sum, textColor)
                    .setTextColor(R.id.tv_percent, textColor);
        } else {
            int textColor = ThemeManager.resolveColorAttr(mContext, android.R.attr.textColorPrimary);
            baseViewHolder.itemView.setBackgroundResource(R.drawable.item_bg);
            baseViewHolder.setTextColor(R.id.tv_name, textColor)
                    .setTextColor(R.id.tv_sum, textColor)
                    .setTextColor(R.id.tv_percent, textColor);
        }
    }

    private void updateProgress(ProgressBar progressBar, StatementListItem statementListItem) {
        // Without a reference item, a row is measured against itself and gets the full 95.
        double maxMoney = maxItem == null ? statementListItem.getMoneyOfCategory()
            : maxItem.getMoneyOfCategory();
        double percent = statementListItem.getMoneyOfCategory() / maxMoney;
        // Bars top out at 95 rather than 100. Example: a reference of 200 and a row of 50 give
        // 0.25, then 23.75, truncated to 23.
        int progress = (int) (95 * percent);
        // The two-argument setProgress with animation exists from API 24; older devices set the
        // value without animation.
        if (Build.VERSION.SDK_INT >= 24) {
            progressBar.setProgress(progress, true);
        } else {
            progressBar.setProgress(progress);
        }
    }

    private void bindGrowth(BaseViewHolder holder, StatementListItem statementListItem) {
        double growMoney = statementListItem.getMoneyOfCategory()
                - statementListItem.getPreviousMoneyOfCategory();
        String growText;
        if (AppPrefs.isStatementGrowPercent()) {
            // With no previous data or a previous value of zero there is no base to divide by, so
            // such rows show 100%. Example: previous 100 and current 150 give 50 / 100, formatted
            // from 50.
            if (statementListItem.isHasPreviousData() &&
                    statementListItem.getPreviousMoneyOfCategory() != 0) {
                double growthPercentage = growMoney / statementListItem.getPreviousMoneyOfCategory();
                growText = MoneyFormatter.format(growthPercentage * 100) + "%";
            } else {
                growText = "100%";
            }
        } else {
            growText = MoneyFormatter.format(growMoney);
        }
        final int color;
        final int iconRes;
        // For type 0 a rise is green and points up, and for any other type a fall is green and
        // points down. Zero growth counts as a fall for type 0 (red, down) and as a rise otherwise
        // (red, up).
        if (statementListItem.getType() == 0) {
            if (growMoney > 0) {
                color = ContextCompat.getColor(mContext, R.color.inTextColor);
                iconRes = R.drawable.ic_grow_up_green;
            } else {
                color = ContextCompat.getColor(mContext, R.color.outTextColor);
                iconRes = R.drawable.ic_grow_down_red;
            }
        } else {
            if (growMoney < 0) {
                color = ContextCompat.getColor(mContext, R.color.inTextColor);
                iconRes = R.drawable.ic_grow_down_green;
            } else {
                color = ContextCompat.getColor(mContext, R.color.outTextColor);
                iconRes = R.drawable.ic_grow_up_red;
            }
        }
        holder.setText(R.id.tv_grow, growText)
                .setImageResource(R.id.iv_grow, iconRes)
                .setTextColor(R.id.tv_grow, color);
    }
}
