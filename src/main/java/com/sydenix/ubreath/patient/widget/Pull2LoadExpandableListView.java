/*
 * Turns an expandable list into a pull-to-refresh list. A downward drag at the top grows a header
 * row, and an upward drag at the bottom grows a footer row. If the row is taller than
 * maxPullHeight when the finger lifts, it is marked as loading. An animation then shrinks it to
 * loadingPullHeight and notifies OnPull2RefreshListener. Calling finishLoadingHeader or
 * finishLoadingFooter clears that flag through mHandler, and a second animation collapses the row
 * to zero. The view registers itself as its own touch and scroll listener, so a client scroll
 * listener is stored separately and forwarded.
 */
package com.sydenix.ubreath.patient.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Pull2LoadExpandableListView extends ExpandableListView implements View.OnTouchListener, AbsListView.OnScrollListener {
	
	/**
	 * Read by onTouch, reachHeader and reachFooter. NONE makes onTouch return at once, so rows
	 * never grow.
	 */
	public final static int PULL_MODE_NONE = 0;
	public final static int PULL_MODE_BOTH = 1;
	public final static int PULL_MODE_HEADER = 2;
	public final static int PULL_MODE_FOOTER = 3;
	
	/**
	 * Codes handled by mHandler. Each one clears the matching loading flag and starts the collapse
	 * animation.
	 */
	private static final int MSG_TYPE_FINISH_LOADING_HEADER = 1;
	private static final int MSG_TYPE_FINISH_LOADING_FOOTER = 2;
	
	/**
	 * Called from the collapse animation's onPostExecute, and only when that row's loading flag is
	 * still set, that is, once it has settled at loadingPullHeight.
	 */
	public interface OnPull2RefreshListener {
		public void onPullHeaderReleased();
		public void onPullFooterReleased();
	}

	
	/**
	 * containerRelativeLayout is the list row whose layout height is animated. contentView is
	 * hidden whenever that height is 0.
	 */
	public static class PullViewHolder {
		public RelativeLayout containerRelativeLayout;
		public TextView titleTextView;
		public ProgressBar waittingProgressBar;
		public View contentView;
	}

	
	
	/**
	 * Y of the gesture start. Release resets it to 0, and ACTION_MOVE treats 0 as not yet
	 * recorded.
	 */
	private float mStartY;
	
	private OnPull2RefreshListener mListener;
	/**
	 * Holds the client's listener, because the inherited slot is taken by this view in initView.
	 */
	private AbsListView.OnScrollListener mOnScrollListener;
	
	private PullViewHolder mHeaderViewHolder;
	private PullViewHolder mFooterViewHolder;
	
	/**
	 * A single thread runs queued tasks one after another, so a footer animation waits for a
	 * running header animation to finish.
	 */
	private Executor mExecutor = Executors.newSingleThreadExecutor();

	private int mPullMode = PULL_MODE_BOTH;
	/**
	 * Set on fling and cleared on idle or ACTION_DOWN. While it is set, every touch event takes
	 * the release path.
	 */
	private volatile boolean mScrollFlying = false;
	
	/**
	 * A row taller than this at release arms loading. initView replaces both defaults with
	 * density-scaled pixels.
	 */
	private int maxPullHeight = 100;				//最大下拉高度
	private int loadingPullHeight = 80;			//松开加载更多时，下拉界面保持的高度
	
	/**
	 * Label sets for the idle, past-threshold and loading states, chosen in refreshHeaderHeight
	 * and refreshFooterHeight.
	 */
	private String mTitleHeader = "下拉刷新";
	private String mPullTitleHeader = "释放刷新";
	private String mLoadingTitleHeader = "刷新中...";
	
	private String mTitleFooter = "上拉加载更多";
	private String mPullTitleFooter = "释放加载更多";
	private String mLoadingTitleFooter = "加载中...";
	
	/**
	 * True from the moment an animation is queued until its onPostExecute. It blocks a second
	 * animation and makes reachHeader and reachFooter report false, so touches cannot resize a row
	 * mid-animation.
	 */
	private boolean mAutoHidingHeader = false;
	private boolean mAutoHidingFooter = false;
	
	/**
	 * Set only by releaseHeader and releaseFooter, and cleared only by mHandler messages.
	 */
	private boolean mLoadingHeader = false;
	private boolean mLoadingFooter = false;
		
	/**
	 * Release timestamps used by finishLoadingHeader and finishLoadingFooter to pick a delay.
	 */
	private long mReleaseHeaderTime = 0;
	private long mReleaseFooterTime = 0;

	
	public Pull2LoadExpandableListView(Context context) {
		super(context);
		initView();
	}

	public Pull2LoadExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	public Pull2LoadExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	/**
	 * Takes effect on the next touch event.
	 */
	public void setPullMode(int pullMode) {
		mPullMode = pullMode;
	}
	
	/**
	 * Replaces any previous header row with the given holder, whose container and contentView must
	 * be non-null, and starts with its content hidden.
	 */
	public synchronized void setPullHeaderView(PullViewHolder headerView) {
		if (mHeaderViewHolder != null) {
			removeHeaderView(mHeaderViewHolder.containerRelativeLayout);
		}
		this.mHeaderViewHolder = headerView;
		addHeaderView(headerView.containerRelativeLayout);

		headerView.containerRelativeLayout.forceLayout();
		headerView.contentView.setVisibility(View.GONE);
	}
	
	public synchronized void setPullFooterView(PullViewHolder footerView) {
		if (mFooterViewHolder != null) {
			removeFooterView(mFooterViewHolder.containerRelativeLayout);
		}
		this.mFooterViewHolder = footerView;
		addFooterView(footerView.containerRelativeLayout);
		
		footerView.containerRelativeLayout.forceLayout();
		footerView.contentView.setVisibility(View.GONE);
	}
	
	public void setOnPull2RefreshListener(OnPull2RefreshListener listener) {
		this.mListener = listener;
	}
	
	/**
	 * The loading state stays visible for a minimum time. If release was 300 ms ago, the message
	 * is sent after 500 ms; if more than 1000 ms have passed, after 10 ms.
	 */
	public void finishLoadingHeader() {
		Message msg = new Message();
		msg.what = MSG_TYPE_FINISH_LOADING_HEADER;
		//控制显示时间
		if (Calendar.getInstance().getTimeInMillis() - mReleaseHeaderTime > 1000) {
			mHandler.sendMessageDelayed(msg, 10);
		} else {
			mHandler.sendMessageDelayed(msg, 500);
		}
	}

	public void finishLoadingFooter() {
		Message msg = new Message();
		msg.what = MSG_TYPE_FINISH_LOADING_FOOTER;
		//控制显示时间
		if (Calendar.getInstance().getTimeInMillis() - mReleaseFooterTime > 1000) {
			mHandler.sendMessageDelayed(msg, 10);
		} else {
			mHandler.sendMessageDelayed(msg, 500);
		}
	}

	/**
	 * Stores the listener instead of installing it, because onScrollStateChanged and onScroll
	 * forward to it.
	 */
	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		this.mOnScrollListener = l;
	}
		
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		if (mPullMode == PULL_MODE_NONE) {
			return false;
		}
		
		boolean canHeader = reachHeader();
		boolean canFooter = reachFooter();
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mScrollFlying = false;
		}
		
		// Lifting, cancelling or any action other than down and move, as well as any event during
		// a fling, arms loading if a row is past the threshold. It then starts collapsing both
		// rows; autoHide skips a row whose height is already 0.
		if ((event.getAction() != MotionEvent.ACTION_MOVE && event.getAction() != MotionEvent.ACTION_DOWN) || mScrollFlying == true) {
			releaseHeader();
			releaseFooter();
			
			autoHideHeader();
			autoHideFooter();
			
			return false;
		} else {
			// Down and move events away from the edges the mode allows are ignored, so no start Y
			// is recorded there.
			switch (mPullMode) {
			case PULL_MODE_BOTH:
				if (!canFooter && !canHeader) {
					
					return false;
				}
				break;
			case PULL_MODE_HEADER:
				if (!canHeader) {
					
					return false;
				}
				break;
			case PULL_MODE_FOOTER:
				if (!canFooter) {
					
					return false;
				}
				break;
			}
		}
	

		float newY = event.getY();

		switch(event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			
			mStartY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			
			if (mScrollFlying != true) {
				// When ACTION_DOWN happened away from an edge, no start was recorded, so the first
				// move that reaches an edge becomes the start.
				if (mStartY == 0) {
					mStartY = event.getY();
				}
				float moveY = Math.abs(newY - mStartY);
				// The row grows at half the finger travel. At density 2, minHeight is 40 px, so
				// travel under 80 px changes nothing, and 300 px of travel gives a 150 px row.
				int height = (int)(moveY / 2);
				int minHeight = dip2px(20);
				
				if (height >= minHeight) {
					
					// Direction picks the row: moving down grows the header, and moving up grows
					// the footer.
					if (newY > mStartY && canHeader) {
						
						refreshHeaderHeight(height);
						
					} else if (newY < mStartY && canFooter) {
						
						refreshFooterHeight(height);
					}					
				}
			}
			break;
		default:
			
			break;
		}		
		return false;
	}

	/**
	 * The default rows are built and the listeners installed. Then the pull thresholds are
	 * converted from dp to pixels, for example 100 dp becoming 200 px at density 2.
	 */
	private void initView() {		
		
		this.setOverScrollMode(View.OVER_SCROLL_NEVER);
		this.setHeaderDividersEnabled(false);
		this.setFooterDividersEnabled(false);
		setPullHeaderView(createDefaultHeaderView());
		setPullFooterView(createDefaultFooterView());
		
		super.setOnTouchListener(this);
		super.setOnScrollListener(this);
        
		maxPullHeight = dip2px(100);
		loadingPullHeight = dip2px(80);
	}
	
	/**
	 * The header content is pinned to the container's bottom with a 20 dp margin, so as the row
	 * grows the content stays just above the first item.
	 */
	private PullViewHolder createDefaultHeaderView() {
		PullViewHolder holder = new PullViewHolder();

		holder.containerRelativeLayout = new RelativeLayout(getContext());
		holder.containerRelativeLayout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		LinearLayout linearLayout = new LinearLayout(getContext());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = dip2px(20);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        
        holder.contentView = linearLayout;
        linearLayout.setVisibility(View.GONE);
        
        holder.containerRelativeLayout.addView(linearLayout);

        holder.waittingProgressBar = new ProgressBar(getContext());
        holder.waittingProgressBar.setLayoutParams(new LinearLayout.LayoutParams(dip2px(30), dip2px(30)));

        holder.titleTextView = new TextView(getContext());
        holder.titleTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        holder.titleTextView.setTextSize(15f);
        
        linearLayout.addView(holder.waittingProgressBar);
        linearLayout.addView(holder.titleTextView);
		
        return holder;
	}
	
	/**
	 * The footer starts at zero height, with its content pinned to the top so it stays just below
	 * the last item as the row grows.
	 */
	private PullViewHolder createDefaultFooterView() {
		PullViewHolder holder = new PullViewHolder();

		holder.containerRelativeLayout = new RelativeLayout(getContext());
		holder.containerRelativeLayout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		
		LinearLayout linearLayout = new LinearLayout(getContext());		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = dip2px(20);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        
        holder.contentView = linearLayout;
        holder.containerRelativeLayout.addView(linearLayout);
        
        holder.waittingProgressBar = new ProgressBar(getContext());
        holder.waittingProgressBar.setLayoutParams(new LinearLayout.LayoutParams(dip2px(30), dip2px(30)));

        holder.titleTextView = new TextView(getContext());
        holder.titleTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        holder.titleTextView.setTextSize(15f);
        
        linearLayout.addView(holder.waittingProgressBar);
        linearLayout.addView(holder.titleTextView);
        
        return holder;
	}
	
	/**
	 * A count of 2 or less means only the header and footer rows exist, so an empty list counts as
	 * being at the top. Otherwise a header whose top is at or below the view's top edge means the
	 * list is scrolled fully up.
	 */
	private boolean reachHeader() {
		
		if (mAutoHidingHeader == true) {
			return false;
		}
		if (mPullMode == PULL_MODE_HEADER || mPullMode == PULL_MODE_BOTH) {
			
			// Returns false while the header is animating or when the mode excludes headers.
			if (this.getCount() <= 2)
				return true;
			
			int top = mHeaderViewHolder.containerRelativeLayout.getTop();
			
			return top >= 0;
		}
		
		return false;
	}
	
	private boolean reachFooter() {
		
		if (mAutoHidingFooter == true) {
			return false;
		}
		if (mPullMode == PULL_MODE_FOOTER || mPullMode == PULL_MODE_BOTH) {
						
			// As with the header, a list holding only the two pull rows is always at the bottom.
			if (this.getCount() <= 2)
				return true;
			
			int bottom = mFooterViewHolder.containerRelativeLayout.getBottom();
			int height = this.getHeight();
			
			// The footer is the last row. Shown with its bottom at or inside the view height, it
			// means the list is scrolled fully down; a footer not shown keeps a stale bottom.
			return this.getLastVisiblePosition() == this.getCount() - 1 && bottom <= height;			
		}
		
		return false;
	}
	
	/**
	 * Arms loading when the row is taller than maxPullHeight. At density 2 that is a row over 200
	 * px, meaning more than 400 px of finger travel. It also clears mStartY for the next gesture.
	 */
	private synchronized void releaseHeader() {
		
		mStartY = 0;
		
		if (mHeaderViewHolder.containerRelativeLayout.getHeight() > maxPullHeight) {
			mLoadingHeader = true;
			mReleaseHeaderTime = Calendar.getInstance().getTimeInMillis();
		}
	}
	
	private synchronized void releaseFooter() {
		mStartY = 0;
		
		if (mFooterViewHolder.containerRelativeLayout.getHeight() > maxPullHeight) {
			mLoadingFooter = true;
			mReleaseFooterTime = Calendar.getInstance().getTimeInMillis();

		}
	}
	
	/**
	 * Does nothing if an animation is already queued or the row is collapsed. Otherwise it sets
	 * the flag before queuing, and onPostExecute clears it.
	 */
	private synchronized void autoHideHeader() {
		
		if (mAutoHidingHeader == true) {
			return;
		}
		
		if (mHeaderViewHolder.containerRelativeLayout.getHeight() == 0) {
			
			return;
		}
		
		mAutoHidingHeader = true;
		
		new AsyncTask<String, Integer, Boolean>() {
			int height;

			@Override
			public void onPreExecute() {
				// Reads the starting height on the UI thread just before the background loop runs.
				height =  (int)mHeaderViewHolder.containerRelativeLayout.getHeight();
			}
			
			@Override
			protected Boolean doInBackground(String... data) {			

				if (height > 0) {
					// Each step removes a tenth of the start height, at least 1 px, about every 10
					// ms. Start 250 with loading target 160: 225, 200, 175, then 150 is clamped to
					// 160, published, and the loop stops.
					int r = (int)height / 10;

					if (r == 0) {
						r = 1;
					}

					while (height > 0) {
						height = height - r;
						if (height < 0) {
							height = 0;
						}
						
						// While loading, the row stops at loadingPullHeight instead of 0, and the
						// loading label stays shown.
						if (mLoadingHeader && height <= loadingPullHeight) {
							height = loadingPullHeight;
							this.publishProgress(height);
							return true;
						}
						
						this.publishProgress(height);
						waitMillis(10);
					}
				}

				return true;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {		
				refreshHeaderHeight(values[0]);
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				// The row then waits at loadingPullHeight until a finish message clears the
				// loading flag and a new animation takes it to 0.
				mAutoHidingHeader = false;
				if (mLoadingHeader && mListener != null) {
					mListener.onPullHeaderReleased();
				}
			}
		}.executeOnExecutor(mExecutor);
	}

	
	private synchronized void autoHideFooter() {
		
		if (mAutoHidingFooter == true) {
			return;
		} 
		
		if (mFooterViewHolder.containerRelativeLayout.getHeight() == 0) {
			
			return;
		}
		
		mAutoHidingFooter = true;
		
		new AsyncTask<String, Integer, Boolean>() {
			// Unlike the header task, the start height is read when the task object is created, on
			// the thread calling autoHideFooter.
			int height = (int)mFooterViewHolder.containerRelativeLayout.getHeight();

			@Override
			protected Boolean doInBackground(String... data) {				
				
				if (height > 0) {
					// Same stepping as the header: a tenth per step, at least 1 px, and a stop at
					// loadingPullHeight while loading.
					int r = (int)height / 10;

					if (r == 0) {
						r = 1;
					}

					while (height > 0) {
						height = height - r;
						if (height < 0) {
							height = 0;
						}
						
						if (mLoadingFooter && height <= loadingPullHeight) {
							height = loadingPullHeight;
							this.publishProgress(height);
							return true;
						}
						
						this.publishProgress(height);
						waitMillis(10);
					}
				}

				return true;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {

				refreshFooterHeight(values[0]);
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				// The listener fires only when the row stopped at loadingPullHeight with loading
				// still set.
				mAutoHidingFooter = false;
				
				if (mLoadingFooter && mListener != null) {
					mListener.onPullFooterReleased();
				}
			}
		}.executeOnExecutor(mExecutor);
	}
	
	
    /**
     * Spins until the given number of milliseconds has passed, reading the clock once every 255
     * loop iterations.
     */
    private static void waitMillis(long timeInMillis) {
        long startTime = System.currentTimeMillis();
        int n = 0; // used to waste CPU cycle
        while (true) {
            if (n == 0) {
                // once per cycle of n, check time difference
                if (System.currentTimeMillis() - startTime >= timeInMillis) {
                    break;
                }
            }
            if (++n == 255) {
                n = 0;
            }
        }
    }
    
	
	/**
	 * The state picks the label. Loading wins over the past-threshold check, and only the loading
	 * state shows the progress bar. The new height is applied as the row's layout height.
	 */
	private void refreshHeaderHeight(int height) {
		
		if (height == 0) {
			mHeaderViewHolder.contentView.setVisibility(View.GONE);
		} else {
			mHeaderViewHolder.contentView.setVisibility(View.VISIBLE);
		}		
		
		if (mLoadingHeader) {
			mHeaderViewHolder.waittingProgressBar.setVisibility(View.VISIBLE);
			mHeaderViewHolder.titleTextView.setText(mLoadingTitleHeader);
		} else if (height > maxPullHeight) {
			mHeaderViewHolder.titleTextView.setText(mPullTitleHeader);
			mHeaderViewHolder.waittingProgressBar.setVisibility(View.GONE);
		} else {
			mHeaderViewHolder.titleTextView.setText(mTitleHeader);
			mHeaderViewHolder.waittingProgressBar.setVisibility(View.GONE);
		}
		
		ViewGroup.LayoutParams layoutParams = mHeaderViewHolder.containerRelativeLayout.getLayoutParams();
		layoutParams.height = height;
		mHeaderViewHolder.containerRelativeLayout.setLayoutParams(layoutParams);
		mHeaderViewHolder.containerRelativeLayout.forceLayout();
	}
	
	private void refreshFooterHeight(int height) {
		
		if (height == 0) {
			mFooterViewHolder.contentView.setVisibility(View.GONE);
		} else {
			mFooterViewHolder.contentView.setVisibility(View.VISIBLE);
		}		
		
		if (mLoadingFooter) {
			mFooterViewHolder.titleTextView.setText(mLoadingTitleFooter);
			mFooterViewHolder.waittingProgressBar.setVisibility(View.VISIBLE);
		} else if (height > maxPullHeight) {
			mFooterViewHolder.titleTextView.setText(mPullTitleFooter);
			mFooterViewHolder.waittingProgressBar.setVisibility(View.GONE);
		} else {
			mFooterViewHolder.titleTextView.setText(mTitleFooter);
			mFooterViewHolder.waittingProgressBar.setVisibility(View.GONE);
		}
		
		ViewGroup.LayoutParams layoutParams = mFooterViewHolder.containerRelativeLayout.getLayoutParams();
		layoutParams.height = height;
		mFooterViewHolder.containerRelativeLayout.setLayoutParams(layoutParams);
		mFooterViewHolder.containerRelativeLayout.forceLayout();
	}

	/**
	 * Idle and fling both queue a collapse for any row that is not loading, undoing a partial
	 * pull. The client listener is notified after that.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		switch(scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			mScrollFlying = false;
			autoStopPulling();
			
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			mScrollFlying = true;
			autoStopPulling();
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			
			break;
		}

		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	/**
	 * Rows still loading are left open until the client calls finishLoadingHeader or
	 * finishLoadingFooter.
	 */
	private void autoStopPulling() {
		
		if (mLoadingHeader == false) {
			Message msg = new Message();
			msg.what = MSG_TYPE_FINISH_LOADING_HEADER;
			mHandler.sendMessageDelayed(msg, 500);			
		}
		
		if (mLoadingFooter == false) {
			Message msg = new Message();
			msg.what = MSG_TYPE_FINISH_LOADING_FOOTER;
			mHandler.sendMessageDelayed(msg, 500);			
		}
		
	}
		
	/**
	 * Only forwards; the pull logic needs no per-scroll data.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
	
	/**
	 * Created with no looper argument, so messages run on the thread that built the view. That is
	 * where the loading flags are cleared and collapses are started.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_TYPE_FINISH_LOADING_HEADER:
				
				
				mLoadingHeader = false;			
				autoHideHeader();
				break;
			case MSG_TYPE_FINISH_LOADING_FOOTER:
				
				mLoadingFooter = false;
				autoHideFooter();
				break;
			}
		}
	};

	/**
	 * Rounds to the nearest pixel. At density 2.75, 20 dp gives 55.5, which becomes 55.
	 */
	private int dip2px(float dpValue) {  
		final float scale = getContext().getResources().getDisplayMetrics().density;  
		return (int)(dpValue * scale + 0.5f);  
	}  
}
