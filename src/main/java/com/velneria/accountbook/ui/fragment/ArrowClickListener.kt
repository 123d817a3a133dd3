package com.velneria.accountbook.ui.fragment

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.velneria.meirisheng.R

internal class ArrowClickListener(
    private val vp: ViewPager,
    private val list: ArrayList<*>
) : Function1<View, Unit> {
    override fun invoke(view: View) {
        // Moving past either end wraps around, so left on page 0 goes to the last page and right
        // on the last page goes to 0.
        var index = vp.currentItem
        when (view.id) {
            R.id.iv_left -> index--
            R.id.iv_right -> index++
        }
        if (index < 0) {
            index = list.size - 1
        }
        index = if (index >= list.size) {
            0
        } else {
            index
        }
        vp.setCurrentItem(index, true)
    }
}
