/*
 * Runs the app's main screen: a pager with a home page at index 0 and a user centre page at index
 * 1, plus a navigation drawer whose header shows the stored nickname, motto and avatar. initView
 * keeps the header views, and initData relies on them. initData registers for events, wires the
 * drawer, builds the pager, applies the menu and header state, opens the page named by the
 * "current" extra and starts an update check. Drawer picks either switch pages through showPage or
 * launch other screens, and launches set closeDrawerOnStop. All view lookups go through
 * findViewCached.
 */
package com.velneria.accountbook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.request.RequestOptions;

import com.google.android.material.navigation.NavigationView;
import com.lihb.customviewpager.CustomViewPager;
import com.lihb.customviewpager.adapter.FragmentViewPagerAdapter;
import com.velneria.accountbook.api.ApiFactory;
import com.velneria.accountbook.api.BackupError;
import com.velneria.accountbook.api.BackupFailure;
import com.velneria.accountbook.api.service.AppUpdateService;
import com.velneria.accountbook.base.BaseActivity;
import com.velneria.accountbook.event.CategoryChangedEvent;
import com.velneria.accountbook.event.EventBus;
import com.velneria.accountbook.event.MenuRefreshEvent;
import com.velneria.accountbook.event.UserInfoChangedEvent;
import com.velneria.accountbook.ui.activity.CategoryManagerActivity;
import com.velneria.accountbook.ui.activity.HistoryActivity;
import com.velneria.accountbook.ui.activity.PayAccountManagerActivity;
import com.velneria.accountbook.ui.activity.SearchActivity;
import com.velneria.accountbook.ui.activity.SecurityLockActivity;
import com.velneria.accountbook.ui.activity.StatementActivity;
import com.velneria.accountbook.ui.activity.UserInfoActivity;
import com.velneria.accountbook.ui.activity.WebViewActivity;
import com.velneria.accountbook.ui.activity.setting.BackupAccountConfigActivity;
import com.velneria.accountbook.ui.activity.setting.SettingActivity;
import com.velneria.accountbook.ui.dialog.DonateDialog;
import com.velneria.accountbook.ui.fragment.HomeFragment;
import com.velneria.accountbook.ui.fragment.UserCentreFragment;
import com.velneria.accountbook.ui.services.AutoBackupService;
import com.velneria.accountbook.util.ExitHelper;
import com.velneria.accountbook.util.RequestHelper;
import com.velneria.accountbook.util.ShortcutHelper;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.accountbook.util.ThemeManager;
import com.velneria.accountbook.util.ToastUtil;
import com.velneria.accountbook.util.backup.AutoBackupState;
import com.velneria.accountbook.util.backup.BackupHelper;
import com.velneria.accountbook.util.glide.GlideApp;
import com.velneria.accountbook.util.glide.GlideRequest;
import com.velneria.meirisheng.R;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Response;

