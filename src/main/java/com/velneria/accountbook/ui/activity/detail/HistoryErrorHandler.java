/*
 * Shared RxJava error callback for the paged record load in StatementDetailActivity: it prints the
 * stack trace and shows the generic error toast.
 */
package com.velneria.accountbook.ui.activity.detail;

import com.velneria.accountbook.util.ToastUtil;
import com.velneria.meirisheng.R;

import io.reactivex.functions.Consumer;

final class HistoryErrorHandler implements Consumer<Throwable> {
    public static final HistoryErrorHandler INSTANCE = new HistoryErrorHandler();

    @Override
    public final void accept(Throwable throwable) {
        throwable.printStackTrace();
        ToastUtil.showToastRes(R.string.error);
    }
}
