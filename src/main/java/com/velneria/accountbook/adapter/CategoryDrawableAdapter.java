/*
 * Binds an icon-only category list with at most one row marked selected. convert shows the marker
 * from each model's flag, while selectItem and clearSelection change the flags and
 * selectedPosition together and request redraws, so the two stay in step.
 */
package com.velneria.accountbook.adapter;

import android.widget.ImageView;

import com.velneria.accountbook.model.CategoryListDrawableModel;
import com.velneria.accountbook.util.AvatarLoader;
import com.velneria.meirisheng.R;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

/**
 * 只显示图标的项目列表
 */
public class CategoryDrawableAdapter extends BaseQuickAdapter<CategoryListDrawableModel, BaseViewHolder> {

    /**
     * -1 表示没有任何一项被选中
     */
    private int selectedPosition = -1;

    public CategoryDrawableAdapter() {
        super(R.layout.item_category_list);
    }

    @Override
    protected void convert(BaseViewHolder helper, CategoryListDrawableModel item) {

        // BaseViewHolder.setGone shows the view when the flag is true, so the marker appears only
        // on selected models and the title is always hidden.
        helper.setGone(R.id.state, item.isSelected());
        helper.setGone(R.id.category_title, false);

        ImageView icon = helper.getView(R.id.category_icon);
        AvatarLoader.loadAvatar(item.getIconSrc(), icon);

    }

    /**
     * Expects a valid index, and picking the tracked position again does nothing. Example: with
     * row 1 selected, selectItem(3) flags and redraws row 3, clears and redraws row 1, then tracks
     * 3.
     */
    public void selectItem(int position) {
        if (mData == null) return;
        if (position != selectedPosition) {
            mData.get(position).setSelected(true);
            notifyItemChanged(position);

            if (selectedPosition != -1) {
                mData.get(selectedPosition).setSelected(false);
                notifyItemChanged(selectedPosition);
            }
            selectedPosition = position;
        }
    }

    public void clearSelection() {
        if (mData == null) return;
        for (CategoryListDrawableModel model : mData) {
            model.setSelected(false);
        }
        // Redraws every row; selectedPosition is reset, so the next selectItem on that same
        // position selects it again.
        selectedPosition = -1;
        notifyDataSetChanged();
    }


}