public final class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Holds the static start helper; its private constructor leaves this instance as the only one.
     */
    public static final Companion companion = new Companion();
    /**
     * Pager pages in index order; an index here is what showPage and the "current" extra take.
     */
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * Page indices that onBackPressed pops from the end; any drawer selection clears the list.
     */
    private final ArrayList<Integer> history = new ArrayList<>();
    /**
     * Last value given to setTodayVisible, reused each time page 0 is selected again to reapply
     * the status bar.
     */
    private boolean todayVisible;
    private TextView userNickView;
    private TextView userMailView;
    private ImageView userIconView;
    /**
     * Time in ms of the last back press that showed the exit toast; it starts at 0, so the first
     * press on page 0 always shows the toast.
     */
    private long lastBackPressTime;
    private View navHeaderView;
    /**
     * Set when a drawer item launches another screen; onStop then closes the drawer and resets the
     * flag, so the drawer is closed while this screen is hidden.
     */
    private boolean closeDrawerOnStop;
    /**
     * Lazily created map from view id to view, filled by findViewCached.
     */
    private HashMap viewCache;

    /**
     * Static accessor that lets UpdateChecker reach this activity's mContext.
     */
    public static final Context contextOf(MainActivity activity) {
        return activity.mContext;
    }

    /**
     * Switches the pager without animation, checks the drawer item for page 0 or 1, and closes the
     * drawer if it is open. Indices above fragments.size() are logged and ignored; other indices
     * go straight to the pager.
     */
    private void showPage(final int currentItem) {
        if (currentItem > fragments.size()) {
            Log.e("mainAct", "error currentItem is " + currentItem + "fragments.size is" + fragments.size());
            return;
        }
        ((CustomViewPager) findViewCached(com.velneria.accountbook.R.id.viewPager)).setCurrentItem(currentItem, false);

        if (currentItem == 0) {
            MenuItem todayMenu = ((NavigationView) findViewCached(com.velneria.accountbook.R.id.nav_view)).getMenu().findItem(R.id.nav_today);
            todayMenu.setChecked(true);
        } else if (currentItem == 1) {
            MenuItem userCentreMenu = ((NavigationView) findViewCached(com.velneria.accountbook.R.id.nav_view)).getMenu().findItem(R.id.nav_user_centre);
            userCentreMenu.setChecked(true);
        }

        // Closing the drawer here means a page picked from the drawer is seen at once.
        if (((DrawerLayout) findViewCached(com.velneria.accountbook.R.id.drawer_layout)).isDrawerOpen(8388611)) {
            ((DrawerLayout) findViewCached(com.velneria.accountbook.R.id.drawer_layout)).closeDrawer(8388611);
        }
    }

    /**
     * The update request gets RequestHelper's schedulers and is bound to this activity's
     * lifecycle; a result goes to UpdateChecker and an error to UpdateErrorHandler.
     */
    private void checkForUpdate() {
        RequestHelper.bindLifecycle(RequestHelper.applySchedulers(ApiFactory.create(AppUpdateService.class).checkUpdate()), this).subscribe(new UpdateChecker(this), UpdateErrorHandler.INSTANCE);
    }

    /**
     * Shows or hides optional drawer items from the stored display flags; runs at setup and on
     * each MenuRefreshEvent. A missing view, menu or item is skipped without error.
     */
    private void updateNavMenuVisibility() {
        NavigationView navView = (NavigationView) findViewCached(com.velneria.accountbook.R.id.nav_view);
        Menu menu = navView != null ? navView.getMenu() : null;
        if (menu == null) {
            return;
        }

        MenuItem donateItem = menu.findItem(R.id.nav_donate);
        if (donateItem != null) {
            // The literal comparison is false, so visibility follows the donate preference alone.
            donateItem.setVisible(!"Mi".equals("Google") && AppPrefs.isDisplayDonate());
        }

        MenuItem categoryItem = menu.findItem(R.id.nav_category);
        if (categoryItem != null) {
            categoryItem.setVisible(AppPrefs.isDisplayCategory());
        }

        MenuItem payAccountItem = menu.findItem(R.id.nav_pay_account);
        if (payAccountItem != null) {
            payAccountItem.setVisible(AppPrefs.isDisplayPayAccount());
        }

        MenuItem backupItem = menu.findItem(R.id.nav_backup_now);
        if (backupItem != null) {
            backupItem.setVisible(AppPrefs.isDisplayBackup());
        }

        MenuItem searchItem = menu.findItem(R.id.nav_search);
        if (searchItem != null) {
            searchItem.setVisible(AppPrefs.isDisplaySearch());
        }
    }

    /**
     * Refills the drawer header from AppPrefs, with the motto going into userMailView. Each view
     * is null-checked because initView leaves it null when the header is missing.
     */
    private void updateUserHeader() {
        if (userNickView != null) {
            userNickView.setText(AppPrefs.getNickname());
        }
        if (userMailView != null) {
            userMailView.setText(AppPrefs.getMotto());
        }
        if (userIconView != null) {
            // The avatar loads circle-cropped, and the default icon shows while loading and on
            // failure.
            GlideRequest<Drawable> request = GlideApp.with(this).load(AppPrefs.getLocalAvatar())
                    .apply(RequestOptions.circleCropTransform());
            request.placeholder(R.drawable.def_user_icon);
            request.error(R.drawable.def_user_icon);
            request.into(userIconView);
        }
    }

    /**
     * The status bar is reapplied only while page 0 shows; otherwise the stored flag is applied by
     * the page listener when page 0 is next selected.
     */
    public final void setTodayVisible(final boolean visible) {
        todayVisible = visible;
        if (((CustomViewPager) findViewCached(com.velneria.accountbook.R.id.viewPager)).getCurrentItem() == 0) {
            applyStatusBar(0, todayVisible);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // A drawer pick starts a fresh path, so earlier back history no longer applies.
        history.clear();
        // Page, donate and backup items and unknown ids return straight away; only the items that
        // break out of the switch to launch a screen reach the closeDrawerOnStop line.
        switch (menuItem.getItemId()) {
            case R.id.nav_today: {
                showPage(0);
                return true;
            }
            case R.id.nav_user_centre: {
                showPage(1);
                return true;
            }
            case R.id.nav_category: {
                CategoryManagerActivity.LAUNCHER.start(mContext);
                break;
            }
            case R.id.nav_pay_account: {
                PayAccountManagerActivity.Companion.start(mContext);
                break;
            }
            case R.id.nav_history: {
                HistoryActivity.companion.start(mContext);
                break;
            }
            case R.id.nav_statement: {
                StatementActivity.startWithDates(mContext, null, null);
                break;
            }
            case R.id.nav_donate: {
                DonateDialog.show(mContext);
                return true;
            }
            case R.id.nav_backup_now: {
                // The export and upload run with true as the second argument. Only a failure with
                // code 401 is acted on, by opening the backup account setup; success and
                // exceptions do nothing here.
                BackupHelper.exportAndUpload(mContext, true, new BackupHelper.BackupCallback() {
                    @Override
                    public void onSuccess(Response<ResponseBody> response) {
                    }

                    @Override
                    public void onFail(BackupFailure response) {
                        int code = response.getCode();
                        if (code == 401) {
                            BackupAccountConfigActivity.companion.start(mContext);
                        }
                    }

                    @Override
                    public void onException(BackupError.Reason reason, Throwable e) {
                    }
                });
                return true;
            }
            case R.id.nav_search: {
                SearchActivity.Companion.launch(mContext);
                break;
            }
            case R.id.nav_setting: {
                SettingActivity.Companion.start(mContext);
                break;
            }
            case R.id.nav_feedback: {
                WebViewActivity.Companion.openFeedback(mContext);
                break;
            }
            default:
                return true;
        }
        closeDrawerOnStop = true;
        return true;
    }

    /**
     * Hooks a drawer toggle to the toolbar and syncs its icon with the drawer's current state.
     * Returns null when the toolbar or drawer is missing, so callers must check.
     */
    public final ActionBarDrawerToggle setupDrawerToggle(Toolbar toolbar) {
        DrawerLayout drawerLayout = (DrawerLayout) findViewCached(com.velneria.accountbook.R.id.drawer_layout);
        if (toolbar != null && drawerLayout != null) {
            ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, (DrawerLayout) findViewCached(com.velneria.accountbook.R.id.drawer_layout), toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            ((DrawerLayout) findViewCached(com.velneria.accountbook.R.id.drawer_layout)).addDrawerListener(mDrawerToggle);
            mDrawerToggle.syncState();
            return mDrawerToggle;
        }
        return null;
    }

    /**
     * Looks a view up once and reuses it. A null result is stored too, but a null entry reads as a
     * miss, so that lookup runs again on the next call.
     */
    public View findViewCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    /**
     * Each press does one step in order: close the drawer, else go back through history, else
     * return to page 0, else handle exit.
     */
    @Override
    public void onBackPressed() {
        if (((DrawerLayout) findViewCached(com.velneria.accountbook.R.id.drawer_layout)).isDrawerOpen(8388611)) {
            ((DrawerLayout) findViewCached(com.velneria.accountbook.R.id.drawer_layout)).closeDrawer(8388611);
        } else if (history.size() > 0) {
            // Example: history [1, 0] shows page 0 and leaves [1].
            Integer page = history.get(history.size() - 1);
            showPage(page);
            history.remove(history.size() - 1);

        } else if (((CustomViewPager) findViewCached(com.velneria.accountbook.R.id.viewPager)).getCurrentItem() != 0) {
            // Any page other than 0 goes back to home before exit is considered, and the first
            // menu item is checked.
            history.clear();
            showPage(0);
            MenuItem menuItem = ((NavigationView) findViewCached(com.velneria.accountbook.R.id.nav_view)).getMenu().getItem(0);
            menuItem.setChecked(true);
        } else {
            // A second back press within 2.2 seconds exits the app
            long currentTime = System.currentTimeMillis();
            // Example: presses at 10000 and 11500 ms differ by 1500, under 2200, so the app exits;
            // a press at 12500 ms instead differs by 2500, so the toast shows again and 12500
            // becomes the new reference.
            if (currentTime - lastBackPressTime < 2200) {
                ExitHelper.exit();
            } else {
                ToastUtil.showToastRes(R.string.push_again_to_exit);
                lastBackPressTime = currentTime;
            }
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Header taps open the user info screen; other clicks are left to the base class.
        if (view.getId() == R.id.nav_view_header) {
            UserInfoActivity.Companion.launch(mContext);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With a stored launcher password the lock screen is started over this one; shortcuts are
        // set up either way.
        if (AppPrefs.hasLauncherPassword()) {
            SecurityLockActivity.companion.start(mContext, null);
        }
        ShortcutHelper.Companion.initShortcuts(mContext);
    }

    /**
     * Counts category changes when auto backup is on with type 0, and schedules a backup once the
     * counter reaches the trigger count. Example: trigger count 5 and stored counter 4 give 5, so
     * a backup is scheduled.
     */
    public final void onEventMainThread(CategoryChangedEvent e) {
        if (AutoBackupState.isEnabled() && AutoBackupState.getBackupType() == 0) {
            int counter = AutoBackupState.getCounter() + 1;
            AutoBackupState.setCounter(counter);
            if (counter >= AutoBackupState.getTriggerCount()) {
                AutoBackupService.scheduleBackup(mContext);
            }
        }
    }

    public final void onEventMainThread(UserInfoChangedEvent e) {
        updateUserHeader();
    }

    public final void onEventMainThread(MenuRefreshEvent e) {
        updateNavMenuVisibility();
    }

    /**
     * In multi-window mode the bar takes the theme's primary colour, content stops drawing behind
     * it and the page listener is removed, so page changes no longer recolour it. Leaving that
     * mode restores the transparent bar, the full-screen layout and the same listener as initData.
     */
    @Override
    public void onMultiWindowModeChanged(final boolean isInMultiWindowMode, final Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        if (Build.VERSION.SDK_INT >= 16) {
            if (isInMultiWindowMode) {
                applyStatusColor(ThemeManager.resolveColorAttr(mContext, R.attr.colorPrimary));
                int systemUIFlags = getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                getWindow().getDecorView().setSystemUiVisibility(systemUIFlags);
                ((CustomViewPager) findViewCached(com.velneria.accountbook.R.id.viewPager)).clearOnPageChangeListeners();
            } else {
                applyStatusColor(0);
                int systemUIFlags = getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                getWindow().getDecorView().setSystemUiVisibility(systemUIFlags);

                ((CustomViewPager) findViewCached(com.velneria.accountbook.R.id.viewPager)).clearOnPageChangeListeners();
                ((CustomViewPager) findViewCached(com.velneria.accountbook.R.id.viewPager)).addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

                    @Override
                    public void onPageSelected(int position) {
                        super.onPageSelected(position);
                        if (position == 0) {
                            // Page 0 uses todayVisible; any other page gets the primary colour.
                            applyStatusBar(0, todayVisible);
                        } else {
                            applyStatusColor(ThemeManager.resolveColorAttr(mContext, R.attr.colorPrimary));
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // The lock check runs again when the activity is reused with a new intent.
        if (AppPrefs.hasLauncherPassword()) {
            SecurityLockActivity.companion.start(mContext, null);
        }

        super.onNewIntent(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When isTourHome is set, returning to this activity resets it to page 0 with all drawers
        // closed.
        if (AppPrefs.isTourHome()) {
            ((CustomViewPager) findViewCached(com.velneria.accountbook.R.id.viewPager)).setCurrentItem(0, false);
            ((DrawerLayout) findViewCached(com.velneria.accountbook.R.id.drawer_layout)).closeDrawers();
            MenuItem menuItem = ((NavigationView) findViewCached(com.velneria.accountbook.R.id.nav_view)).getMenu().findItem(R.id.nav_today);
            menuItem.setChecked(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The drawer is closed here, once another screen has covered this one.
        if (closeDrawerOnStop) {
            if (((DrawerLayout) findViewCached(com.velneria.accountbook.R.id.drawer_layout)).isDrawerOpen(8388611)) {
                ((DrawerLayout) findViewCached(com.velneria.accountbook.R.id.drawer_layout)).closeDrawer(8388611);
            }
            closeDrawerOnStop = false;
        }
    }

    @Override
    protected void initView() {
        super.initView();
        // Header views are looked up inside the drawer header, not in the activity layout.
        NavigationView navView = (NavigationView) findViewCached(com.velneria.accountbook.R.id.nav_view);
        navHeaderView = navView != null ? navView.getHeaderView(0) : null;
        userNickView = navHeaderView != null ? navHeaderView.findViewById(R.id.user_nick) : null;
        userMailView = navHeaderView != null ? navHeaderView.findViewById(R.id.user_mail) : null;
        userIconView = navHeaderView != null ? navHeaderView.findViewById(R.id.user_icon) : null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void initData() {
        super.initData();
        // Lay out behind the status bar unless the activity runs in multi-window mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !isInMultiWindowMode() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.N)) {
            applyStatusColor(0);
            int systemUIFlags = getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(systemUIFlags);
            ((CustomViewPager) findViewCached(com.velneria.accountbook.R.id.viewPager)).clearOnPageChangeListeners();
            ((CustomViewPager) findViewCached(com.velneria.accountbook.R.id.viewPager)).addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    if (position == 0) {
                        applyStatusBar(0, todayVisible);
                    } else {
                        applyStatusColor(ThemeManager.resolveColorAttr(mContext, R.attr.colorPrimary));
                    }
                }
            });
        }

        // Registration lets the onEventMainThread handlers receive events.
        EventBus.register(this);
        ((NavigationView) findViewCached(com.velneria.accountbook.R.id.nav_view)).setNavigationItemSelectedListener(this);
        if (navHeaderView != null) {
            navHeaderView.setOnClickListener(this);
        }
        fragments.clear();
        fragments.add(new HomeFragment());
        fragments.add(new UserCentreFragment());
        FragmentViewPagerAdapter adapter = new FragmentViewPagerAdapter(getSupportFragmentManager(), fragments);
        ((CustomViewPager) findViewCached(com.velneria.accountbook.R.id.viewPager)).setAdapter(adapter);
        ((CustomViewPager) findViewCached(com.velneria.accountbook.R.id.viewPager)).setOffscreenPageLimit(fragments.size());
        updateNavMenuVisibility();
        updateUserHeader();

        // The "current" extra chooses the start page, and 0 is used when extras are absent.
        int current = extras != null ? extras.getInt("current", 0) : 0;

        // If showPage throws, the page is set directly with the pager's default change.
        try {
            showPage(current);
        } catch (Exception e) {
            ((CustomViewPager) findViewCached(com.velneria.accountbook.R.id.viewPager)).setCurrentItem(current);
            e.printStackTrace();
        }

        checkForUpdate();
    }

    public static final class Companion {
        private Companion() {
        }

        public final void start(Context context) {
            // CLEAR_TASK (which needs NEW_TASK) and CLEAR_TOP reset the back stack so this
            // activity becomes the only screen in the task.
            Intent intent = new Intent(context, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    .addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

            context.startActivity(intent);
        }
    }
}
