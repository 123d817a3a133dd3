/*
 * Shows records in a sectioned list where date headers carry that day's income and expense totals
 * and the rows after each header are single records. convertHead and convert cast every entry to
 * MonthRecordDetail and pass it to bindHeader or convertRecord. Styling in both depends on the
 * colorful preference and on the customHeaderColor/headerColor pair that setHeaderColor fills.
 * Tapping a row opens its detail screen, and a long press opens a RecordLongClickListener dialog.
 * removeRecordAndRefresh deletes a record through the repository, recomputes the owning header's
 * totals, drops the header if it is left empty, then posts category and balance events.
 */
package com.velneria.accountbook.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velneria.accountbook.App;
import com.velneria.accountbook.base.BaseEvent;
import com.velneria.accountbook.data.AccountBookRepository;
import com.velneria.accountbook.event.PayAccountBalanceChangedEvent;
import com.velneria.accountbook.event.CategoryChangedEvent;
import com.velneria.accountbook.event.EventBus;
import com.velneria.accountbook.model.BudgetType;
import com.velneria.accountbook.model.DatabaseEntity.Category;
import com.velneria.accountbook.model.DatabaseEntity.Record;
import com.velneria.accountbook.model.MonthRecordDetail;
import com.velneria.accountbook.ui.activity.detail.RecordDetailsActivity;
import com.velneria.accountbook.ui.fragment.HomeFragment;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.accountbook.util.AvatarLoader;
import com.velneria.accountbook.util.DateUtil;
import com.velneria.accountbook.util.Logger;
import com.velneria.accountbook.util.MoneyFormatter;
import com.velneria.accountbook.util.ThemeManager;
import com.velneria.meirisheng.R;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.SectionEntity;

import kotlin.collections.CollectionsKt;

public final class RecordListAdapter extends BaseSectionQuickAdapter {

    /**
     * Once setHeaderColor runs, this stays true and headerColor overrides both the colorful
     * drawable and the theme color for every header.
     */
    private boolean customHeaderColor;
    private int headerColor;

    public RecordListAdapter() {
        super(R.layout.item_record_list, R.layout.header_record_layout, null);
    }

    /**
     * Package-level accessors to the protected context and private helpers, so helper classes such
     * as RecordLongClickListener can reach them through the adapter they are given.
     */
    public static final Context getContext(RecordListAdapter adapter) {
        return adapter.mContext;
    }

    public static final void openRecordDetail(RecordListAdapter adapter, Context context, MonthRecordDetail detail) {
        adapter.startDetailActivity(context, detail);
    }

    public static final void removeRecord(RecordListAdapter adapter, BaseViewHolder holder, MonthRecordDetail detail) {
        adapter.removeRecordAndRefresh(holder, detail);
    }

    @Override
    public void convertHead(BaseViewHolder helper, SectionEntity item) {
        bindHeader(helper, (MonthRecordDetail) item);
    }

    @Override
    public void convert(BaseViewHolder helper, Object item) {
        convertRecord(helper, (MonthRecordDetail) item);
    }

    protected void bindHeader(BaseViewHolder baseViewHolder, MonthRecordDetail monthRecordDetail) {
        final boolean isColorful = AppPrefs.isColorful();
        final boolean hasTodayIn = !TextUtils.isEmpty(monthRecordDetail.getMoneyInString());
        final boolean hasTodayOut = !TextUtils.isEmpty(monthRecordDetail.getMoneyOutString());
        final boolean showWeek = AppPrefs.isShowWeekOnList();
        baseViewHolder.setText(R.id.today_in, monthRecordDetail.getMoneyInString());
        baseViewHolder.setText(R.id.today_out, monthRecordDetail.getMoneyOutString());
        // The base holder's setGone shows the view when the flag is true and hides it otherwise,
        // so an empty in or out string hides both the amount and its title.
        baseViewHolder.setGone(R.id.today_in, hasTodayIn);
        baseViewHolder.setGone(R.id.today_in_title, hasTodayIn);
        baseViewHolder.setGone(R.id.today_out_title, hasTodayOut);
        baseViewHolder.setGone(R.id.today_out, hasTodayOut);
        baseViewHolder.setGone(R.id.text_date_title, !showWeek);
        // For the weekday variant the header must parse as yyyy-MM-dd; it is reformatted with the
        // E pattern appended, while without the preference the raw header text is shown.
        String dateShow = showWeek ? DateUtil.formatDate(DateUtil.parseDate(monthRecordDetail.header, "yyyy-MM-dd"), "yyyy-MM-dd E")
            : monthRecordDetail.header;
        baseViewHolder.setText(R.id.text_date, dateShow);
        final View itemView = baseViewHolder.itemView;
        int resultColor;
        // A custom color wins over the colorful preference. Only without one does colorful mode
        // get the drawable, and it returns early so that setBackgroundColor does not replace it.
        if (customHeaderColor) {
            resultColor = getHeaderColor();
        } else {
            if (isColorful) {
                itemView.setBackgroundResource(R.drawable.side_nav_bar_colorful);
                return;
            }
            resultColor = ThemeManager.resolveColorAttr(mContext, R.attr.colorPrimary_200);
        }
        itemView.setBackgroundColor(resultColor);
    }

