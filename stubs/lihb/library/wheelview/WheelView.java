/*
 * Stand-in for the app author's wheel picker library (lihb.library.wheelview), written for this
 * app from its callers: a vertical wheel of rows from a WheelAdapter; the row in the middle is the
 * picked one. Scrolling picks a row and the wheel settles on it when the scroll stops.
 */
package lihb.library.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class WheelView extends ScrollView {

    /** The picked row and its view (null when the row is not built). */
    public static final class CellItem {
        public final View itemView;
        public final int position;

        CellItem(View itemView, int position) {
            this.itemView = itemView;
            this.position = position;
        }
    }

    private static final int VISIBLE_ROWS = 5;
    private static final int SPACERS = VISIBLE_ROWS / 2;

    private final LinearLayout mRows;
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private WheelAdapter<?> mAdapter;
    private boolean mUserScrolling;
    private int mLastScrollY = -1;

    private final Runnable mSettleCheck = new Runnable() {
        @Override
        public void run() {
            if (getScrollY() != mLastScrollY) {
                mLastScrollY = getScrollY();
                postDelayed(this, 50);
            } else {
                stopScroll();
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        mRows = new LinearLayout(context);
        mRows.setOrientation(LinearLayout.VERTICAL);
        addView(mRows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mLinePaint.setColor(Color.LTGRAY);
        mLinePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void setAdapter(WheelAdapter<?> adapter) {
        mAdapter = adapter;
        adapter.attach(this);
        rebuild();
        scrollToIndex(adapter.getCurrentIndex());
    }

    /** Stops a running scroll and settles the wheel on the picked row, so it can be read. */
    public void stopScroll() {
        removeCallbacks(mSettleCheck);
        if (mUserScrolling) {
            smoothScrollBy(0, 0);
            int height = getItemHeight();
            if (mAdapter != null && height > 0) {
                mAdapter.select(Math.round(getScrollY() / (float) height));
            }
            mUserScrolling = false;
        }
        if (mAdapter != null) scrollToIndex(mAdapter.getCurrentIndex());
    }

    void rebuild() {
        mRows.removeAllViews();
        if (mAdapter == null) return;
        for (int i = 0; i < SPACERS; i++) mRows.addView(new View(getContext()));
        for (int i = 0; i < mAdapter.getCount(); i++) mRows.addView(mAdapter.createView(mRows, i));
        for (int i = 0; i < SPACERS; i++) mRows.addView(new View(getContext()));
        requestLayout();
    }

    View getItemView(int position) {
        int index = position + SPACERS;
        return mAdapter != null && position >= 0 && position < mAdapter.getCount() && index < mRows.getChildCount()
                ? mRows.getChildAt(index) : null;
    }

    void scrollToIndex(int index) {
        if (!mUserScrolling) scrollTo(0, index * getItemHeight());
    }

    private int getItemHeight() {
        View first = getItemView(0);
        if (first == null) return 0;
        if (first.getMeasuredHeight() == 0) {
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            first.measure(unspecified, unspecified);
        }
        return first.getMeasuredHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int itemHeight = getItemHeight();
        for (int i = 0; i < mRows.getChildCount(); i++) {
            if (i < SPACERS || i >= mRows.getChildCount() - SPACERS) {
                mRows.getChildAt(i).getLayoutParams().height = itemHeight;
            }
        }
        if (itemHeight > 0 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(itemHeight * VISIBLE_ROWS, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mAdapter != null) scrollToIndex(mAdapter.getCurrentIndex());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                removeCallbacks(mSettleCheck);
                mUserScrolling = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastScrollY = -1;
                postDelayed(mSettleCheck, 50);
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int height = getItemHeight();
        if (mUserScrolling && mAdapter != null && height > 0) {
            mAdapter.select(Math.round(t / (float) height));
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int height = getItemHeight();
        if (height > 0) {
            float top = getScrollY() + SPACERS * height;
            canvas.drawLine(0, top, getWidth(), top, mLinePaint);
            canvas.drawLine(0, top + height, getWidth(), top + height, mLinePaint);
        }
    }
}
