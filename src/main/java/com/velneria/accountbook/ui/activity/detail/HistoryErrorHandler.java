package com.velneria.accountbook.ui.activity.detail;

import com.velneria.accountbook.util.ToastUtil;
import com.velneria.meirisheng.R;

import e.a.g0.f_2;

/**
 * Error handler for page loads. It logs the error and shows a generic error toast.
 */
final class HistoryErrorHandler<T> implements f_2<Throwable> {
    public static final HistoryErrorHandler INSTANCE = new HistoryErrorHandler<>();

    @Override
    public final void a(Throwable th) {
        th.printStackTrace();
        ToastUtil.showToastRes(R.string.error);
    }
}
