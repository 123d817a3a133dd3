/*
 * Stand-in for the app author's customviewpager library (com.lihb.customviewpager), written for
 * this app from its callers: pages made of the given views, with optional page titles.
 */
package com.lihb.customviewpager.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {

    private final List<? extends View> mViews;
    private final List<String> mTitles;

    /** The context is not needed by view pages; the constructor takes it like the others. */
    public ViewPagerAdapter(Context context, List<? extends View> views) {
        this(context, views, null);
    }

    public ViewPagerAdapter(Context context, List<? extends View> views, List<String> titles) {
        mViews = views;
        mTitles = titles;
    }

    /** The fragment manager is not needed by view pages; the constructor takes it like the others. */
    public ViewPagerAdapter(FragmentManager fragmentManager, List<? extends View> views, List<String> titles) {
        mViews = views;
        mTitles = titles;
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViews.get(position);
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles != null && position < mTitles.size() ? mTitles.get(position) : null;
    }
}
