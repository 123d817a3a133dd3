/*
 * Stand-in for the highlight library (guide.highlight), written for this app from its callers: a
 * one-step tour (see guide.tour.Tour) configured as a tip and a target. Written in Kotlin: the
 * callers configure it with Kotlin lambdas with receivers.
 */
package guide.highlight

import android.app.Activity
import android.view.View
import android.view.animation.Animation
import guide.tour.Tour
import guide.tour.TourOverlay
import guide.tour.TourTip

class Highlighter private constructor(activity: Activity) {

    private val tour = Tour.create(activity) {}

    /** The tip shown next to the target. */
    fun tip(block: Tip.() -> Unit) {
        tour.tip { Tip(this).block() }
    }

    /** The hole around the target and the layer around it. */
    fun target(block: Target.() -> Unit) {
        tour.overlay { Target(this).block() }
    }

    fun show(view: View) {
        tour.showOn(view)
    }

    fun dismiss() {
        tour.dismiss()
    }

    class Tip internal constructor(private val tip: TourTip) {
        fun text(block: () -> CharSequence?) = tip.text(block)

        fun textColor(block: () -> Int) = tip.textColor(block)

        fun backgroundColor(block: () -> Int) = tip.backgroundColor(block)

        /** Space between the tip and the target, in px. */
        fun offset(block: () -> Int) {
            tip.offset = block()
        }

        fun gravity(block: () -> Int) = tip.gravity(block)

        fun animation(block: () -> Animation) = tip.enterAnimation(block)
    }

    class Target internal constructor(private val overlay: TourOverlay) {
        /** 0 for a rectangular hole, anything else for an oval one. */
        fun shape(block: () -> Int) {
            overlay.holeShape = block()
        }

        /** Space between the target and the edge of the hole, in px. */
        fun padding(block: () -> Int) = overlay.holePadding(block())

        /** The colour of the layer around the hole. */
        fun shapeColor(block: () -> Int) = overlay.backgroundColor(block)

        fun clickListener(block: () -> View.OnClickListener) = overlay.onClickListener(block)
    }

    companion object {
        fun create(activity: Activity, block: Highlighter.() -> Unit): Highlighter = Highlighter(activity).apply(block)
    }
}
