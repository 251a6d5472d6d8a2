/*
 * Draws a row of dots for a ViewFlow. setViewFlow supplies the item count and onSwitched sets the
 * current dot. onScrolled turns the flow's horizontal scroll into a fractional offset, so the
 * filled dot slides between positions during a swipe. The measured width depends on the count, so
 * a new flow or a switch asks for a new layout.
 */
package com.sydenix.ubreath.patient.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot per real item of a ViewFlow; the current item's dot is filled and follows the swipe.
 */
public class CircleFlowIndicator extends View implements FlowIndicator {

	private final Paint mInactive = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mActive = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;
	private ViewFlow mViewFlow;
	private int mCurrent;
	private float mOffset;

	public CircleFlowIndicator(Context context) {
		this(context, null);
	}

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A radius of 3.5 dp, from which all spacing is derived.
		mRadius = 3.5f * getResources().getDisplayMetrics().density;
		mInactive.setColor(0x88FFFFFF);
		mActive.setColor(0xFFFFFFFF);
	}

	@Override
	public void setViewFlow(ViewFlow view) {
		mViewFlow = view;
		requestLayout();
		invalidate();
	}

	@Override
	public void onSwitched(View view, int position) {
		mCurrent = position;
		mOffset = 0;
		requestLayout();
		invalidate();
	}

	@Override
	public void onScrolled(int h, int v, int oldh, int oldv) {
		int width = mViewFlow == null ? 0 : mViewFlow.getWidth();
		// The offset is 0 when the scroll equals one view width, and ±1 one width to either side.
		// For example, width 1080 and h 1350 give 0.25.
		mOffset = width > 0 ? (float) (h - width) / width : 0;
		invalidate();
	}

	private int count() {
		return mViewFlow == null ? 0 : mViewFlow.getRealCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each dot gets four radii of width: its own diameter plus an equal gap.
		int w = (int) (count() * mRadius * 4) + getPaddingLeft() + getPaddingRight();
		int h = (int) (mRadius * 2 + 1) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int n = count();
		// With a single item, or none, no dots are drawn.
		if (n <= 1) {
			return;
		}
		float step = mRadius * 4;
		// Centres the row. Example: radius 7 px, step 28, 3 dots and width 100 put the first
		// centre at 22, then 50 and 78.
		float left = (getWidth() - n * step) / 2 + step / 2;
		float cy = getHeight() / 2f;
		for (int i = 0; i < n; i++) {
			canvas.drawCircle(left + i * step, cy, mRadius, mInactive);
		}
		// Wraps the position into the range 0 to n. With 3 dots, current 0 and offset −0.25, pos
		// is 2.75.
		float pos = ((mCurrent % n + mOffset) % n + n) % n;
		canvas.drawCircle(left + pos * step, cy, mRadius, mActive);
	}
}
