/*
 * Stand-in for the app author's customviewpager library (com.lihb.customviewpager), written for
 * this app from its callers: the ViewPager the layouts declare; the callers use only what
 * androidx ViewPager offers.
 */
package com.lihb.customviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
