/*
 * Adapts an ImportAction to an RxJava map step, running it on a background thread for one source
 * Uri. Any Exception from the action is turned into a message built from the import-failure
 * string, so the observer normally receives text rather than an error.
 */
package com.velneria.accountbook.export;

import android.content.Context;
import android.net.Uri;

import com.velneria.accountbook.App;

import io.reactivex.functions.Function;

import java.lang.ref.WeakReference;

final class ImportMapper implements Function<Uri, String> {
    final WeakReference<Context> contextRef;
    final ImportAction action;

    ImportMapper(WeakReference<Context> contextRef, ImportAction action) {
        this.contextRef = contextRef;
        this.action = action;
    }

    @Override
    public final String apply(Uri data) {
        final Context screen = contextRef.get();
        final Context context = screen != null ? screen : App.getInstance();

        // This stays null only when neither the screen nor the application context exists.
        String result = null;
        // If the screen is gone the action runs with the application context, and the observer
        // shows the result as a toast.
        if (context != null) {
            try {
                result = this.action.importFile(context, data);
            } catch (Exception e) {
                e.printStackTrace();
                // The prefix comes from the context in use, followed by the exception's simple
                // class name, a colon and its message.
                result = context.getString(com.velneria.meirisheng.R.string.import_fail) + e.getClass().getSimpleName() + ":" + e.getMessage();
            }
        }
        return result;
    }

}
