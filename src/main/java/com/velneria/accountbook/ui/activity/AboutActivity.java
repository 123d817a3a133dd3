/*
 * Shows the about screen. initData sets the toolbar title and makes this activity the click
 * listener for the license and green-android labels, which onClick routes to the license screen or
 * an external page. The toolbar's website item opens the site in an outside app when one can
 * handle the VIEW intent, and in the in-app web view otherwise.
 */
package com.velneria.accountbook.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.velneria.accountbook.base.BaseActivity;
import com.velneria.accountbook.ui.activity.setting.LicenseActivity;
import com.velneria.meirisheng.R;

import java.util.HashMap;

public final class AboutActivity extends BaseActivity {

    private HashMap viewCache;

    /**
     * Looks each view up by id once and memoizes it. A null result is also stored, but it reads
     * back as a miss, so findViewById runs again on the next call.
     */
    public View findCachedView(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // A null view gives a null id, so neither branch below runs.
        Integer viewId = view != null ? view.getId() : null;
        if (viewId != null && viewId.intValue() == R.id.tv_license) {
            LicenseActivity.Companion.start(mContext);
        } else if (viewId != null && viewId.intValue() == R.id.tv_green) {
            WebViewActivity.Companion.openInBrowser(mContext, "https://green-android.org/");
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume-down key opens the hidden page
        if (keyCode == 25) {
            startActivity(new Intent(mContext, SurprisedActivity.class));
        }
        // The event still reaches the superclass handler after the launch, so its default handling
        // of the key is kept.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.official_website) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setData(Uri.parse("https://www.ledger-app.example"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // resolveActivity returns null when no installed app handles the VIEW intent, which
            // sends the URL to WebViewActivity instead of letting startActivity fail.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                WebViewActivity.Companion.openUrl(mContext, "https://www.ledger-app.example");
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    protected int getMenuId() {
        return R.menu.activity_about;
    }

    @Override
    protected void initData() {
        super.initData();
        setupToolbarTitle(R.string.about_us);
        findCachedView(R.id.tv_license).setOnClickListener(this);
        findCachedView(R.id.tv_green).setOnClickListener(this);
    }
}
