/*
 * Shared RxJava error callback for the reload after a category change: it prints the stack trace
 * and shows the generic error toast.
 */
package com.velneria.accountbook.ui.activity.detail;

import com.velneria.accountbook.util.ToastUtil;
import com.velneria.meirisheng.R;

import io.reactivex.functions.Consumer;

final class RefreshErrorHandler implements Consumer<Throwable> {
    public static final RefreshErrorHandler INSTANCE = new RefreshErrorHandler();

    @Override
    public final void accept(Throwable throwable) {
        throwable.printStackTrace();
        ToastUtil.showToastRes(R.string.error);
    }
}
