/*
 * Fills a list with the themes ThemeManager provides and reacts to clicks on a row's child views.
 * Picking a theme other than the current one stores it through ThemeManager. The activity is then
 * recreated so it is drawn in the new theme.
 */
package com.velneria.accountbook.ui.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.velneria.accountbook.adapter.ThemeListAdapter;
import com.velneria.accountbook.base.BaseActivity;
import com.velneria.accountbook.model.Theme;
import com.velneria.accountbook.util.ThemeManager;
import com.velneria.meirisheng.R;

/**
 * Lists the themes; the one picked is stored and this screen is drawn again in it.
 */
public final class ThemePickerActivity extends BaseActivity implements BaseQuickAdapter.OnItemChildClickListener {
    public static final Companion companion = new Companion();
    /**
     * Created with the activity; initData fills it and registers this activity as its child-click
     * listener.
     */
    private final ThemeListAdapter adapter = new ThemeListAdapter();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_theme_picker;
    }

    @Override
    protected void initData() {
        super.initData();
        setupToolbarTitle(R.string.label_theme_setting);
        RecyclerView recyclerView = findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.mContext));
        adapter.setNewData(ThemeManager.INSTANCE.getThemes());
        adapter.setOnItemChildClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        Theme theme = this.adapter.getItem(position);
        // A null item is ignored, and tapping the theme already in use does nothing, so no
        // recreate happens.
        if (theme == null || theme.getThemeId() == ThemeManager.getCurrentThemeId()) {
            return;
        }
        ThemeManager.INSTANCE.selectTheme(theme.getThemeId());
        // recreate rebuilds the activity so the newly selected theme takes effect on this screen.
        recreate();
    }

    public static final class Companion {
        private Companion() {
        }

        public final void start(Context context) {
            context.startActivity(new Intent(context, ThemePickerActivity.class));
        }
    }
}
