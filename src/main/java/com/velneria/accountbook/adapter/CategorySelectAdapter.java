/*
 * Binds a draggable list of categories that supports single or multiple selection and greys out
 * inactive ones. Selection lives in each Category's select flag, with selectedPosition holding the
 * last row touched. toggleSelect updates both and redraws the affected rows, convert renders the
 * flag, and getSelectedCategories reads the flags back. setSelectionMode clears the flags when a
 * position is tracked, but it keeps selectedPosition and requests no redraw.
 */
package com.velneria.accountbook.adapter;

import android.graphics.PorterDuff;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velneria.accountbook.model.DatabaseEntity.Category;
import com.velneria.accountbook.util.AvatarLoader;
import com.velneria.accountbook.util.ThemeManager;
import com.velneria.meirisheng.R;

import java.util.ArrayList;
import java.util.List;

import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class CategorySelectAdapter extends BaseItemDraggableAdapter<Category, BaseViewHolder> {

    /**
     * 0 means single selection; any other value means multiple selection.
     */
    private int selectionMode = 0;

    /**
     * -1 表示没有任何一项被选中
     */
    private int selectedPosition = -1;

    public CategorySelectAdapter() {
        super(R.layout.item_category_list, null);
    }

    @Override
    protected void convert(BaseViewHolder helper, Category item) {
        helper.setGone(R.id.state, item.isSelect());
        helper.setText(R.id.category_title, item.getCategoryName());

        ImageView icon = helper.getView(R.id.category_icon);
        AvatarLoader.loadAvatar(item.getCategoryIcon(), icon);

        // 颜色处理
        TextView name = helper.getView(R.id.category_title);
        int color;
        // Both branches set a color, so a recycled row never keeps another category's look, and
        // clearing the filter removes grey left by an inactive row.
        if (item.getIsActivate()) {
            icon.clearColorFilter();
            color = ThemeManager.resolveColorAttr(mContext, android.R.attr.textColorPrimary);
        } else {
            color = ContextCompat.getColor(mContext, R.color.Grey);
            icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        name.setTextColor(color);

    }

    /**
     * 多选模式下切换 item 的选中状态；单选模式下选中该 item
     *
     * @param position 要设置的item的位置
     * @return 多选模式下返回当前的选中状态；单选模式下新选中时返回true，否则返回false
     */
    public boolean toggleSelect(int position) {
        // An out-of-range position or an unset list changes nothing and reports false.
        if (mData == null || position >= mData.size() || position < 0) return false;

        Category category = mData.get(position);

        // Multi mode flips the flag and returns the new state, and it updates selectedPosition
        // without touching other rows.
        if (selectionMode != 0) {
            category.setSelect(!category.isSelect());
            notifyItemChanged(position);
            selectedPosition = position;
            return category.isSelect();
        } else {
            // 单选模式，如果该item已经被选中则不处理事件
            if (position == selectedPosition && category.isSelect()) {
                return false;
            } else {
                mData.get(position).setSelect(true);
                notifyItemChanged(position);

                // 不是同一个项目，取消之前选中的项目的选择状态
                if (selectedPosition != -1 && position != selectedPosition) {
                    mData.get(selectedPosition).setSelect(false);
                    notifyItemChanged(selectedPosition);
                }
                selectedPosition = position;
            }
            return true;
        }

    }

    /**
     * 设置选中模式
     *
     * @param mode 非 0 表示多选，0 为单选
     */
    public void setSelectionMode(int mode) {
        selectionMode = mode;
        if (mData != null) {
            if (selectedPosition != -1) {
                for (Category category : mData) {
                    category.setSelect(false);
                }
            }
        }
    }

    /**
     * Collects flagged categories in list order and works the same in either mode.
     */
    public List<Category> getSelectedCategories() {
        List<Category> selectedList = new ArrayList<>();

        // Walks mData without a null check, unlike the other methods, so it needs the list to be set.
        for (Category category : mData) {
            if (category.isSelect()) selectedList.add(category);
        }
        return selectedList;
    }


}
