package com.velneria.accountbook;

import android.content.DialogInterface;

import com.velneria.accountbook.util.ExitHelper;

/**
 * The forced update's "exit" button: without the update the app does not go on.
 */
final class ExitListener implements DialogInterface.OnClickListener {
    /**
     * Holds no state, so one shared instance serves every forced-update dialog.
     */
    static final ExitListener INSTANCE = new ExitListener();

    private ExitListener() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ExitHelper.exit();
    }
}
