/*
 * Logs a chart or list load error and shows the same load-failure toast message.
 */
package com.velneria.accountbook.ui.fragment.history

import com.velneria.accountbook.util.ToastUtil
import com.velneria.meirisheng.R

import io.reactivex.functions.Consumer

internal object LoadErrorHandler : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
        ToastUtil.showToastRes(R.string.error_on_load_more)
    }

}
