package com.velneria.accountbook.util;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ObservableSubscribeProxy;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The two steps every network request takes: run on the IO scheduler with results on the main
 * thread, and end with the screen that asked for it.
 */
public final class RequestHelper {
    private RequestHelper() {
    }

    public static <T> Observable<T> applySchedulers(Observable<T> observable) {
        // observeOn affects only the operators after it, so operators added to the result run on
        // the main thread.
        return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The subscription is disposed when the owner is destroyed.
     */
    public static <T> ObservableSubscribeProxy<T> bindLifecycle(Observable<T> observable, LifecycleOwner owner) {
        // Disposed at ON_DESTROY whatever event the subscription started in; results after that
        // are dropped.
        return observable.as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(owner, Lifecycle.Event.ON_DESTROY)));
    }
}
