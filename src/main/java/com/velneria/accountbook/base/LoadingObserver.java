package com.velneria.accountbook.base;

import android.content.Context;

import com.velneria.accountbook.util.LoadingDialogHelper;
import com.velneria.accountbook.util.Logger;

import java.lang.ref.WeakReference;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Shows a loading dialog while the observed work runs and hands each result that isValid accepts
 * to onSuccess. A cancelable dialog, when cancelled, disposes the work.
 */
public abstract class LoadingObserver<T> implements Observer<T> {
    private final WeakReference<Context> contextRef;
    private final boolean cancelable;
    /**
     * String resource shown under the progress bar; 0 shows none.
     */
    private final int messageId;

    public LoadingObserver(WeakReference<Context> contextRef, boolean cancelable, int messageId) {
        this.contextRef = contextRef;
        this.cancelable = cancelable;
        this.messageId = messageId;
    }

    public LoadingObserver(Context context, boolean cancelable) {
        this(new WeakReference<>(context), cancelable, 0);
    }

    /**
     * Kotlin's default-argument form: bit 4 of the mask means messageId was left out.
     */
    public LoadingObserver(Context context, boolean cancelable, int messageId, int mask, DefaultConstructorMarker marker) {
        // Worked example: with mask 4 the messageId argument is ignored and 0 is used, so no
        // message is shown; with mask 0 it is used as given.
        this(new WeakReference<>(context), cancelable, (mask & 4) != 0 ? 0 : messageId);
    }

    protected abstract boolean isValid(T t);

    protected abstract void onSuccess(T t);

    @Override
    public void onSubscribe(Disposable d) {
        Context context = contextRef.get();
        // If the context is already gone, the work still runs, just without a dialog.
        if (context != null) {
            // Cancelling disposes the work. After that neither onError nor onComplete arrives to
            // dismiss the dialog.
            LoadingDialogHelper.show(context, cancelable, messageId, dialog -> d.dispose());
        }
    }

    @Override
    public void onNext(T t) {
        // Results that isValid rejects are dropped silently, and the dialog stays until completion
        // or error.
        if (isValid(t)) {
            onSuccess(t);
        }
    }

    @Override
    public void onError(Throwable e) {
        // The failure is only logged; the user sees nothing, and subclasses get no failure hook
        // unless they override this.
        LoadingDialogHelper.dismiss();
        Logger.error("LoadingObserver: the observed work failed", e);
    }

    @Override
    public void onComplete() {
        LoadingDialogHelper.dismiss();
    }
}
