package com.velneria.accountbook.ui.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.velneria.accountbook.base.BaseActivity;
import com.velneria.accountbook.event.EventBus;
import com.velneria.accountbook.event.MenuRefreshEvent;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.meirisheng.R;

/**
 * How the statistics lists show each row's change against the period before: shown or not, and as
 * a percentage or as an amount. Each change is saved at once; leaving the screen posts a menu
 * refresh so the statistics lists redraw.
 */
public final class StatementSettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * Entry point; start opens this screen.
     */
    public static final Companion companion = new Companion();

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // One listener serves both switches; each change is saved immediately.
        if (button.getId() == R.id.switch_show_grow) {
            AppPrefs.setShowStatementGrow(isChecked);
        } else if (button.getId() == R.id.switch_grow_percent) {
            AppPrefs.setStatementGrowPercent(isChecked);
        }
    }

    @Override
    protected void onDestroy() {
        // Posted on every destroy, whether or not a switch was changed.
        EventBus.post(new MenuRefreshEvent());
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_statement_setting;
    }

    @Override
    protected void initData() {
        super.initData();
        setupToolbarTitle(R.string.label_statement_setting);
        // states first, listeners after, so restoring them saves nothing
        Switch showGrow = findViewById(R.id.switch_show_grow);
        Switch growPercent = findViewById(R.id.switch_grow_percent);
        showGrow.setChecked(AppPrefs.isShowStatementGrow());
        growPercent.setChecked(AppPrefs.isStatementGrowPercent());
        showGrow.setOnCheckedChangeListener(this);
        // Listeners are attached only after setChecked, so setting the saved states writes nothing
        // back.
        growPercent.setOnCheckedChangeListener(this);
    }

    public static final class Companion {
        private Companion() {
        }

        public final void start(Context context) {
            context.startActivity(new Intent(context, StatementSettingActivity.class));
        }
    }
}
