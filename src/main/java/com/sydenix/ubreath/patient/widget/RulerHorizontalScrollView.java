/*
 * Passes each horizontal scroll position to one optional listener together with this view's
 * current width. The listener then knows the visible range from l to l + width without holding the
 * view. Setting a listener replaces the previous one.
 */
package com.sydenix.ubreath.patient.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroller around a RulerView; reports every scroll position with its own width.
 */
public class RulerHorizontalScrollView extends HorizontalScrollView {

    public interface OnMyScrollChangedListener {
        void onScrollChanged(int l, int width);
    }

    private OnMyScrollChangedListener mListener;

    public RulerHorizontalScrollView(Context context) {
        super(context);
    }

    public RulerHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMyScrollChangeListener(OnMyScrollChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener != null) {
            // Vertical and old positions are dropped. The superclass has already updated its
            // scroll state.
            mListener.onScrollChanged(l, getWidth());
        }
    }
}
