package com.velneria.accountbook;

import androidx.appcompat.app.AlertDialog;

import com.velneria.accountbook.model.AppUpdate;
import com.velneria.accountbook.model.AppVersion;
import com.velneria.accountbook.util.SpUtil;
import com.velneria.meirisheng.R;

import e.a.g0.f_2;

import f.a0.i_2;

/**
 * Handles the result of the update check: shows a dialog when a version at least as new as 71
 * exists and has not been ignored, or when the update is forced.
 */
final class UpdateChecker<T> implements f_2<AppUpdate> {
    final MainActivity activity;

    UpdateChecker(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public final void a(AppUpdate it) {
        final AppVersion version = it.getVersion("Mi");
        // A forced update is shown even when the user has chosen to ignore this version code.
        if (version.getVersionCode() != SpUtil.getIgnoreVersion() || version.getForce()) {
            if (71 <= version.getVersionCode()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.contextOf(activity));

                String versionName = version.getVersionName();

                builder.b(versionName != null ? versionName : activity.getString(R.string.tip));

                String updateLog = version.getUpdateLog();

                // Literal "\n" sequences in the update log are turned into real line breaks before
                // display.
                builder.a(updateLog != null ? i_2.a(updateLog, "\\n", "\n", false, 4, (Object) null) : null);
                builder.a(false);
                // Equal version code: shown once as a release note, since storing 71 stops it from
                // being shown on later checks.
                if (71 == version.getVersionCode() && 71 != SpUtil.getVersionCode()) {
                    SpUtil.setVersionCode(71);
                    builder.c(android.R.string.ok, null);
                    if (!"Mi".equals("Google")) {
                        builder.b(R.string.donate_author, new DonateListener(this));
                    } else {
                        builder.b(R.string.update_log, new UpdateLogListener(this));
                    }
                } else if (71 < version.getVersionCode()) {
                    builder.c(R.string.update_2, new UpdateClickListener(version, builder, this));
                    if (version.getForce()) {
                        // A forced update offers only update or exit, so the dialog cannot be
                        // dismissed without one of them.
                        builder.a(R.string.exit, ExitListener.INSTANCE);
                    } else {
                        builder.a(android.R.string.cancel, null);
                        builder.b(R.string.ignore_this_version, new IgnoreListener(version));
                    }
                } else {
                    // This is reached only when the version code is below 71, which the check
                    // above excludes.
                    return;
                }
                builder.c();
            }
        }
    }
}