    protected void convertRecord(BaseViewHolder baseViewHolder, MonthRecordDetail monthRecordDetail) {
        final boolean isColorful = AppPrefs.isColorful();
        Record record = monthRecordDetail.t;
        final View itemView = baseViewHolder.itemView;
        ImageView categoryIconImg = baseViewHolder.getView(R.id.category_icon);
        TextView categoryNameTv = baseViewHolder.getView(R.id.category_name);
        TextView tvPayName = baseViewHolder.getView(R.id.tv_pay_account_name);
        TextView remarkTv = baseViewHolder.getView(R.id.remark);
        TextView moneyTv = baseViewHolder.getView(R.id.money);
        String remark = record.getRemark();
        if (TextUtils.isEmpty(remark)) {
            remarkTv.setVisibility(View.GONE);
        } else {
            remarkTv.setText(remark);
            remarkTv.setVisibility(View.VISIBLE);
        }
        tvPayName.setText(record.getPayAccount().getName());
        // getPayAccount must return an account here, since its name is read on every bind even
        // when the view ends up hidden.
        tvPayName.setVisibility(AppPrefs.isShowPayAccountOnList() ? View.VISIBLE : View.GONE);
        double money = record.getMoney();
        int type = record.getOutOrIn();
        Category category = record.getCategorySimple();
        String categoryName = category != null ? category.getCategoryName() : null ;

        if (category != null) {
            AvatarLoader.loadAvatar(category.getCategoryIcon(), categoryIconImg);
            categoryNameTv.setText(categoryName);
        } else {
            categoryIconImg.setImageResource(R.drawable.def_user_icon);
            categoryNameTv.setText(R.string.unknown);
        }

        // 非 `头像+彩色背景` 模式下加载默认 UI
        if (!isColorful) {
            itemView.setBackgroundResource(R.drawable.item_bg);
            int textColorPrimary = ThemeManager.resolveColorAttr(mContext, android.R.attr.textColorPrimary);
            int textColorSecondary = ThemeManager.resolveColorAttr(mContext, android.R.attr.textColorSecondary);
            categoryNameTv.setTextColor(textColorPrimary);
            remarkTv.setTextColor(textColorSecondary);
            moneyTv.setTextColor(textColorPrimary);
            // Type 1 amounts are negated only in the plain style, so 25.0 is formatted as -25.0.
            // The colorful style keeps the amount positive and shows the kind through the in or
            // out text color instead.
            switch (type){
                case 1:
                    money = 0 - money;
            }
        } else {
            itemView.setBackgroundColor(category != null ? category.getCategoryColor() : Color.WHITE);
            switch (type){
                case 0:
                    moneyTv.setTextColor(ContextCompat.getColor(mContext, R.color.inTextColor));
                    break;
                case 1:
                    moneyTv.setTextColor(ContextCompat.getColor(mContext, R.color.outTextColor));
                    break;
            }
        }

        moneyTv.setText(MoneyFormatter.format(money));

        itemView.setOnClickListener(v -> startDetailActivity(mContext, monthRecordDetail));
        itemView.setOnLongClickListener(new RecordLongClickListener(this, baseViewHolder, monthRecordDetail, record));
    }

    private void startDetailActivity(Context context, MonthRecordDetail monthRecordDetail) {
        RecordDetailsActivity.launcher.start(context, monthRecordDetail.t.getId());
    }

