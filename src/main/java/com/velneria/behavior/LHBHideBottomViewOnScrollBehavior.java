package com.velneria.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.behavior.HideBottomViewOnScrollBehavior;

import java.lang.ref.WeakReference;

/**
 * Hides its view (a bottom bar or floating button) while the content scrolls down and shows it
 * while it scrolls up; slideUp() shows it again on demand, e.g. after the list jumps to its top.
 */
public class LHBHideBottomViewOnScrollBehavior extends HideBottomViewOnScrollBehavior<View> {
    /**
     * A weak reference, so the behaviour does not keep a removed view alive.
     */
    private WeakReference<View> childRef;

    public LHBHideBottomViewOnScrollBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        // Stored again on every layout, so slideUp() acts on the view that is laid out now.
        childRef = new WeakReference<>(child);
        return super.onLayoutChild(parent, child, layoutDirection);
    }

    /**
     * Slides the view back in; does nothing before the view is laid out.
     */
    public void slideUp() {
        // Null before the first layout or once the view has been collected.
        View child = childRef != null ? childRef.get() : null;
        if (child != null) {
            slideUp(child);
        }
    }
}
