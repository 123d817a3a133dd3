/*
 * Lets the user choose which entries the navigation menu shows, each through a switch backed by an
 * AppPrefs flag. initData sets every switch from its stored flag and only then attaches this
 * activity as the listener. Each later toggle is saved at once in onCheckedChanged. onDestroy
 * posts a MenuRefreshEvent, so subscribers learn of the changes once when the screen closes rather
 * than on every toggle.
 */
package com.velneria.accountbook.ui.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.velneria.accountbook.base.BaseActivity;
import com.velneria.accountbook.event.EventBus;
import com.velneria.accountbook.event.MenuRefreshEvent;
import com.velneria.accountbook.ui.dialog.DonateDialog;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.meirisheng.R;

import java.util.HashMap;

public final class NavSettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    public static final Launcher Companion = new Launcher();
    /**
     * Id-to-view cache for findCachedView; a miss, including an id that matches no view, falls
     * through to findViewById.
     */
    private HashMap viewCache;

    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view != null) {
            return view;
        }
        view = findViewById(id);
        this.viewCache.put(Integer.valueOf(id), view);
        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Dispatches on the switch's id; any other id changes nothing.
        switch (button.getId()) {
            case R.id.switch_display_backup:
                AppPrefs.setDisplayBackup(isChecked);
                return;
            case R.id.switch_display_category_manager:
                AppPrefs.setDisplayCategory(isChecked);
                return;
            case R.id.switch_display_donate:
                AppPrefs.setDisplayDonate(isChecked);
                // Turning the donate entry off also shows the donate dialog, while turning it on
                // only saves the flag.
                if (!isChecked) {
                    DonateDialog.show(this.mContext);
                    return;
                }
                return;
            case R.id.switch_display_pay_account_manager:
                AppPrefs.setDisplayPayAccount(isChecked);
                return;
            case R.id.switch_display_search:
                AppPrefs.setDisplaySearch(isChecked);
                return;
            default:
                return;
        }
    }

    @Override
    protected void onDestroy() {
        // Posted on every exit from this screen, even when no switch changed.
        EventBus.post(new MenuRefreshEvent());
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.actvity_nav_setting;
    }

    @Override
    protected void initData() {
        super.initData();
        setupToolbarTitle(R.string.nav_setting);
        if ("Mi".equals("Google")) {
            Switch donateSwitch = (Switch) findCachedView(R.id.switch_display_donate);
            donateSwitch.setVisibility(8);
        }
        Switch switchView = (Switch) findCachedView(R.id.switch_display_category_manager);
        switchView.setChecked(AppPrefs.isDisplayCategory());
        switchView = (Switch) findCachedView(R.id.switch_display_pay_account_manager);
        switchView.setChecked(AppPrefs.isDisplayPayAccount());
        switchView = (Switch) findCachedView(R.id.switch_display_backup);
        switchView.setChecked(AppPrefs.isDisplayBackup());
        switchView = (Switch) findCachedView(R.id.switch_display_donate);
        switchView.setChecked(AppPrefs.isDisplayDonate());
        switchView = (Switch) findCachedView(R.id.switch_display_search);
        // Listeners are attached only after all setChecked calls. Attaching them first would write
        // each value back, and a donate flag stored as off would open the donate dialog as soon as
        // the screen opens.
        switchView.setChecked(AppPrefs.isDisplaySearch());
        ((Switch) findCachedView(R.id.switch_display_category_manager)).setOnCheckedChangeListener(this);
        ((Switch) findCachedView(R.id.switch_display_search)).setOnCheckedChangeListener(this);
        ((Switch) findCachedView(R.id.switch_display_pay_account_manager)).setOnCheckedChangeListener(this);
        ((Switch) findCachedView(R.id.switch_display_backup)).setOnCheckedChangeListener(this);
        ((Switch) findCachedView(R.id.switch_display_donate)).setOnCheckedChangeListener(this);
    }

    public static final class Launcher {

        private Launcher() {
        }

        /**
         * Opens the screen from any Context.
         */
        public final void start(Context context) {
            context.startActivity(new Intent(context, NavSettingActivity.class));
        }
    }
}
