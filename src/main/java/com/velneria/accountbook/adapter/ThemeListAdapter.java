package com.velneria.accountbook.adapter;

import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.velneria.accountbook.model.Theme;
import com.velneria.accountbook.util.ThemeManager;
import com.velneria.meirisheng.R;

import c.b.a.c.a.b_2;
import c.b.a.c.a.d_2;

/**
 * Lists the available themes and marks the one currently in use on its pick button.
 */
public final class ThemeListAdapter extends b_2<Theme, d_2> {

    public ThemeListAdapter() {
        super(R.layout.item_theme);
    }

    @Override
    protected void a(d_2 helper, Theme item) {
        // The selected state, the label text and the text color are all set on every bind, so a
        // recycled button never keeps the look of another theme.
        boolean inUse = ThemeManager.getCurrentThemeId() == item.getThemeId();
        helper.c(R.id.iv_color, item.getColor())
                .a(R.id.tv_name, item.getName())
                .a(R.id.btn_pick)
                .f(R.id.btn_pick, ContextCompat.getColor(y_2, inUse ? R.color.White : R.color.md_grey_500))
                .e(R.id.btn_pick, inUse ? R.string.in_use : R.string.use);
        Button btn = (Button) helper.c(R.id.btn_pick);
        btn.setSelected(inUse);
    }

}
