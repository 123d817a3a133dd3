package com.velneria.accountbook;

import android.content.DialogInterface;

import com.velneria.accountbook.ui.activity.WebViewActivity;

/**
 * The release note's "update log" button: the page listing every release's changes.
 */
final class UpdateLogListener implements DialogInterface.OnClickListener {
    private final UpdateChecker updateChecker;

    UpdateLogListener(UpdateChecker updateChecker) {
        this.updateChecker = updateChecker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The address was fixed when AppConstants loaded, so a later change to the update server
        // setting does not move it.
        WebViewActivity.Companion.openUrl(MainActivity.contextOf(updateChecker.activity), AppConstants.updateLogUrl);
    }
}
