/*
 * Builds its two labelled TextViews in code, each taking half the width. A click restyles both
 * segments through select and then notifies the listener, so the listener sees the new state.
 * Clicking the segment that is already selected still notifies. The first select(0), in the
 * constructor, does not notify.
 */
package com.sydenix.ubreath.patient.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Two-segment switch (问诊 | 群组). A click selects the segment and tells the listener its
 * position (0 or 1). Segment 0 starts selected.
 */
public class SegmentView extends LinearLayout {

    public interface onSegmentViewClickListener {
        void onSegmentViewClick(View v, int position);
    }

    private static final String[] LABELS = {"问诊", "群组"};
    private static final int COLOR = 0xFF2A9BEF;

    private final TextView[] mSegments = new TextView[LABELS.length];
    private onSegmentViewClickListener mListener;

    public SegmentView(Context context) {
        this(context, null);
    }

    public SegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < LABELS.length; i++) {
            // Copied into a final local so each click listener keeps its own position.
            final int position = i;
            TextView tv = new TextView(context);
            tv.setText(LABELS[i]);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tv.setPadding((int) (16 * density), (int) (4 * density), (int) (16 * density), (int) (4 * density));
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(position);
                    if (mListener != null) {
                        mListener.onSegmentViewClick(v, position);
                    }
                }
            });
            addView(tv, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            mSegments[i] = tv;
        }
        select(0);
    }

    public void setOnSegmentViewClickListener(onSegmentViewClickListener listener) {
        mListener = listener;
    }

    private void select(int position) {
        // The corner radius is 4 dp. The stroke is a quarter of it, 1 dp, and at least 1 px.
        float r = 4 * getResources().getDisplayMetrics().density;
        for (int i = 0; i < mSegments.length; i++) {
            boolean on = i == position;
            // Each call creates new drawables, because each segment's fill and corners differ.
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(on ? COLOR : 0xFFFFFFFF);
            bg.setStroke(Math.max(1, (int) (r / 4)), COLOR);
            // The pairs are x/y radii for top-left, top-right, bottom-right and bottom-left.
            // Segment 0 rounds its left corners, and every other segment rounds its right ones.
            bg.setCornerRadii(i == 0 ? new float[]{r, r, 0, 0, 0, 0, r, r} : new float[]{0, 0, r, r, r, r, 0, 0});
            mSegments[i].setBackground(bg);
            mSegments[i].setTextColor(on ? 0xFFFFFFFF : COLOR);
        }
    }
}
