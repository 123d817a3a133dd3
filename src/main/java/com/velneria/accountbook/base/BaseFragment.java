package com.velneria.accountbook.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velneria.accountbook.event.EventBus;
import com.velneria.accountbook.util.KeyboardUtils;
import com.velneria.accountbook.util.permission.PermissionRequest;

/**
 * Base of the app's fragments. onCreateView inflates getLayoutId(); once the view exists
 * initView() runs, whose base binds the views through bindViews(View). Subclasses call super
 * first in both hooks.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {
    protected Context mContext;
    protected Activity mActivity;
    /**
     * The fragment's view once its views are bound; null before that and after the view is gone.
     */
    protected View mRootView;
    private PermissionRequest permissionRequest;

    protected abstract int getLayoutId();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // mActivity is whatever getActivity() returned at attach time.
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the view to the container
        // itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    /**
     * Sets the fragment up once its view exists; the base binds the views first.
     */
    protected void initView() {
        // initView only runs from onViewCreated, so requireView() always finds a view here.
        bindViews(requireView());
    }

    /**
     * Looks up the views of the given root; the base keeps the root as mRootView.
     */
    protected void bindViews(View view) {
        mRootView = view;
    }

    public Activity getHostActivity() {
        return mActivity;
    }

    /**
     * A tap on any of the fragment's controls closes the soft keyboard.
     */
    @Override
    public void onClick(View v) {
        // Subclasses that handle their own clicks call super to keep this behaviour.
        KeyboardUtils.hideKeyboard(mActivity);
    }

    /**
     * A new permission request answered through this fragment.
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
        if (permissionRequest != null) {
            permissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Fragments register for events while setting up their view; the registration ends with it.
     */
    @Override
    public void onDestroyView() {
        EventBus.unregister(this);
        // Cleared so that nothing uses the old views while the fragment lives on without a view,
        // for example on the back stack.
        mRootView = null;
        super.onDestroyView();
    }
}
