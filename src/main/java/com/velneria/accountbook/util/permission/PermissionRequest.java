package com.velneria.accountbook.util.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.velneria.meirisheng.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions on behalf of a screen (BaseActivity or BaseFragment, which hand
 * the system's answer to onRequestPermissionsResult) and reports the outcome to its callback.
 */
public final class PermissionRequest {
    /**
     * Marks this helper's answers among the screen's other requests; fragment request codes must
     * fit in 16 bits.
     */
    private static final int REQUEST_CODE = 7301;

    private final Activity activity;
    private final Fragment fragment;
    /**
     * Empty until set, so start() with none reports onGranted at once.
     */
    private String[] permissions = new String[0];
    private PermissionCallback callback;
    /**
     * After a denial, explain why the permissions are needed and ask once more.
     */
    private boolean retryEnabled;
    /**
     * After a refusal for good, open the app's system settings so the user can grant it there.
     */
    private boolean forceSettings;

    public PermissionRequest(Activity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public PermissionRequest(Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    public void setPermissions(String... permissions) {
        this.permissions = permissions;
    }

    public void setCallback(PermissionCallback callback) {
        this.callback = callback;
    }

    public void setRetryEnabled(boolean retryEnabled) {
        this.retryEnabled = retryEnabled;
    }

    public void setForceSettings(boolean forceSettings) {
        this.forceSettings = forceSettings;
    }

    /**
     * Reports onGranted at once when every permission is held, otherwise asks the system for the
     * missing ones.
     */
    public void start() {
        Context context = getContext();
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // Only the missing permissions are asked for, so the system dialog skips those already
            // held.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (callback != null) {
                callback.onGranted();
            }
            return;
        }
        String[] request = missing.toArray(new String[0]);
        // A fragment asks through itself so that the answer reaches the fragment's
        // onRequestPermissionsResult, not the activity's.
        if (fragment != null) {
            fragment.requestPermissions(request, REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(activity, request, REQUEST_CODE);
        }
    }

    /**
     * The system's answer, handed on by the screen; answers to other requests are ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] requested, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        List<String> denied = new ArrayList<>();
        boolean refused = false;
        for (int i = 0; i < requested.length; i++) {
            // An empty result (an interrupted request) counts as a denial of each permission.
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(requested[i]);
                // The system shows no rationale once the user has chosen not to be asked again.
                refused |= !shouldShowRationale(requested[i]);
            }
        }
        if (denied.isEmpty()) {
            if (callback != null) {
                callback.onGranted();
            }
        } else if (refused) {
            // The settings page is opened before onFailed, so the callback runs while it is
            // starting.
            if (forceSettings) {
                openAppSettings();
            }
            if (callback != null) {
                callback.onFailed();
            }
        } else if (retryEnabled) {
            // Cleared before asking again, so a second denial goes to onDenied, not to another
            // explanation.
            retryEnabled = false;
            explainAndRetry(denied.toArray(new String[0]));
        } else if (callback != null) {
            callback.onDenied(denied.toArray(new String[0]));
        }
    }

    private void explainAndRetry(String[] denied) {
        // Not cancelable: the user must choose OK, which asks again through start() for what is
        // still missing, or Cancel, which reports onDenied.
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.permission_explain_dialog_title)
                .setMessage(R.string.permission_explain_dialog_message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> start())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    if (callback != null) {
                        callback.onDenied(denied);
                    }
                })
                .show();
    }

    private void openAppSettings() {
        Context context = getContext();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private boolean shouldShowRationale(String permission) {
        return fragment != null
                ? fragment.shouldShowRequestPermissionRationale(permission)
                : ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    private Context getContext() {
        // requireContext throws when the fragment is no longer attached, for example when the
        // answer comes after it was removed.
        return fragment != null ? fragment.requireContext() : activity;
    }
}
