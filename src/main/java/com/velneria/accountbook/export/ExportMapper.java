/*
 * Adapts an ExportAction to an RxJava map step, running it on a background thread for one
 * ExportInfo. Any Exception from the action becomes a failure message string, so the observer
 * receives text rather than an error, and the observer displays whatever string comes back.
 */
package com.velneria.accountbook.export;

import android.content.Context;

import com.velneria.accountbook.App;
import com.velneria.accountbook.model.ExportInfo;

import io.reactivex.functions.Function;

import java.lang.ref.WeakReference;

final class ExportMapper implements Function<ExportInfo, String> {
    final WeakReference<Context> contextRef;
    final ExportAction action;

    ExportMapper(WeakReference<Context> contextRef, ExportAction action) {
        this.contextRef = contextRef;
        this.action = action;
    }

    @Override
    public final String apply(ExportInfo info) {
        final Context screen = contextRef.get();
        final Context context = screen != null ? screen : App.getInstance();
        // The result stays null only when both the screen and the application instance are
        // unavailable.
        String result = null;
        // If the screen is gone the action runs with the application context, and the observer
        // shows the result as a toast.
        if (context != null) {
            try {
                result = this.action.export(context, info);
            } catch (Exception e) {
                e.printStackTrace();
                // The message is the fail string, then the exception's simple class name, a colon
                // and its message, for example fail text + "IOException:" + the detail.
                result = App.getInstance().getString(com.velneria.meirisheng.R.string.fail) + e.getClass().getSimpleName() + ":" + e.getMessage();
            }
        }
        return result;
    }

}
