/*
 * Handles the update check result for MainActivity, showing a non-cancelable dialog for the
 * version listed under "Mi". Nothing shows when the version code equals the ignored one and is not
 * forced, or when it is below 71.
 */
package com.velneria.accountbook;

import androidx.appcompat.app.AlertDialog;

import com.velneria.accountbook.model.AppUpdate;
import com.velneria.accountbook.model.AppVersion;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.meirisheng.R;

import io.reactivex.functions.Consumer;

import kotlin.text.StringsKt;

final class UpdateChecker implements Consumer<AppUpdate> {
    final MainActivity activity;

    UpdateChecker(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public final void accept(AppUpdate update) {
        // Example: an ignored code of 80 with a server code of 80 shows nothing unless the update
        // is forced.
        final AppVersion version = update.getVersion("Mi");
        if (version.getVersionCode() != AppPrefs.getIgnoreVersion() || version.getForce()) {
            if (71 <= version.getVersionCode()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.contextOf(activity));

                String versionName = version.getVersionName();

                builder.setTitle(versionName != null ? versionName : activity.getString(R.string.tip));

                String updateLog = version.getUpdateLog();

                // Escaped "\n" sequences in the update log become real line breaks.
                builder.setMessage(updateLog != null ? StringsKt.replace(updateLog, "\\n", "\n", false) : null);
                builder.setCancelable(false);
                // Code 71 shows a one-time notice and stores 71, so it is skipped next time.
                if (71 == version.getVersionCode() && 71 != AppPrefs.getVersionCode()) {
                    AppPrefs.setVersionCode(71);
                    builder.setPositiveButton(android.R.string.ok, null);
                    if (!"Mi".equals("Google")) {
                        builder.setNeutralButton(R.string.donate_author, new DonateListener(this));
                    } else {
                        builder.setNeutralButton(R.string.update_log, new UpdateLogListener(this));
                    }
                } else if (71 < version.getVersionCode()) {
                    // Newer codes offer an update, plus exit when forced, or else cancel and
                    // ignore.
                    builder.setPositiveButton(R.string.update_2, new UpdateClickListener(version, builder, this));
                    if (version.getForce()) {
                        builder.setNegativeButton(R.string.exit, ExitListener.INSTANCE);
                    } else {
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.setNeutralButton(R.string.ignore_this_version, new IgnoreListener(version));
                    }
                } else {
                    return;
                }
                builder.show();
            }
        }
    }
}
