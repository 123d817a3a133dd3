/*
 * Shows the outcome of an import on the main thread through a dialog, or through a toast once the
 * screen is gone. Successful and failed imports both arrive from ImportMapper as strings and go
 * through onSuccess. onError handles anything that escapes the mapper and shows it under the
 * import-failure title, after the LoadingObserver base handling has run.
 */
package com.velneria.accountbook.export;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.velneria.accountbook.base.LoadingObserver;
import com.velneria.accountbook.util.ToastUtil;
import com.velneria.meirisheng.R;

import java.lang.ref.WeakReference;

public final class ImportObserver extends LoadingObserver<String> {
    /**
     * The dialog is built from this reference, and DataTransfer also passes the same reference to
     * the superclass.
     */
    final WeakReference<Context> contextRef;


    ImportObserver(WeakReference<Context> contextRef, WeakReference<Context> reference, boolean cancelable, int messageId) {
        super(reference, cancelable, messageId);
        this.contextRef = contextRef;

    }

    @Override
    protected boolean isValid(String t) {
        // Every string counts as valid, because failures already arrive as message text.
        return true;
    }

    @Override
    public void onError(Throwable e) {
        // The base class handles the error first; only after that is the message shown.
        super.onError(e);
        // Formatted like the mapper's failure text without its prefix, for example
        // "NullPointerException:" followed by the detail.
        String msg = e.getClass().getSimpleName() + ":" + e.getMessage();

        Context context = contextRef.get();
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.import_fail);
            builder.setMessage(msg);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setCancelable(false);
            builder.show();
        } else {
            // Falls back to a toast when the screen that started the import has been collected.
            ToastUtil.showToast(msg);
        }

    }

    @Override
    protected void onSuccess(String data) {
        // Same display path as the export observer: a dialog that cannot be cancelled, or a toast
        // when there is no screen.
        Context context = contextRef.get();
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.tip);
            builder.setMessage(data);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setCancelable(false);
            builder.show();
            return;
        }

        ToastUtil.showToast(data);
    }
}