    /**
     * The holder must still be attached, because its adapter position minus the header view count
     * gives the record's index in getData().
     */
    private void removeRecordAndRefresh(BaseViewHolder holder, MonthRecordDetail recordDetail) {
        Record record = recordDetail.t;
        AccountBookRepository repository = AccountBookRepository.getInstance();
        // 本次修改导致余额变化
        repository.execute(new RecordDeleteTask(repository, record));
        BaseEvent categoryEvent = new CategoryChangedEvent();
        categoryEvent.setReceivers(CollectionsKt.listOf(HomeFragment.class));
        // 记录所在集合的 index
        int removeIndex = holder.getAdapterPosition() - getHeaderLayoutCount();
        // 向前查找所属的日期头部，并重新计算其收入/支出
        boolean headerNotFound = true;
        // Walks backward one entry at a time; getItem returns null for an index below zero, so
        // with no header above, the loop ends at position -1 without touching anything. Example:
        // with a header at index 3 and the record at 5, index 4 is skipped and index 3 has its
        // totals refreshed.
        int position = removeIndex;
        while (headerNotFound && position >= 0) {
            position--;
            SectionEntity item = (MonthRecordDetail) getItem(position);
            headerNotFound = !(item != null && item.isHeader);
            if (!headerNotFound) {
                MonthRecordDetail detail = (MonthRecordDetail) getData().get(position);
                int dataType = detail.getType();
                // Header type -2 recomputes both totals, 0 only income and 1 only expense, each
                // summed with type 0 or 1 over the single day from header to header, using the
                // header's category filter.
                if (dataType == -2 || dataType == 0) {
                    detail.setMoneyIn(AccountBookRepository.getInstance().sumMoneyFiltered(detail.header, detail.header,
                        0, BudgetType.ALL, detail.isShowByCategory(), detail.getSpecificCategoryId()));
                }
                if (dataType == -2 || dataType == 1) {
                    detail.setMoneyOut(AccountBookRepository.getInstance().sumMoneyFiltered(detail.header, detail.header,
                        1, BudgetType.ALL, detail.isShowByCategory(), detail.getSpecificCategoryId()));
                }
                notifyItemChanged(position);
            }
        }

        // Taken again after the loop; notifyItemChanged on the header does not move the record, so
        // this equals removeIndex.
        int recordIndex = holder.getAdapterPosition() - getHeaderLayoutCount();
        // The header counts as empty when the entry above is a header and the entry below is
        // another header or past the end. Example: data [H1, R, H2] with R at 1 gives true, so
        // index 0 is removed, R shifts to 0, and the second remove at 0 takes it too.
        boolean isEmptyHeader = getItem(recordIndex - 1) != null && ((MonthRecordDetail) getItem(recordIndex - 1)).isHeader
            && ( (getItem(recordIndex + 1) != null && ((MonthRecordDetail) getItem(recordIndex + 1)).isHeader) || recordIndex + 1 == getData().size() );
        // 如果条目真的为空，隐藏顶部区域
        if (isEmptyHeader) {
            recordIndex--;
            remove(recordIndex);
        }

        if (recordIndex >= 0) {
            remove(recordIndex);
        }
        // Events go out only after the list is updated, and the category event is addressed to
        // HomeFragment alone through its receivers list.
        EventBus.post(categoryEvent);
        // 更新账户额
        EventBus.post(new PayAccountBalanceChangedEvent());
    }

    /**
     * When no context is attached yet, the application instance resolves the theme attribute, so
     * the getter works before the adapter is shown.
     */
    public final int getHeaderColor() {
        if (customHeaderColor) return headerColor;
        Context context = mContext != null ? mContext : App.getInstance();
        return ThemeManager.resolveColorAttr(context, R.attr.colorPrimary_200);
    }

    public final void setHeaderColor(int color) {
        // Example: pure red with saturation 1 and value 1 becomes saturation 0.4216, a pale red,
        // and a dark color with value 0.3 is raised to 0.82. The full refresh then re-binds every
        // header with the new color.
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        Logger.log("headerColor hsv " + hsv);
        // 限制饱和度上限与明度下限
        if (hsv[1] > 0.4216F) hsv[1] = 0.4216F;
        if (hsv[2] < 0.82F) hsv[2] = 0.82F;
        headerColor = Color.HSVToColor(hsv);
        customHeaderColor = true;
        notifyDataSetChanged();
    }
}
