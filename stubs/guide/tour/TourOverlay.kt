/*
 * Stand-in for the tour overlay library (guide.tour), written for this app from its callers: the
 * dark layer of a tour with its hole around the target, and what a tap on it does.
 */
package guide.tour

import android.graphics.Color
import android.view.View

class TourOverlay internal constructor() {

    internal var disableClick = false
    internal var disableClickThroughHole = false
    internal var backgroundColor = Color.argb(128, 0, 0, 0)
    internal var clickListener: View.OnClickListener? = null
    internal var holePadding = 0
    internal var holeOffsetLeft = 0
    internal var holeOffsetTop = 0
    /** 0 for a rectangular hole, anything else for an oval one. */
    internal var holeShape = 0

    /** true: taps on the layer do nothing (no listener, no dismissing); anything else lets them through to the listener. */
    fun disableClick(block: () -> Any?) {
        disableClick = block() == true
    }

    /** true: taps in the hole count as taps on the layer; anything else passes them to the target. */
    fun disableClickThroughHole(block: () -> Any?) {
        disableClickThroughHole = block() == true
    }

    fun backgroundColor(block: () -> Int) {
        backgroundColor = block()
    }

    fun onClickListener(block: () -> View.OnClickListener) {
        clickListener = block()
    }

    /** Space between the target and the edge of the hole, in px. */
    fun holePadding(padding: Int) {
        holePadding = padding
    }

    /** Moves the hole from the target by these px. */
    fun holeOffsets(left: Int, top: Int) {
        holeOffsetLeft = left
        holeOffsetTop = top
    }
}
