package com.velneria.accountbook.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

/**
 * Base of fragments that can also be shown as a dialog. The view comes from getLayoutId(); once
 * the host activity is created, onActivityCreated() runs with the arguments in getBundle().
 */
public abstract class BaseDialogFragment extends DialogFragment {
    private Bundle bundle;

    public abstract int getLayoutId();

    /**
     * Forgets the views looked up from the destroyed view hierarchy.
     */
    public abstract void clearViewCache();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the view to the container
        // itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Subclasses override the no-argument hook and call super first, so getBundle() is filled
        // before they read it.
        onActivityCreated();
    }

    /**
     * Sets the fragment up; the base takes the arguments it was built with.
     */
    protected void onActivityCreated() {
        bundle = getArguments();
    }

    /**
     * The arguments the fragment was created with; null before onActivityCreated() or when none
     * were given.
     */
    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A fragment that outlives its view would otherwise keep the destroyed views.
        clearViewCache();
    }
}
