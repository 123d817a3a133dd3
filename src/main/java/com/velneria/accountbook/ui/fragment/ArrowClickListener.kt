/*
 * Click handler that moves a ViewPager one page left or right, chosen by the clicked view's id,
 * and wraps past either end of the page list.
 */
package com.velneria.accountbook.ui.fragment

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.velneria.meirisheng.R

internal class ArrowClickListener(
    private val viewPager: ViewPager,
    private val pages: ArrayList<*>
) : Function1<View, Unit> {
    override fun invoke(view: View) {
        var index = viewPager.currentItem
        when (view.id) {
            R.id.iv_left -> index--
            R.id.iv_right -> index++
        }
        // Going left from page 0 gives -1, which wraps to the last page.
        if (index < 0) {
            index = pages.size - 1
        }
        index = if (index >= pages.size) {
            0
        } else {
            index
        }
        viewPager.setCurrentItem(index, true)
    }
}
