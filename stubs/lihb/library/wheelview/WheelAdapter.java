/*
 * Stand-in for the app author's wheel picker library (lihb.library.wheelview), written for this
 * app from its callers: the rows of a WheelView, built from one row layout, and the index of the
 * picked row.
 */
package lihb.library.wheelview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public abstract class WheelAdapter<T> {

    private final int mItemLayout;
    private List<T> mData = new ArrayList<>();
    private int mCurrentIndex;
    private WheelView mWheelView;
    private OnWheelItemListener mItemListener;
    private Function3<? super WheelView, ? super WheelView.CellItem, ? super Integer, Unit> mOnValueChanged;

    public WheelAdapter(@LayoutRes int itemLayout) {
        mItemLayout = itemLayout;
    }

    /** Shows one value in its row view. */
    protected abstract void bindView(int position, T bean, View convertView);

    /** Sets the values; the wheel shows them after notifyDataSetChanged(). */
    public void setData(List<T> data) {
        mData = data == null ? new ArrayList<T>() : data;
    }

    public void setOnWheelItemListener(OnWheelItemListener listener) {
        mItemListener = listener;
    }

    /** Called with the wheel, the picked row and its index whenever the picked row changes. */
    public void setOnValueChangedListener(Function3<? super WheelView, ? super WheelView.CellItem, ? super Integer, Unit> listener) {
        mOnValueChanged = listener;
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    /** Picks a row (kept within the data) and turns the wheel to it. */
    public void setCurrentIndex(int index) {
        select(index);
        if (mWheelView != null) mWheelView.scrollToIndex(mCurrentIndex);
    }

    /** Rebuilds the rows from the data; the picked index is kept within the new data. */
    public void notifyDataSetChanged() {
        if (mWheelView != null) mWheelView.rebuild();
        select(mCurrentIndex);
        if (mWheelView != null) mWheelView.scrollToIndex(mCurrentIndex);
    }

    int getCount() {
        return mData.size();
    }

    void attach(WheelView wheelView) {
        mWheelView = wheelView;
    }

    View createView(ViewGroup parent, int position) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mItemLayout, parent, false);
        bindView(position, mData.get(position), view);
        if (mItemListener != null) mItemListener.onItemStateChanged(view, position, position == mCurrentIndex);
        return view;
    }

    /** Makes the row at index the picked one, telling the listeners when it changes. */
    void select(int index) {
        int clamped = Math.max(0, Math.min(index, mData.size() - 1));
        if (clamped == mCurrentIndex) return;
        int old = mCurrentIndex;
        mCurrentIndex = clamped;
        View oldView = mWheelView != null ? mWheelView.getItemView(old) : null;
        View newView = mWheelView != null ? mWheelView.getItemView(clamped) : null;
        if (mItemListener != null) {
            if (oldView != null) mItemListener.onItemStateChanged(oldView, old, false);
            if (newView != null) mItemListener.onItemStateChanged(newView, clamped, true);
        }
        if (mOnValueChanged != null) {
            mOnValueChanged.invoke(mWheelView, new WheelView.CellItem(newView, clamped), clamped);
        }
    }
}
