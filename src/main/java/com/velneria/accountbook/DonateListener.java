/*
 * Opens the donate dialog when the release note's donate button is pressed, using the context
 * MainActivity.contextOf gives for the update checker's activity.
 */
package com.velneria.accountbook;

import android.content.DialogInterface;

import com.velneria.accountbook.ui.dialog.DonateDialog;

/**
 * The release note's "donate" button.
 */
final class DonateListener implements DialogInterface.OnClickListener {
    private final UpdateChecker updateChecker;

    DonateListener(UpdateChecker updateChecker) {
        this.updateChecker = updateChecker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DonateDialog.show(MainActivity.contextOf(updateChecker.activity));
    }
}
