package com.velneria.accountbook;

import android.content.DialogInterface;

import com.velneria.accountbook.model.AppVersion;
import com.velneria.accountbook.util.AppPrefs;

/**
 * "Ignore this version": the check stays silent about this version code from now on (unless it
 * is forced).
 */
final class IgnoreListener implements DialogInterface.OnClickListener {
    private final AppVersion version;

    IgnoreListener(AppVersion version) {
        this.version = version;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the version code is stored; a release with any other code is not covered by this
        // ignore.
        AppPrefs.setIgnoreVersion(version.getVersionCode());
    }
}
