package com.velneria.accountbook.adapter;

import android.widget.ImageView;

import com.velneria.accountbook.model.CategoryListDrawableModel;
import com.velneria.accountbook.util.AvatarLoader;
import com.velneria.meirisheng.R;

import c.b.a.c.a.b_2;
import c.b.a.c.a.d_2;

/**
 * 只显示图标的项目列表
 */
public class CategoryDrawableAdapter extends b_2<CategoryListDrawableModel, d_2> {

    /**
     * -1 表示没有任何一项被选中
     */
    private int selectedPosition = -1;

    public CategoryDrawableAdapter() {
        super(R.layout.item_category_list);
    }

    @Override
    protected void a(d_2 helper, CategoryListDrawableModel item) {

        helper.b(R.id.state, item.isSelected());
        // Hides the title so only the icon shows.
        helper.b(R.id.category_title, false);

        ImageView icon = helper.c(R.id.category_icon);
        AvatarLoader.loadAvatar(item.getIconSrc(), icon);

    }

    public void selectItem(int position) {
        // There is no range check on position, so an out-of-range value throws from get.
        if (B == null) return;
        // Reselecting the current item does nothing, and the old item is only cleared after the
        // new one is set.
        if (position != selectedPosition) {
            B.get(position).setSelected(true);
            c(position);

            if (selectedPosition != -1) {
                B.get(selectedPosition).setSelected(false);
                c(selectedPosition);
            }
            selectedPosition = position;
        }
    }

    public void clearSelection() {
        if (B == null) return;
        for (CategoryListDrawableModel model : B) {
            model.setSelected(false);
        }
        // Redraws every row, but selectedPosition is kept, so the next selectItem on that same
        // position is ignored.
        c();
    }


}
