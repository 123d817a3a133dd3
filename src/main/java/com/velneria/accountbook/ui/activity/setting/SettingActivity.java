/*
 * Main settings screen, with links to other settings pages, the update log, the about page and a
 * donate dialog, plus three switches and a storage-permission row. initData fills the switches
 * before attaching listeners and shows the permission row only while the permission is missing.
 * The launcher-password switch does not save anything itself: it opens the lock screen for a
 * result, and onActivityResult then resets the switch from AppPrefs. A storage request goes
 * through an explanation dialog first, and a lasting denial sends the user to a settings page.
 */
package com.velneria.accountbook.ui.activity.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velneria.accountbook.AppConstants;
import com.velneria.accountbook.base.BaseActivity;
import com.velneria.accountbook.ui.activity.AboutActivity;
import com.velneria.accountbook.ui.activity.SecurityLockActivity;
import com.velneria.accountbook.ui.activity.WebViewActivity;
import com.velneria.accountbook.ui.dialog.DonateDialog;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.accountbook.util.ToastUtil;
import com.velneria.meirisheng.R;

import java.util.HashMap;

public final class SettingActivity extends BaseActivity {
    public static final Companion Companion = new Companion();
    /**
     * Id-to-view cache used by findCachedView.
     */
    private HashMap viewCache;
    // False while the password switch is updated from code, so no lock screen is opened.
    private boolean switchListening = true;

