package com.velneria.accountbook.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;

/**
 * The one loading dialog of the app: showing a new one closes the previous one.
 */
public final class LoadingDialogHelper {
    /**
     * Weak, so a dialog left open does not keep its activity in memory once the activity is gone.
     */
    private static WeakReference<Dialog> current;

    private LoadingDialogHelper() {
    }

    /**
     * Shows a progress bar, with the message when messageId is not 0. Only an activity that is
     * still running can show it. A cancelable dialog calls onCancel when the user cancels it.
     */
    public static void show(Context context, boolean cancelable, int messageId, DialogInterface.OnCancelListener onCancel) {
        // The old dialog is closed first, even when no new one can be shown.
        dismiss();
        // A dialog needs a live activity window; showing one on a finishing activity throws
        // BadTokenException.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        int padding = DensityUtil.dp2px(context, 24f);
        LinearLayout content = new LinearLayout(context);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        content.addView(new ProgressBar(context));
        if (messageId != 0) {
            TextView message = new TextView(context);
            message.setPadding(padding, 0, 0, 0);
            message.setText(messageId);
            content.addView(message);
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(content)
                .setCancelable(cancelable)
                .setOnCancelListener(onCancel)
                .create();
        // Even a cancelable dialog ignores taps outside it; only Back cancels it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        current = new WeakReference<>(dialog);
    }

    /**
     * Closes the loading dialog if one is showing.
     */
    public static void dismiss() {
        Dialog dialog = current != null ? current.get() : null;
        // Cleared first, so a dialog that cannot be dismissed is not tried again.
        current = null;
        // Dismissing a dialog whose window has left the screen throws, so such a dialog is only
        // forgotten.
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null
                && dialog.getWindow().getDecorView().isAttachedToWindow()) {
            dialog.dismiss();
        }
    }
}
