/*
 * Stand-in for the tour overlay library (guide.tour), written for this app from its callers: a
 * tour darkens the screen except for a hole around its target view and shows a tip next to it; a
 * tap on the dark part runs the overlay's click listener (or dismisses the tour when there is
 * none). Written in Kotlin: the callers configure it with Kotlin lambdas with receivers.
 */
package guide.tour

import android.app.Activity
import android.view.View
import android.view.ViewGroup

class Tour private constructor(private val activity: Activity) {

    private val tip = TourTip()
    private val overlay = TourOverlay()
    private var layer: TourLayer? = null

    fun tip(block: TourTip.() -> Unit) {
        tip.block()
    }

    fun overlay(block: TourOverlay.() -> Unit) {
        overlay.block()
    }

    /** Shows the tour around the target, replacing the tour's earlier showing. */
    fun showOn(target: View) {
        dismiss()
        val root = activity.window.decorView as ViewGroup
        val newLayer = TourLayer(activity, target, tip, overlay) { dismiss() }
        root.addView(newLayer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        layer = newLayer
    }

    /** Removes the tour from the screen; nothing happens when it is not shown. */
    fun dismiss() {
        layer?.let { (it.parent as? ViewGroup)?.removeView(it) }
        layer = null
    }

    companion object {
        fun create(activity: Activity, block: Tour.() -> Unit): Tour = Tour(activity).apply(block)
    }
}
