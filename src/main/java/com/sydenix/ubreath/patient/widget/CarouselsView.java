/*
 * An endless, optionally auto-advancing image carousel built on ViewPager. Callers supply a
 * BaseCarouselsAdapter, and an inner PagerAdapter presents it as count*10+2 pages. getRealPosition
 * maps each page back to a real item, and up to four page views are kept for reuse. A page-change
 * listener jumps silently from either outer edge page to its twin inside, updates the attached
 * CarouselsIndicator and tracks dragging. A Timer posts advance messages every 4 s to the view's
 * Handler, which skips them while the user drags.
 */
package com.sydenix.ubreath.patient.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Scroller;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 循环图片显示空间
 * 
 */
public class CarouselsView extends ViewPager {
	private String TAG = "CarouselsView";
	private Timer mTimer;
	private final static int MSG_TYPE_SET_CURRENT_ITEM = 1;
	private final static int MSG_TYPE_RELEASE_DRAG = 2;
	private BaseCarouselsAdapter mAdapter;
	private List<View> mRecycleViews = new ArrayList<View>();
	private Map<Integer, View> mItemViews = new HashMap<Integer, View>();
	private OnClickListener mOnClickListener;
	private AdapterView.OnItemClickListener mOnItemClickListener;
	private CarouselsAdapter mPagerAdapter;
	private boolean mDragging = false;
	private CarouselsIndicator mIndicator;
	private DataSetObserver mDataSetObserver;
	/**
	 * Runs on the thread that created the view, so Timer ticks reach the pager here. arg2 0 is an
	 * auto-advance, dropped while dragging; arg2 1 is an edge correction applied without animation
	 * even mid-drag.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TYPE_SET_CURRENT_ITEM: {
				if (mAdapter == null || mAdapter.getCount() == 0) {
					break;
				}
				//有数据：
				if (msg.arg2 == 0 && !isDraging()) {
					// The modulo keeps the target in range; e.g. with 3 items (32 pages) a request
					// for page 32 becomes 0.
					setCurrentItem(msg.arg1 % mPagerAdapter.getCount());
				} else {
					if (msg.arg2 == 1) {
						setCurrentItem(msg.arg1 % mPagerAdapter.getCount(),
								false);
					}
				}
			}
				break;
			case MSG_TYPE_RELEASE_DRAG: {
				releaseDrag();
			}
				break;
			}
		}
	};

	@Override
	@Deprecated
	public void setAdapter(PagerAdapter adapter) {
	}

	public synchronized void setAdapter(BaseCarouselsAdapter adapter) {
		// Swapping adapters first detaches the observer from the old one, so the old adapter no
		// longer drives this view.
		if (mAdapter != null && mAdapter != adapter && mDataSetObserver != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
			mDataSetObserver = null;
		}
		mAdapter = adapter;
		if (mAdapter == null) {
			return;
		}
		// The observer is created and registered once per adapter. On a change it ends any drag state and
		// refreshes the pager and indicator counts.
		if(null == mDataSetObserver){
			mDataSetObserver = new DataSetObserver() {

				@Override
				public void onChanged() {
					super.onChanged();
					releaseDrag();
					mPagerAdapter.notifyDataSetChanged();
					if (mIndicator != null) {
						mIndicator.setCount(mAdapter.getCount());
					}
				}

				@Override
				public void onInvalidated() {
					super.onInvalidated();
				}

			};
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
	}

	public CarouselsView(Context context) {
		super(context);
		init();
	}

	public CarouselsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		try {
			// Replaces ViewPager's private mScroller by reflection so scrolls use
			// FixedSpeedScroller; if this fails the exception is printed and default scrolling
			// remains.
			Field mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			FixedSpeedScroller scroller = new FixedSpeedScroller(getContext());
			mScroller.set(this, scroller);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mPagerAdapter = new CarouselsAdapter();
		super.setAdapter(mPagerAdapter);
		mOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mAdapter == null || mAdapter.getCount() == 0) {
					return;
				}
				int position = getCurrentItem();
				// The listener receives the real item index as both position and id, with a null
				// parent.
				int realPosition = getRealPosition(position);
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(null,
							mItemViews.get(realPosition), realPosition,
							realPosition);
				}
			}
		};
		super.addOnPageChangeListener(new OnPageChangeListener() {
			private int preIndex = -1;

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// Acts only once the page has settled at zero offset on a new position; preIndex
				// prevents repeated corrections for the same page.
				if (positionOffsetPixels == 0 && position != preIndex) {
					preIndex = position;
					// With 3 items there are 32 pages: settling on page 31 jumps to page 1, and
					// settling on page 0 jumps to page 30, each showing the same item.
					if (position == mPagerAdapter.getCount() - 1) {
						// 说明是由第一个向左滑动，需要回到第二个位置
						Message msg = new Message();
						msg.what = MSG_TYPE_SET_CURRENT_ITEM;
						msg.arg1 = 1;
						msg.arg2 = 1;
						// Posted with arg2 1, so the handler jumps without animation.
						mHandler.sendMessageDelayed(msg, 10);
					} else if (position == 0) {
						// 说明是由最后一个向右滑动，需要回到倒数第二个位置
						Message msg = new Message();
						msg.what = MSG_TYPE_SET_CURRENT_ITEM;
						msg.arg1 = mPagerAdapter.getCount() - 2;
						msg.arg2 = 1;
						mHandler.sendMessageDelayed(msg, 10);
					}
				}
			}

			@Override
			public void onPageSelected(int position) {
				if (mAdapter == null || mAdapter.getCount() == 0) {
					return;
				}
				if (mIndicator != null) {
					mIndicator.setCurrentIndex(getRealPosition(position));
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				switch (state) {
				// Auto-advance resumes 4 s after the pager goes idle, when the drag flag is
				// cleared.
				case ViewPager.SCROLL_STATE_IDLE: {
					Message msg = new Message();
					msg.what = MSG_TYPE_RELEASE_DRAG;
					mHandler.sendMessageDelayed(msg, 4000);
				}
					break;
				case ViewPager.SCROLL_STATE_DRAGGING: {
					// 默认情况：滑动结束后会请求自动滑动
					mHandler.removeMessages(MSG_TYPE_RELEASE_DRAG);
					// A new drag cancels any pending release, so the flag stays set until the next
					// idle state.
					requestDrag();
				}
					break;
				}
			}
		});
	}

	private synchronized void requestDrag() {
		mDragging = true;
	}

	private synchronized boolean isDraging() {
		return mDragging;
	}

	private synchronized void releaseDrag() {
		mDragging = false;
	}

	public void setIndicator(CarouselsIndicator indicator) {
		mIndicator = indicator;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	private class CarouselsAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			if (mAdapter == null || mAdapter.getCount() == 0) {
				return 0;
			}
			// Ten copies of the real items plus one twin page at each end; e.g. 3 items give 32
			// pages, with page 1 showing item 0. Zero real items give zero pages.
			return mAdapter.getCount() * 10 + 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object o) {
			if (o != null) {
				View convertView = (View) o;
				container.removeView(convertView);
				if (mAdapter != null) {
					// position here is the pager page, not the real item index.
					mAdapter.releaseView(position, convertView, container);
				}
				addViewToRecycle(convertView);
			}
		}

		@Override
		public View instantiateItem(final ViewGroup container, int pos) {
			View convertView = null;
			if (mAdapter != null && mAdapter.getCount() != 0) {
				int position = getRealPosition(pos);
				View recycleView = getViewFromRecycle();
				convertView = mAdapter
						.getView(position, recycleView, container);
				// Each page fills the pager and routes clicks to the shared listener that reports
				// the real index.
				container.addView(convertView, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
				convertView.setOnClickListener(mOnClickListener);
			}
			return convertView;
		}

	}
	
	private int getRealPosition(int position){
		// Page 1 maps to item 0; only page 0 gives a negative remainder, which maps to the last
		// item.
		int res = (position - 1) % mAdapter.getCount();
		if(res < 0){
			res = mAdapter.getCount() - 1;
		}
		
		return res;
	}

	private synchronized void addViewToRecycle(View v) {
		// Keeps at most four spare views; extra views are dropped.
		if (mRecycleViews.size() <= 3) {
			mRecycleViews.add(v);
		}
	}

	private synchronized View getViewFromRecycle() {
		if (mRecycleViews.size() == 0) {
			return null;
		}
		View v = mRecycleViews.get(0);
		mRecycleViews.remove(v);
		return v;
	}

	public synchronized void setAutoFlow(boolean autoflow) {
		if (autoflow) {
			if (mTimer == null) {
				mTimer = new Timer();
				// The first tick fires immediately, then every 4000 ms on the Timer's own thread.
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						synchronized (this) {
							// Does nothing with one item or none, or while the pager sits on edge
							// page 0 waiting for its jump.
							if (mAdapter == null || mAdapter.getCount() <= 1
									|| getCurrentItem() == 0) {
								return;
							}
							// The handler wraps this value with a modulo over the page count.
							int nextItem = getCurrentItem() + 1;
							Message msg = new Message();
							msg.what = MSG_TYPE_SET_CURRENT_ITEM;
							msg.arg1 = nextItem;
							mHandler.sendMessage(msg);
						}
					}
				}, 0, 4000);
			}
		} else {
			if (mTimer != null) {
				mTimer.cancel();
			}
			mTimer = null;
		}
	}

	@Override
	public void onDetachedFromWindow() {
		// Stops the timer and detaches the observer; after re-attaching, setAdapter and
		// setAutoFlow must be called again to restore both.
		setAutoFlow(false);
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mDataSetObserver = null;
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Asks the ancestors not to intercept this gesture, so horizontal swipes stay with the
		// carousel inside a scrolling parent.
		getParent().requestDisallowInterceptTouchEvent(true);
		return super.onInterceptTouchEvent(ev);
	}

	private class FixedSpeedScroller extends Scroller {

		/**
		 * Replaces whatever duration ViewPager asks for, so both startScroll overloads take 800
		 * ms.
		 */
		private int mDuration = 800;

		public FixedSpeedScroller(Context context) {
			super(context);
		}

		public FixedSpeedScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		public FixedSpeedScroller(Context context, Interpolator interpolator,
				boolean flywheel) {
			super(context, interpolator, flywheel);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy,
				int duration) {
			super.startScroll(startX, startY, dx, dy, mDuration);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy) {
			super.startScroll(startX, startY, dx, dy, mDuration);
		}
	}

	public static abstract class BaseCarouselsAdapter extends BaseAdapter {
		/**
		 * Called when a page is removed, before its view goes to the reuse list; position is the
		 * pager page index.
		 */
		public abstract void releaseView(int position, View view, ViewGroup parent);
	}
}
