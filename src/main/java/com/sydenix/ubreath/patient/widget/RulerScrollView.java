/*
 * Forwards each scroll change of this vertical scroller to one optional listener, as the new x and
 * y only; old positions are dropped. Setting a listener replaces any earlier one.
 */
package com.sydenix.ubreath.patient.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Vertical scroller around a RulerView; reports every scroll position (x, y) to its listener.
 */
public class RulerScrollView extends ScrollView {

    public interface OnMyScrollChangedListener {
        void onScrollChanged(int x, int y);
    }

    private OnMyScrollChangedListener mListener;

    public RulerScrollView(Context context) {
        super(context);
    }

    public RulerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMyScrollChangeListener(OnMyScrollChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Called first, so the scroll state is current when the listener runs.
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener != null) {
            mListener.onScrollChanged(l, t);
        }
    }
}