    /**
     * Tries two vendor security apps in a fixed order and opens the first one installed;
     * getLaunchIntentForPackage returns null when a package is absent. If neither app exists, it
     * opens the system details page for this app, where permissions can be granted by hand.
     */
    private final void openSecuritySettings(Context context) {
        Intent iqooIntent = context.getPackageManager().getLaunchIntentForPackage("com.iqoo.secure");
        if (iqooIntent != null) {
            context.startActivity(iqooIntent);
            return;
        }
        Intent oppoIntent = context.getPackageManager().getLaunchIntentForPackage("com.oppo.safe");
        if (oppoIntent != null) {
            context.startActivity(oppoIntent);
            return;
        }
        Intent intent = new Intent();
        intent.addFlags(268435456);
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    /**
     * Runs in initData before any listener is attached, so these setChecked calls neither write
     * prefs nor open the lock screen.
     */
    private final void initSwitches() {
        Switch switchView = (Switch) findCachedView(R.id.show_tip_next_switch);
        switchView.setChecked(AppPrefs.isShowHighLightNext());
        switchView = (Switch) findCachedView(R.id.launcher_password_switch);
        switchView.setChecked(AppPrefs.hasLauncherPassword());
        switchView = (Switch) findCachedView(R.id.use_compat_switch);
        switchView.setChecked(AppPrefs.isCompatRemarkDialog());
    }

    /**
     * Explains the request first and asks the system only when the user taps OK. Below API 23
     * there is no runtime request, so OK just closes the dialog.
     */
    private final void requestStoragePermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.permission_explain_dialog_title);
        builder.setMessage(R.string.permission_explain_dialog_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (Build.VERSION.SDK_INT >= 23) {
                    // 10086 is the code that onRequestPermissionsResult checks for this request.
                    ActivityCompat.requestPermissions(SettingActivity.this,
                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 10086);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view != null) {
            return view;
        }
        view = findViewById(id);
        this.viewCache.put(Integer.valueOf(id), view);
        return view;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every result, including the lock screen's. The switch is set from
        // AppPrefs.hasLauncherPassword(), so it shows the stored state rather than the user's tap.
        // For example, if the user switched it on but hasLauncherPassword() still returns false,
        // it goes back to off. Clearing switchListening keeps this setChecked from opening the
        // lock screen again.
        this.switchListening = false;
        Switch switchView = (Switch) findCachedView(R.id.launcher_password_switch);
        switchView.setChecked(AppPrefs.hasLauncherPassword());
        this.switchListening = true;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Each clickable row opens its own destination; unlisted ids do nothing.
        switch (view.getId()) {
            case R.id.ll_about:
                startActivity(new Intent(this.mContext, AboutActivity.class));
                return;
            case R.id.tv_backup_setting:
                AutoBackupSettingActivity.STARTER.start(this.mContext);
                return;
            case R.id.tv_donate_author:
                DonateDialog.show(this.mContext);
                return;
            case R.id.tv_give_permissions:
                requestStoragePermission();
                return;
            case R.id.tv_interface_setting:
                ActivityInterfaceSetting.STARTER.start(this.mContext);
                return;
            case R.id.tv_update_log:
                WebViewActivity.Companion.openUrl(this.mContext, AppConstants.updateLogUrl);
                return;
            default:
                return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the storage request is handled, and only on API 23 and above, where runtime
        // permissions exist.
        if (requestCode == 10086 && Build.VERSION.SDK_INT >= 23) {
            int length = grantResults.length;
            for (int index = 0; index < length; index++) {
                // -1 is PERMISSION_DENIED. If shouldShowRequestPermissionRationale is false, as
                // after the user chose not to be asked again, the settings page opens and the loop
                // stops. Otherwise a toast is shown and the loop checks the remaining results. For
                // example, [denied with rationale] gives one toast, while [denied without
                // rationale] opens settings.
                if (grantResults[index] == -1) {
                    if (!shouldShowRequestPermissionRationale(permissions[index])) {
                        openSecuritySettings(this.mContext);
                        return;
                    }
                    ToastUtil.showToastRes(R.string.request_permission_after);
                }
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void initData() {
        super.initData();
        setupToolbarTitle(R.string.setting_activity_title);
        TextView textView = (TextView) findCachedView(R.id.tv_version);
        textView.setText("V3.2.0");
        initSwitches();
        // 0 is PERMISSION_GRANTED, so the row is made visible (0) only on API 23 and above while
        // the permission is missing. Otherwise it is set to GONE (8), since older versions grant
        // the permission at install.
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this.mContext, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            textView = (TextView) findCachedView(R.id.tv_give_permissions);
            textView.setVisibility(0);
        } else {
            textView = (TextView) findCachedView(R.id.tv_give_permissions);
            textView.setVisibility(8);
        }
        ((TextView) findCachedView(R.id.tv_backup_setting)).setOnClickListener(this);
        ((TextView) findCachedView(R.id.tv_donate_author)).setOnClickListener(this);
        ((TextView) findCachedView(R.id.tv_give_permissions)).setOnClickListener(this);
        ((TextView) findCachedView(R.id.tv_interface_setting)).setOnClickListener(this);
        ((LinearLayout) findCachedView(R.id.ll_about)).setOnClickListener(this);
        ((TextView) findCachedView(R.id.tv_update_log)).setOnClickListener(this);
        if ("Mi".equals("Google")) {
            textView = (TextView) findCachedView(R.id.tv_donate_author);
            textView.setVisibility(8);
        }
        ((Switch) findCachedView(R.id.show_tip_next_switch)).setOnCheckedChangeListener((buttonView, isChecked) -> AppPrefs.setAllTours(isChecked));
        ((Switch) findCachedView(R.id.launcher_password_switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // While switchListening is false, the setChecked from onActivityResult is ignored.
                // Otherwise the lock screen opens with the requested state under request code
                // 10086, and the switch is corrected when it returns.
                if (switchListening) {
                    SecurityLockActivity.companion.launchForResult(SettingActivity.this, 10086, isChecked);
                }
            }
        });
        ((Switch) findCachedView(R.id.use_compat_switch)).setOnCheckedChangeListener((buttonView, isChecked) -> AppPrefs.setCompatRemarkDialog(isChecked));
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * Opens the settings screen from any Context.
         */
        public final void start(Context context) {
            context.startActivity(new Intent(context, SettingActivity.class));
        }
    }
}
