package com.velneria.accountbook.export;

import android.content.Context;
import android.net.Uri;

import io.reactivex.functions.Function;

import java.lang.ref.WeakReference;

/**
 * Runs one ImportAction on the background thread and turns its outcome into the text shown to the
 * user.
 */
final class ImportMapper<T, R> implements Function<Uri, String> {
    final WeakReference<Context> contextRef;
    final ImportAction action;

    ImportMapper(WeakReference<Context> contextRef, ImportAction action) {
        this.contextRef = contextRef;
        this.action = action;
    }

    @Override
    public final String apply(Uri data) {
        final Context context = contextRef.get();

        String result = null;
        // If the screen is gone the action never runs and null is returned.
        if (context != null) {
            try {
                result = this.action.importFile(context, data);
            } catch (Exception e) {
                e.printStackTrace();
                // Exceptions are caught and turned into a message, so onError only sees failures
                // outside the action itself.
                result = context.getString(com.velneria.meirisheng.R.string.import_fail) + e.getClass().getSimpleName() + ":" + e.getMessage();
            }
        }
        return result;
    }

}
