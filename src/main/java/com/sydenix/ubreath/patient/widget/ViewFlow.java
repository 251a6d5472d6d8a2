/*
 * Shows one adapter view at a time from a row of three slots (previous, current, next), each one
 * view wide, and moves between them by scrolling horizontally. A drag, a fling or the auto-advance
 * timer starts a snap toward a slot through the Scroller. When the snap ends, settle shifts the
 * views one place, asks the adapter only for the newly exposed neighbour and reuses the view that
 * fell off the other end. The scroll offset is put back to one width after every settle, rebuild
 * and idle layout, so slot 1 fills the view at rest. rebuild re-fetches all three views when the
 * adapter or the selection changes, and the indicator hears of every position change and every
 * scroll.
 */
package com.sydenix.ubreath.patient.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

/**
 * A horizontal, swipeable flow of adapter views that can advance on its own.
 * <p>
 * Positions are not clamped to the adapter's count: the adapter is asked for the views at the
 * current position and its two neighbours, and is expected to fold any position into range
 * itself. Nothing is asked of an adapter whose count is 0. The side buffer is the real number
 * of items: the indicator and the item-click position use it (the click position is folded by
 * the adapter's count).
 */
public class ViewFlow extends AdapterView<Adapter> {

	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	/**
	 * Duration in milliseconds of every snap animation that snapTo starts.
	 */
	private static final int SNAP_MS = 400;

	/** The views of positions mCurrent-1, mCurrent and mCurrent+1; the middle one is shown. */
	private final View[] mViews = new View[3];
	private Adapter mAdapter;
	private int mCurrent;
	/**
	 * Real item count when positive; at 0, getRealCount falls back to the adapter's count.
	 */
	private int mSideBuffer;
	private FlowIndicator mIndicator;
	/**
	 * Auto-advance period in milliseconds; setTimeSpan keeps it at 100 or more.
	 */
	private long mTimeSpan = 3000;
	private boolean mAutoFlow;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private int mMinFling;
	/**
	 * X of the down event, measured against the touch slop to decide when a gesture becomes a
	 * drag.
	 */
	private float mDownX;
	/**
	 * X of the previous event, so each move scrolls by the finger's step since then rather than
	 * since the down.
	 */
	private float mLastX;
	private boolean mDragging;
	/**
	 * True from a down until its up or cancel; while it is set, the auto-advance step skips its
	 * move.
	 */
	private boolean mTouching;
	/**
	 * Slot that a running snap is heading for, or -1 when no snap is in flight; auto-advance,
	 * layout's scroll reset and touch interception all check it.
	 */
	private int mTargetSlot = -1;

