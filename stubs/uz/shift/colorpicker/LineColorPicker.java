/*
 * Stand-in for the LineColorPicker library (uz.shift.colorpicker), written for this app from its
 * callers: a strip of colours side by side; touching one picks it.
 */
package uz.shift.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class LineColorPicker extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] mColors = new int[0];
    private int mSelected = 0;
    private OnColorChangedListener mListener;

    public LineColorPicker(Context context) {
        super(context);
    }

    public LineColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The colours to pick from; the picked position is kept within them. */
    public void setColors(int[] colors) {
        mColors = colors == null ? new int[0] : colors;
        mSelected = Math.max(0, Math.min(mSelected, mColors.length - 1));
        invalidate();
    }

    /** The picked colour (0 when there are no colours). */
    public int getColor() {
        return mColors.length == 0 ? 0 : mColors[mSelected];
    }

    /** Picks the colour if it is one of the colours. */
    public void setSelectedColor(int color) {
        for (int i = 0; i < mColors.length; i++) {
            if (mColors[i] == color) {
                setSelectedColorPosition(i);
                return;
            }
        }
    }

    public void setSelectedColorPosition(int position) {
        if (position < 0 || position >= mColors.length) return;
        mSelected = position;
        invalidate();
        if (mListener != null) mListener.onColorChanged(getColor());
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mColors.length == 0 || getWidth() == 0) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            int position = (int) (event.getX() / getWidth() * mColors.length);
            position = Math.max(0, Math.min(position, mColors.length - 1));
            if (position != mSelected) setSelectedColorPosition(position);
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mColors.length == 0) return;
        float cell = getWidth() / (float) mColors.length;
        float inset = getHeight() / 5f;
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < mColors.length; i++) {
            mPaint.setColor(mColors[i]);
            float top = i == mSelected ? 0 : inset;
            float bottom = i == mSelected ? getHeight() : getHeight() - inset;
            canvas.drawRect(i * cell, top, (i + 1) * cell, bottom, mPaint);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
        mPaint.setColor(Color.WHITE);
        canvas.drawRect(mSelected * cell, 0, (mSelected + 1) * cell, getHeight(), mPaint);
    }
}
