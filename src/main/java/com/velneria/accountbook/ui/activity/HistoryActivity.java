/*
 * Hosts four history pages (by day, month, year and custom range) in a CustomViewPager linked to a
 * TabLayout. initData builds the pages list and the matching titles, restores the last tab from
 * AppPrefs, and onStop saves the selected position back. scrollToTop, the menu handler and the tab
 * listener all index the shared pages list by the current position. They forward scroll-to-top to
 * RefreshableFragment pages and menu actions to HistoryPageActions pages. The Companion starts the
 * screen directly or, from a shortcut, through the lock screen when a launcher password is set.
 */
package com.velneria.accountbook.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.lihb.customviewpager.CustomViewPager;
import com.velneria.accountbook.base.BaseActivity;
import com.velneria.accountbook.callback.RefreshableFragment;
import com.velneria.accountbook.ui.fragment.history.HistoryByCustomFragment;
import com.velneria.accountbook.ui.fragment.history.HistoryByDayFragment;
import com.velneria.accountbook.ui.fragment.history.HistoryByMonthFragment;
import com.velneria.accountbook.ui.fragment.history.HistoryByYearFragment;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.accountbook.util.ShortcutHelper;
import com.velneria.meirisheng.R;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.ArrayList;
import java.util.HashMap;

public final class HistoryActivity extends BaseActivity {
    public static final Companion companion = new Companion(null);
    /**
     * Filled only in initData, so any lookup by position needs initData to have run first.
     */
    private final ArrayList<Fragment> pages = new ArrayList<>();
    private HashMap viewCache;

    /**
     * Implemented by pages that respond to the go-today and statement menu items. Pages without it
     * ignore those items.
     */
    public interface HistoryPageActions {
        void goToToday();

        void showStatement();
    }

    /**
     * Static accessor that the anonymous tab listener uses to reach the pages list.
     */
    public static final ArrayList getPages(HistoryActivity historyActivity) {
        return historyActivity.pages;
    }

    @Override
    public void scrollToTop() {
        super.scrollToTop();
        CustomViewPager customViewPager = (CustomViewPager) findCachedView(R.id.viewPager);
        // The pager index is used directly as the list index, so pages must stay in the same order
        // as the tabs.
        Object page = this.pages.get(customViewPager.getCurrentItem());
        if (page instanceof RefreshableFragment) {
            ((RefreshableFragment) page).scrollToTop();
        }
    }

    /**
     * Memoizes each view by id after the first lookup. A stored null counts as a miss and triggers
     * another findViewById.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        CustomViewPager customViewPager = (CustomViewPager) findCachedView(R.id.viewPager);
        // Only the page currently shown receives the menu action.
        Object page = this.pages.get(customViewPager.getCurrentItem());
        if (page instanceof HistoryPageActions) {
            Integer itemId = menuItem != null ? Integer.valueOf(menuItem.getItemId()) : null;
            // A null item or any id other than go_today takes this branch. Here only the statement
            // id calls showStatement, and every other id does nothing.
            if (itemId == null || itemId.intValue() != R.id.go_today) {
                if (itemId != null && itemId.intValue() == R.id.statement) {
                    ((HistoryPageActions) page).showStatement();
                }
            } else {
                ((HistoryPageActions) page).goToToday();
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onStop() {
        super.onStop();
        TabLayout tabLayout = (TabLayout) findCachedView(R.id.tabLayout);
        // Saved on each stop so the next initData can reselect this tab.
        AppPrefs.setLastHistoryIndex(tabLayout.getSelectedTabPosition());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_history;
    }

    @Override
    protected int getMenuId() {
        return R.menu.menu_activity_history;
    }

    @Override
    protected void initData() {
        super.initData();
        // The title is left empty because the tabs name the pages.
        setupToolbar("");
        ArrayList titles = new ArrayList();
        titles.add(getString(R.string.by_day));
        titles.add(getString(R.string.by_month));
        titles.add(getString(R.string.by_year));
        titles.add(getString(R.string.custom));
        this.pages.add(HistoryByDayFragment.Companion.newInstance());
        this.pages.add(HistoryByMonthFragment.Companion.newInstance());
        this.pages.add(HistoryByYearFragment.Companion.newInstance());
        this.pages.add(HistoryByCustomFragment.Companion.newInstance());
        // The adapter receives the pages list and titles in the same day, month, year, custom
        // order, so tab i shows pages[i].
        com.lihb.customviewpager.adapter.FragmentViewPagerAdapter pagerAdapter = new com.lihb.customviewpager.adapter.FragmentViewPagerAdapter(getSupportFragmentManager(), this.pages);
        pagerAdapter.setTitles(titles);
        CustomViewPager customViewPager = (CustomViewPager) findCachedView(R.id.viewPager);
        customViewPager.setAdapter(pagerAdapter);
        ((TabLayout) findCachedView(R.id.tabLayout)).setupWithViewPager((CustomViewPager) findCachedView(R.id.viewPager));
        ((TabLayout) findCachedView(R.id.tabLayout)).addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Refresh the page that belongs to the tab
                ArrayList list = HistoryActivity.getPages(HistoryActivity.this);
                int position;
                // A null tab falls back to the pager's current item.
                if (tab != null) {
                    position = tab.getPosition();
                } else {
                    CustomViewPager viewPager = (CustomViewPager) HistoryActivity.this.findCachedView(R.id.viewPager);
                    position = viewPager.getCurrentItem();
                }
                Object page = list.get(position);
                if (page instanceof RefreshableFragment) {
                    ((RefreshableFragment) page).scrollToTop();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Keep every page up to this tab alive
                CustomViewPager viewPager = (CustomViewPager) HistoryActivity.this.findCachedView(R.id.viewPager);
                CustomViewPager currentPager = (CustomViewPager) HistoryActivity.this.findCachedView(R.id.viewPager);
                // The offscreen limit only ever grows. Selecting tab 3 raises it to at least 4,
                // which keeps all four pages in memory.
                int offscreenPageLimit = currentPager.getOffscreenPageLimit();
                int position;
                if (tab != null) {
                    position = tab.getPosition();
                } else {
                    // A null tab counts as position 0, so the limit becomes at least 1.
                    position = 0;
                }
                position++;
                viewPager.setOffscreenPageLimit(Math.max(offscreenPageLimit, position));
            }
        });
        // getTabAt returns null for a stored index outside the four tabs. In that case no tab is
        // restored and the pager keeps its current page.
        TabLayout.Tab lastTab = ((TabLayout) findCachedView(R.id.tabLayout)).getTabAt(AppPrefs.getLastHistoryIndex());
        if (lastTab != null) {
            // The listener is already attached, so restoring a different tab fires onTabSelected
            // and raises the offscreen limit for it.
            lastTab.select();
        }
        if (extras != null && extras.getBoolean("fromShortcut")) {
            // Reports use of the dynamic_history shortcut only when the screen was opened through
            // startFromShortcut.
            ShortcutHelper.Companion.create(mContext).reportShortcutUsed("dynamic_history");
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final void start(Context context) {
            context.startActivity(new Intent(context, HistoryActivity.class));
        }

        public final void startFromShortcut(Context context) {
            // The fromShortcut extra is what makes initData report the shortcut use.
            Intent intent = new Intent(context, HistoryActivity.class).putExtra("fromShortcut", true).addFlags(131072)
                    .addFlags(4194304);
            // Go through the lock screen first when it is turned on
            if (AppPrefs.hasLauncherPassword()) {
                SecurityLockActivity.companion.start(context, intent);
            } else {
                context.startActivity(intent);
            }
        }
    }
}
