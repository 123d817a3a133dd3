/*
 * Binds one row per theme: a color swatch, the name, and a pick button whose text, color and
 * selected state show whether the theme's id equals the current theme id.
 */
package com.velneria.accountbook.adapter;

import androidx.core.content.ContextCompat;

import com.velneria.accountbook.model.Theme;
import com.velneria.accountbook.util.ThemeManager;
import com.velneria.meirisheng.R;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public final class ThemeListAdapter extends BaseQuickAdapter<Theme, BaseViewHolder> {

    public ThemeListAdapter() {
        super(R.layout.item_theme);
    }

    @Override
    protected void convert(BaseViewHolder helper, Theme item) {
        boolean inUse = ThemeManager.getCurrentThemeId() == item.getThemeId();
        // addOnClickListener registers the button, so its taps reach the adapter's child-click
        // listener rather than the row's click listener.
        helper.setBackgroundRes(R.id.iv_color, item.getColor())
                .setText(R.id.tv_name, item.getName())
                .addOnClickListener(R.id.btn_pick)
                .setTextColor(R.id.btn_pick, ContextCompat.getColor(mContext, inUse ? R.color.White : R.color.md_grey_500))
                .setText(R.id.btn_pick, inUse ? R.string.in_use : R.string.use);
        helper.getView(R.id.btn_pick).setSelected(inUse);
    }

}
