/*
 * Stand-in for the tour overlay library (guide.tour), written for this app from its callers: the
 * tip of a tour, its text, colours, place, shadow and entry animation.
 */
package guide.tour

import android.graphics.Color
import android.view.Gravity
import android.view.animation.Animation

class TourTip internal constructor() {

    internal var text: CharSequence? = null
    internal var textColor = Color.WHITE
    internal var backgroundColor = Color.DKGRAY
    internal var gravity = Gravity.BOTTOM
    internal var shadowDp = 0f
    internal var animation: Animation? = null
    /** Extra space between the tip and the target, in px. */
    internal var offset = 0

    fun text(block: () -> CharSequence?) {
        text = block()
    }

    fun textColor(block: () -> Int) {
        textColor = block()
    }

    fun backgroundColor(block: () -> Int) {
        backgroundColor = block()
    }

    /** A Gravity value places the tip against the target (below it by default); other values keep the default. */
    fun gravity(block: () -> Any?) {
        (block() as? Int)?.let { gravity = it }
    }

    /** true gives the tip a shadow, a number a shadow of that many dp; anything else none. */
    fun shadow(block: () -> Any?) {
        shadowDp = when (val value = block()) {
            true -> 4f
            is Number -> value.toFloat()
            else -> 0f
        }
    }

    fun enterAnimation(block: () -> Animation) {
        animation = block()
    }
}
