package com.velneria.accountbook.base;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.velneria.accountbook.event.EventBus;
import com.velneria.accountbook.util.ExitHelper;
import com.velneria.accountbook.util.ThemeManager;
import com.velneria.accountbook.util.permission.PermissionRequest;
import com.velneria.meirisheng.R;

/**
 * Base of every screen. onCreate applies the chosen theme, then runs initView() (layout, toolbar)
 * and initData() (intent, then the subclass's own setup); subclasses call super first in both.
 * A tap on the toolbar runs scrollToTop(), the "back to the top" hook.
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    protected Context mContext;
    protected Intent mIntent;
    /**
     * The extras of the intent that started this screen; null when it carried none.
     */
    protected Bundle extras;
    /**
     * The layout's R.id.toolbar and R.id.app_bar; null when the layout has none.
     */
    protected Toolbar toolbar;
    protected AppBarLayout appBarLayout;
    private PermissionRequest permissionRequest;
    /**
     * The theme id set in onCreate. onResume compares it with the current choice; it stays 0 on
     * screens that skip the theme.
     */
    private int appliedTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before the window decor is created by super.onCreate.
        if (!shouldSkipTheme()) {
            appliedTheme = ThemeManager.getCurrentThemeId();
            setTheme(appliedTheme);
        }
        super.onCreate(savedInstanceState);
        mContext = this;
        // Registered with ExitHelper from here until onDestroy removes it.
        ExitHelper.add(this);
        // initView runs before initData, so the subclass setup in initData can use the layout and
        // toolbar already bound.
        initView();
        initData();
    }

    /**
     * A theme picked while this screen was below the picker is applied when it comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // recreate runs onCreate again, which stores the new id, so this fires once per change.
        // Skipped screens never compare.
        if (!shouldSkipTheme() && appliedTheme != ThemeManager.getCurrentThemeId()) {
            recreate();
        }
    }

    /**
     * Screens that keep the theme from the manifest (the launcher trampoline, the widget
     * configuration) return true.
     */
    protected boolean shouldSkipTheme() {
        return false;
    }

    /**
     * The default layout is a bare R.id.root_view container for screens that only host a fragment.
     */
    protected int getLayoutId() {
        return R.layout.activity_base;
    }

    /**
     * The options menu to inflate; 0 for none.
     */
    protected int getMenuId() {
        return 0;
    }

    /**
     * Sets the layout and makes its toolbar the action bar with up navigation.
     */
    protected void initView() {
        setContentView(getLayoutId());
        toolbar = findViewById(R.id.toolbar);
        appBarLayout = findViewById(R.id.app_bar);
        // A layout without R.id.toolbar gets neither the up button nor tap-to-top.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            // Up goes back without passing through the subclasses' onOptionsItemSelected.
            toolbar.setNavigationOnClickListener(v -> {
                if (!shouldCustomNavigateUp()) {
                    onBackPressed();
                }
            });
            // The toolbar's taps reach onClick. A subclass onClick override that does not call
            // super loses tap-to-top.
            toolbar.setOnClickListener(this);
        }
    }

    /**
     * Keeps the starting intent and its extras for the subclass's setup.
     */
    protected void initData() {
        mIntent = getIntent();
        // getExtras returns null for an intent without extras, so subclasses check extras before
        // use.
        extras = mIntent != null ? mIntent.getExtras() : null;
    }

    /**
     * Brings the screen back to its top; runs when the toolbar is tapped. Subclasses scroll their
     * lists after calling super, which expands the app bar.
     */
    public void scrollToTop() {
        if (appBarLayout != null) {
            appBarLayout.setExpanded(true, true);
        }
    }

    @Override
    public void onClick(View v) {
        // Compared by identity, because the same listener also serves the subclasses' own views.
        if (v != null && v == toolbar) {
            scrollToTop();
        }
    }

    /**
     * Returns true when the subclass has handled the toolbar's up button itself.
     */
    protected boolean shouldCustomNavigateUp() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getMenuId() != 0) {
            getMenuInflater().inflate(getMenuId(), menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Same rule as the toolbar's navigation listener, for up events that arrive through the
        // menu. It returns true either way, so the event is always consumed here.
        if (item != null && item.getItemId() == android.R.id.home) {
            if (!shouldCustomNavigateUp()) {
                onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setupToolbar(CharSequence title) {
        setTitle(title);
    }

    protected void setupToolbarTitle(@StringRes int titleId) {
        setupToolbar(getString(titleId));
    }

    /**
     * Colours the status bar; over a light background (lightIcons false) its icons turn dark.
     */
    protected void applyStatusBar(int color, boolean lightIcons) {
        Window window = getWindow();
        // A status bar colour is only drawn when the window draws system bar backgrounds and the
        // translucent status flag is off.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        // The light-status-bar flag exists from API 23; below that the icons keep the theme's
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = window.getDecorView();
            int flags = decorView.getSystemUiVisibility();
            // Only the light-status-bar bit is changed; the other visibility flags are kept as
            // they are.
            if (lightIcons) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(flags);
        }
    }

    /**
     * Colours the status bar with the theme's light icons.
     */
    protected void applyStatusColor(int color) {
        applyStatusBar(color, true);
    }

    /**
     * A new permission request answered through this activity.
     */
    protected PermissionRequest obtainPermissionRequest() {
        // Each call replaces the kept request, so permission results reach only the most recent
        // one.
        permissionRequest = new PermissionRequest(this);
        return permissionRequest;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Null until a request has been obtained through this activity.
        if (permissionRequest != null) {
            permissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Screens register for events in initData; the registration ends with the screen.
     */
    @Override
    protected void onDestroy() {
        EventBus.unregister(this);
        ExitHelper.remove(this);
        super.onDestroy();
    }
}