	/**
	 * Any change or invalidation of the adapter's data rebuilds all three views at the unchanged
	 * mCurrent.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}

		@Override
		public void onInvalidated() {
			rebuild();
		}
	};

	/**
	 * Drives a snap one animation frame at a time and reposts itself until the Scroller finishes.
	 * It clears mTargetSlot before calling settle, so a finished snap settles only once and the
	 * layout that settle requests is not mistaken for a snap in flight.
	 */
	private final Runnable mScrollStep = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), 0);
			}
			if (!mScroller.isFinished()) {
				postOnAnimation(this);
			} else if (mTargetSlot >= 0) {
				int slot = mTargetSlot;
				mTargetSlot = -1;
				settle(slot);
			}
		}
	};

	/**
	 * Skips the advance while a finger is down, while a snap is running, when there is no next
	 * view or before the view has a width. It reschedules itself whenever mAutoFlow is set, even
	 * after a skipped step.
	 */
	private final Runnable mAutoStep = new Runnable() {
		@Override
		public void run() {
			if (!mTouching && mTargetSlot < 0 && mViews[2] != null && getWidth() > 0) {
				snapTo(2);
			}
			if (mAutoFlow) {
				postDelayed(this, mTimeSpan);
			}
		}
	};

	public ViewFlow(Context context) {
		this(context, (AttributeSet) null);
	}

	public ViewFlow(Context context, int sideBuffer) {
		this(context, (AttributeSet) null);
		mSideBuffer = sideBuffer;
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		ViewConfiguration conf = ViewConfiguration.get(context);
		mTouchSlop = conf.getScaledTouchSlop();
		// Slop and fling velocity come scaled to the screen density, so gestures feel the same on
		// every display.
		mMinFling = conf.getScaledMinimumFlingVelocity();
	}

	/** Sets the real number of items (the indicator shows this many). */
	public void setmSideBuffer(int sideBuffer) {
		mSideBuffer = sideBuffer;
		// The indicator is told again because the position it shows is mCurrent modulo this count;
		// for example, mCurrent 7 with 3 items shows 1.
		if (mIndicator != null) {
			mIndicator.onSwitched(mViews[1], realPosition());
		}
	}

	/** The number of items the indicator shows: the side buffer, else the adapter's count. */
	int getRealCount() {
		if (mSideBuffer > 0) {
			return mSideBuffer;
		}
		return mAdapter == null ? 0 : mAdapter.getCount();
	}

	/**
	 * settle and rebuild never let mCurrent drop below 0, because position -1 leaves slot 0 empty.
	 * The remainder is therefore never negative: with count 4, mCurrent 9 gives 1, and with no
	 * count mCurrent passes through unchanged.
	 */
	private int realPosition() {
		int n = getRealCount();
		return n > 0 ? mCurrent % n : mCurrent;
	}

	public void setFlowIndicator(FlowIndicator indicator) {
		mIndicator = indicator;
		// The indicator gets a back reference first and then the current position, so it can draw
		// at once.
		indicator.setViewFlow(this);
		indicator.onSwitched(mViews[1], realPosition());
	}

	public void setTimeSpan(long timeSpan) {
		// Shorter periods are raised to 100 ms.
		mTimeSpan = Math.max(100, timeSpan);
	}

	/** Advances to the next view every time span until the view is detached. */
	public void startAutoFlowTimer() {
		mAutoFlow = true;
		// Removing any pending step first keeps repeated starts from queuing parallel chains,
		// which would advance more than once per period.
		removeCallbacks(mAutoStep);
		postDelayed(mAutoStep, mTimeSpan);
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		setAdapter(adapter, 0);
	}

	public void setAdapter(Adapter adapter, int initialPosition) {
		// The observer moves from the old adapter to the new one, so only the current adapter can
		// trigger rebuilds.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		// Negative start positions become 0; the same rule holds in setSelection.
		mCurrent = Math.max(0, initialPosition);
		rebuild();
	}

	@Override
	public View getSelectedView() {
		return mViews[1];
	}

	@Override
	public void setSelection(int position) {
		mCurrent = Math.max(0, position);
		rebuild();
	}

	/** Re-asks the adapter for all three views, reusing the old ones as convert views. */
	private void rebuild() {
		// A snap in flight is dropped, since the slots it targets are about to be refilled.
		mScroller.forceFinished(true);
		mTargetSlot = -1;
		// With no adapter or no items every slot gets position -1, which place turns into an empty
		// slot, so getView is never called.
		boolean empty = mAdapter == null || mAdapter.getCount() == 0;
		for (int i = 0; i < 3; i++) {
			// Slot i holds position mCurrent-1+i; for example, mCurrent 0 gives -1, 0 and 1, and
			// -1 leaves slot 0 empty.
			place(i, empty ? -1 : mCurrent - 1 + i, mViews[i]);
		}
		scrollTo(getWidth(), 0);
		requestLayout();
		invalidate();
		if (mIndicator != null) {
			mIndicator.onSwitched(mViews[1], realPosition());
		}
	}

	/**
	 * Passing a negative position leaves the slot null. Otherwise the adapter builds the view,
	 * with the slot's old view offered for reuse, and a view without layout params gets
	 * MATCH_PARENT on both axes.
	 */
	private void place(int slot, int position, View convert) {
		if (convert != null) {
			// The old view is detached before getView, so a reused view that comes back can be
			// added again without already having this parent.
			removeViewInLayout(convert);
		}
		View v = null;
		if (position >= 0) {
			v = mAdapter.getView(position, convert, this);
			LayoutParams lp = v.getLayoutParams();
			// The view is appended in layout mode so no extra layout request fires; rebuild and
			// settle request one layout after all slots are placed.
			addViewInLayout(v, -1, lp != null ? lp : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), true);
		}
		mViews[slot] = v;
	}

	/** Called once a scroll has come to rest on slot 0, 1 or 2. */
	private void settle(int slot) {
		// Landing on slot 2 moves one item forward: the views shift left and the old slot-0 view
		// is reused as the new next view. For example, mCurrent 4 showing 3, 4, 5 becomes 5
		// showing 4, 5, 6, and only 6 is fetched.
		if (slot == 2 && mViews[2] != null) {
			mCurrent++;
			View recycled = mViews[0];
			mViews[0] = mViews[1];
			mViews[1] = mViews[2];
			place(2, mCurrent + 1, recycled);
		} else if (slot == 0 && mViews[0] != null) {
			mCurrent--;
			View recycled = mViews[2];
			mViews[2] = mViews[1];
			mViews[1] = mViews[0];
			place(0, mCurrent - 1, recycled);
		}
		// Scrolling back by one width right after the shift keeps the same view on screen, so the
		// jump cannot be seen.
		scrollTo(getWidth(), 0);
		requestLayout();
		// Landing back on slot 1 changes no position, so the indicator is left alone.
		if (slot != 1 && mIndicator != null) {
			mIndicator.onSwitched(mViews[1], realPosition());
		}
	}

	private void snapTo(int slot) {
		// An empty target falls back to slot 1, so a snap never rests on blank space.
		if (mViews[slot] == null) {
			slot = 1;
		}
		mTargetSlot = slot;
		// The distance is measured from the current offset; for example, width 400 at scroll 520
		// snapping to slot 2 scrolls by 280.
		int dx = slot * getWidth() - getScrollX();
		mScroller.startScroll(getScrollX(), 0, dx, 0, SNAP_MS);
		// A pending frame is removed before posting so that two chains never drive the same
		// scroller.
		removeCallbacks(mScrollStep);
		post(mScrollStep);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		// Every child is exactly as wide as this view minus its horizontal padding, which is what
		// one slot's scroll step assumes.
		int childWidth = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
		int childHeight = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), LayoutParams.MATCH_PARENT);
		int max = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidth, childHeight);
			max = Math.max(max, child.getMeasuredHeight());
		}
		// When the height is not fixed, the view is as tall as its tallest child plus vertical
		// padding, limited by the spec. With no children, the size from super stands.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && getChildCount() > 0) {
			setMeasuredDimension(width, resolveSize(max + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		for (int i = 0; i < 3; i++) {
			View v = mViews[i];
			if (v != null) {
				// Slot i starts i widths to the right, so scrolling to i*width shows slot i.
				int l = i * width + getPaddingLeft();
				v.layout(l, getPaddingTop(), l + v.getMeasuredWidth(), getPaddingTop() + v.getMeasuredHeight());
			}
		}
		// A drag or a running snap keeps its offset; any other layout re-centres on slot 1.
		if (!mDragging && mTargetSlot < 0) {
			scrollTo(width, 0);
		}
	}

	@Override
	protected void onScrollChanged(int h, int v, int oldh, int oldv) {
		super.onScrollChanged(h, v, oldh, oldv);
		if (mIndicator != null) {
			// Every scroll step, including drag and snap frames, reaches the indicator.
			mIndicator.onScrolled(h, v, oldh, oldv);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = mLastX = ev.getX();
				mTouching = true;
				// A down during a running snap stops the snap where it is and counts as a drag at
				// once, so the finger catches the moving page and the children never see the
				// touch.
				mDragging = mTargetSlot >= 0;
				if (mDragging) {
					mScroller.forceFinished(true);
					mTargetSlot = -1;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Only a horizontal move past the slop steals the gesture from the children, so
				// taps still reach them; mLastX restarts here so the first scroll step runs from
				// this point.
				if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
					mDragging = true;
					mLastX = ev.getX();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mTouching = false;
				break;
			default:
				break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no current view there is nothing to drag or click, so the touch is not consumed.
		if (mViews[1] == null) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		int width = getWidth();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = mLastX = ev.getX();
				mTouching = true;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
					mDragging = true;
				}
				if (mDragging) {
					// Scrolling is clamped to slots that hold views: with no previous view the
					// offset cannot go below one width, and with no next view it cannot go above
					// it. For example, width 400 with slot 2 empty allows 0 to 400.
					int min = mViews[0] == null ? width : 0;
					int max = mViews[2] == null ? width : 2 * width;
					// A finger moving left lowers x and raises the offset, revealing the next
					// slot.
					int x = getScrollX() + (int) (mLastX - ev.getX());
					scrollTo(Math.max(min, Math.min(max, x)), 0);
				}
				mLastX = ev.getX();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mDragging) {
					mVelocityTracker.computeCurrentVelocity(1000);
					float velocity = mVelocityTracker.getXVelocity();
					int slot;
					// A fling to the right faster than the minimum, while left of centre, goes to
					// the previous slot; a fling to the left while right of centre goes to the
					// next. Otherwise the nearest slot wins: width 400 at scroll 620 rounds 1.55
					// to 2.
					if (velocity > mMinFling && getScrollX() < width) {
						slot = 0;
					} else if (velocity < -mMinFling && getScrollX() > width) {
						slot = 2;
					} else {
						slot = width > 0 ? Math.round((float) getScrollX() / width) : 1;
					}
					snapTo(Math.max(0, Math.min(2, slot)));
				} else if (ev.getAction() == MotionEvent.ACTION_UP) {
					int n = mAdapter.getCount();
					performItemClick(mViews[1], n > 0 ? mCurrent % n : mCurrent, mAdapter.getItemId(n > 0 ? mCurrent % n : mCurrent));
				}
				mDragging = false;
				mTouching = false;
				// The tracker is recycled after every up or cancel, so the next gesture obtains a
				// fresh one.
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The auto-advance chain removed on detach is started again when the view is reattached.
		if (mAutoFlow) {
			removeCallbacks(mAutoStep);
			postDelayed(mAutoStep, mTimeSpan);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mAutoStep);
		removeCallbacks(mScrollStep);
		// A snap cut short by detaching is abandoned without settling, so mCurrent stays put and
		// the offset goes back to slot 1.
		if (mTargetSlot >= 0) {
			mScroller.forceFinished(true);
			mTargetSlot = -1;
			scrollTo(getWidth(), 0);
		}
		super.onDetachedFromWindow();
	}
}
