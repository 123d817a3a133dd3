/*
 * Stand-in for the app author's customviewpager library (com.lihb.customviewpager), written for
 * this app from its callers: pages made of the given fragments, with page titles set later.
 */
package com.lihb.customviewpager.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class FragmentViewPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> mFragments;
    private List<String> mTitles;

    @SuppressWarnings("deprecation")
    public FragmentViewPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
        // the old behaviour: pages are told their visibility through setUserVisibleHint
        super(fragmentManager);
        mFragments = fragments;
    }

    /** The page titles, in page order. */
    public void setTitles(List<String> titles) {
        mTitles = titles;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles != null && position < mTitles.size() ? mTitles.get(position) : null;
    }
}
