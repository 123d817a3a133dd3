package com.velneria.accountbook.ui.fragment.history

import com.velneria.accountbook.util.ToastUtil
import com.velneria.meirisheng.R

import io.reactivex.functions.Consumer

/**
 * Shared error handler for the chart load: logs the error and shows the load-failure toast.
 */
internal object ErrorReporter : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
        ToastUtil.showToastRes(R.string.error_on_load_more)
    }
}
