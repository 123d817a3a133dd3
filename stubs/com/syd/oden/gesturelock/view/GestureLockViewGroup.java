/*
 * Stand-in for the gesture lock library (com.syd.oden.gesturelock), written for this app from
 * SecurityLockActivity: a 3x3 grid of points to draw a pattern on. With no saved pattern a new one
 * is set by drawing it twice; with one saved each drawing is checked against it and counts a try.
 * A pattern is kept as the indices of its points, e.g. "01258".
 */
package com.syd.oden.gesturelock.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syd.oden.gesturelock.view.listener.GestureEventListener;
import com.syd.oden.gesturelock.view.listener.GesturePasswordSettingListener;
import com.syd.oden.gesturelock.view.listener.GestureSpListener;
import com.syd.oden.gesturelock.view.listener.GestureUnmatchedExceedListener;

import java.util.ArrayList;
import java.util.List;

public class GestureLockViewGroup extends View {

    private static final int STATE_DRAWING = 0;
    private static final int STATE_MATCHED = 1;
    private static final int STATE_UNMATCHED = 2;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Integer> mPattern = new ArrayList<>();
    private float mFingerX;
    private float mFingerY;
    private int mState = STATE_DRAWING;
    private String mFirstPattern;
    private int mTryTimes = 5;

    private GesturePasswordSettingListener mSettingListener;
    private GestureEventListener mEventListener;
    private GestureUnmatchedExceedListener mExceedListener;
    private GestureSpListener mSpListener;

    private final Runnable mClear = this::resetView;

    public GestureLockViewGroup(Context context) {
        super(context);
    }

    public GestureLockViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGesturePasswordSettingListener(GesturePasswordSettingListener listener) {
        mSettingListener = listener;
    }

    public void setGestureEventListener(GestureEventListener listener) {
        mEventListener = listener;
    }

    /** Allows retryTimes failed tries before the listener is told. */
    public void setGestureUnmatchedExceedListener(int retryTimes, GestureUnmatchedExceedListener listener) {
        mTryTimes = retryTimes;
        mExceedListener = listener;
    }

    public void setGestureSpListener(GestureSpListener listener) {
        mSpListener = listener;
    }

    /** The tries left. */
    public void setRetryTimes(int retryTimes) {
        mTryTimes = retryTimes;
    }

    /** Removes the saved pattern. */
    public void removePassword() {
        if (mSpListener != null) mSpListener.savePassword(null);
        mFirstPattern = null;
    }

    /** Clears the drawing. */
    public void resetView() {
        removeCallbacks(mClear);
        mPattern.clear();
        mState = STATE_DRAWING;
        invalidate();
    }

    private void onPatternComplete() {
        StringBuilder sb = new StringBuilder();
        for (int index : mPattern) sb.append(index);
        String pattern = sb.toString();
        String saved = mSpListener != null ? mSpListener.readPassword() : null;
        boolean good;
        if (TextUtils.isEmpty(saved)) {
            if (mFirstPattern == null) {
                good = mSettingListener == null || mSettingListener.onFirstInputComplete(mPattern.size());
                if (good) mFirstPattern = pattern;
            } else {
                good = pattern.equals(mFirstPattern);
                mFirstPattern = null;
                if (good) {
                    if (mSpListener != null) mSpListener.savePassword(pattern);
                    if (mSettingListener != null) mSettingListener.onSuccess();
                } else if (mSettingListener != null) {
                    mSettingListener.onFail();
                }
            }
        } else {
            if (mTryTimes <= 0 && (mExceedListener == null || mExceedListener.isLockedOut())) {
                resetView();
                return;
            }
            good = pattern.equals(saved);
            if (!good) mTryTimes--;
            if (mEventListener != null) mEventListener.onGestureEvent(good, mTryTimes);
            if (!good && mTryTimes <= 0 && mExceedListener != null) mExceedListener.onUnmatchedExceedBoundary();
        }
        if (!mPattern.isEmpty()) {
            mState = good ? STATE_MATCHED : STATE_UNMATCHED;
            invalidate();
            postDelayed(mClear, 800);
        }
    }

    // ---- geometry ----

    private float cellSize() {
        return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int index) {
        float size = cellSize();
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size * 3) / 2f;
        return left + size * (index % 3) + size / 2f;
    }

    private float centerY(int index) {
        float size = cellSize();
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size * 3) / 2f;
        return top + size * (index / 3) + size / 2f;
    }

    private float pointRadius() {
        return cellSize() / 4f;
    }

    private int pointAt(float x, float y) {
        for (int i = 0; i < 9; i++) {
            if (Math.hypot(x - centerX(i), y - centerY(i)) <= pointRadius()) return i;
        }
        return -1;
    }

    private void addPoint(int index) {
        if (index < 0 || mPattern.contains(index)) return;
        if (!mPattern.isEmpty()) {
            // a point passed over between two points is taken too
            int last = mPattern.get(mPattern.size() - 1);
            if ((last / 3 + index / 3) % 2 == 0 && (last % 3 + index % 3) % 2 == 0) {
                int middle = (last / 3 + index / 3) / 2 * 3 + (last % 3 + index % 3) / 2;
                if (!mPattern.contains(middle)) mPattern.add(middle);
            }
        }
        mPattern.add(index);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) height = width;
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                resetView();
                // fall through
            case MotionEvent.ACTION_MOVE:
                mFingerX = event.getX();
                mFingerY = event.getY();
                addPoint(pointAt(mFingerX, mFingerY));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (mPattern.isEmpty()) {
                    invalidate();
                } else {
                    onPatternComplete();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                resetView();
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int color = mState == STATE_UNMATCHED ? Color.rgb(239, 83, 80)
                : mState == STATE_MATCHED ? Color.rgb(102, 187, 106) : Color.rgb(66, 165, 245);
        float radius = pointRadius();
        mPaint.setStrokeWidth(radius / 6f);
        for (int i = 0; i < 9; i++) {
            boolean selected = mPattern.contains(i);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(selected ? color : Color.GRAY);
            canvas.drawCircle(centerX(i), centerY(i), radius, mPaint);
            if (selected) {
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(centerX(i), centerY(i), radius / 3f, mPaint);
            }
        }
        if (mPattern.isEmpty()) return;
        Path path = new Path();
        path.moveTo(centerX(mPattern.get(0)), centerY(mPattern.get(0)));
        for (int i = 1; i < mPattern.size(); i++) {
            path.lineTo(centerX(mPattern.get(i)), centerY(mPattern.get(i)));
        }
        if (mState == STATE_DRAWING) path.lineTo(mFingerX, mFingerY);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(color);
        canvas.drawPath(path, mPaint);
    }
}
