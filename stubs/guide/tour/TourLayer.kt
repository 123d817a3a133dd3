/*
 * Stand-in for the tour overlay library (guide.tour), written for this app from its callers: the
 * view a shown tour puts over the activity: the dark layer with its hole and the tip.
 */
package guide.tour

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

@SuppressLint("ViewConstructor")
internal class TourLayer(
    context: Context,
    private val target: View,
    private val tip: TourTip,
    private val overlay: TourOverlay,
    private val dismiss: () -> Unit
) : FrameLayout(context) {

    private val hole = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tipView = TextView(context)

    init {
        setWillNotDraw(false)
        val density = resources.displayMetrics.density
        tipView.text = tip.text
        tipView.setTextColor(tip.textColor)
        tipView.background = GradientDrawable().apply {
            setColor(tip.backgroundColor)
            cornerRadius = 4 * density
        }
        val padding = (12 * density).toInt()
        tipView.setPadding(padding, padding, padding, padding)
        tipView.elevation = tip.shadowDp * density
        addView(tipView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        tip.animation?.let { tipView.startAnimation(it) }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val targetLocation = IntArray(2)
        val ownLocation = IntArray(2)
        target.getLocationInWindow(targetLocation)
        getLocationInWindow(ownLocation)
        val x = (targetLocation[0] - ownLocation[0] + overlay.holeOffsetLeft).toFloat()
        val y = (targetLocation[1] - ownLocation[1] + overlay.holeOffsetTop).toFloat()
        val pad = overlay.holePadding.toFloat()
        hole.set(x - pad, y - pad, x + target.width + pad, y + target.height + pad)
        placeTip()
    }

    private fun placeTip() {
        val tipWidth = tipView.width.toFloat()
        val tipHeight = tipView.height.toFloat()
        val tipX = when (Gravity.getAbsoluteGravity(tip.gravity, layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK) {
            Gravity.LEFT -> hole.left
            Gravity.RIGHT -> hole.right - tipWidth
            else -> hole.centerX() - tipWidth / 2
        }
        val tipY = when (tip.gravity and Gravity.VERTICAL_GRAVITY_MASK) {
            Gravity.TOP -> hole.top - tipHeight - tip.offset
            Gravity.CENTER_VERTICAL -> hole.centerY() - tipHeight / 2
            else -> hole.bottom + tip.offset
        }
        tipView.x = tipX.coerceIn(0f, (width - tipWidth).coerceAtLeast(0f))
        tipView.y = tipY.coerceIn(0f, (height - tipHeight).coerceAtLeast(0f))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val path = Path()
        path.fillType = Path.FillType.EVEN_ODD
        path.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        if (overlay.holeShape == 0) path.addRect(hole, Path.Direction.CW) else path.addOval(hole, Path.Direction.CW)
        paint.color = overlay.backgroundColor
        canvas.drawPath(path, paint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val inHole = hole.contains(event.x, event.y)
        if (inHole && !overlay.disableClickThroughHole) {
            // the tap reaches the target below
            return false
        }
        if (event.actionMasked == MotionEvent.ACTION_UP && !overlay.disableClick) {
            val listener = overlay.clickListener
            if (listener != null) listener.onClick(this) else dismiss()
        }
        return true
    }
}
