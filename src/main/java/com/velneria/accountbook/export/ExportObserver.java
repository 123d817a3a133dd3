/*
 * Shows the message string from an export on the main thread. The loading behaviour comes from
 * LoadingObserver through the cancelable flag and message id. The result is shown in a dialog
 * while the screen is alive, and as a toast once it is gone.
 */
package com.velneria.accountbook.export;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.velneria.accountbook.base.LoadingObserver;
import com.velneria.accountbook.util.ToastUtil;
import com.velneria.meirisheng.R;

import java.lang.ref.WeakReference;

public final class ExportObserver extends LoadingObserver<String> {
    /**
     * Its own reference is used to build the dialog; DataTransfer passes the same reference to the
     * superclass as well.
     */
    final WeakReference<Context> contextRef;


    ExportObserver(WeakReference<Context> contextRef, WeakReference<Context> reference, boolean cancelable, int messageId) {
        super(reference, cancelable, messageId);
        this.contextRef = contextRef;

    }

    @Override
    protected boolean isValid(String t) {
        // Every string is accepted, including failure text, because the mapper reports errors as
        // ordinary strings.
        return true;
    }


    @Override
    protected void onSuccess(String data) {
        Context context = contextRef.get();
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.tip);
            builder.setMessage(data);
            builder.setPositiveButton(android.R.string.ok, null);
            // Not cancelable, so the message stays until OK is tapped.
            builder.setCancelable(false);
            builder.show();
            return;
        }

        // Reached when the screen has been collected; a toast needs no activity.
        ToastUtil.showToast(data);
    }
}
