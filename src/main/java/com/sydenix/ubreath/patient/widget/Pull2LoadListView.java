/*
 * Adds pull-down-to-refresh and pull-up-to-load rows to a ListView by listening to its own touch
 * and scroll events. While a drag starts at the top or bottom edge, half the finger travel becomes
 * the height of a header or footer container. On release or fling, a container taller than
 * maxPullHeight enters the loading state. An AsyncTask on a shared single-thread executor then
 * shrinks the container step by step: it stops at loadingPullHeight while loading and otherwise
 * collapses to zero, and when it ends the listener is told once to refresh or load. The caller
 * must later call finishLoadingHeader or finishLoadingFooter, whose handler message clears the
 * loading flag and collapses the row; flags such as mLoadingHeader are read by both the UI thread
 * and the background animation.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 *
 * ListView combined Pull2Refresh and Pull2Load 
 * 支持自己配置下拉头、下拉尾
 *
 */
public class Pull2LoadListView extends ListView implements View.OnTouchListener, AbsListView.OnScrollListener{


    /**
     * Values for setPullMode: NONE makes onTouch return at once, HEADER or FOOTER enable one edge
     * only, and BOTH enables both.
     */
    public static final int PULL_MODE_NONE = 0;
    public static final int PULL_MODE_BOTH = 1;
    public static final int PULL_MODE_HEADER = 2;
    public static final int PULL_MODE_FOOTER = 3;

    /**
     * Static, so the hide animations of every instance queue on one background thread and run one
     * after another, a header hide and a footer hide included.
     */
    private static Executor mExecutor = Executors.newSingleThreadExecutor();

    private int mPullMode = PULL_MODE_BOTH;
    private PullViewHolder mHeaderViewHolder;
    private PullViewHolder mFooterViewHolder;

    private OnPull2RefreshListener mListener;
    private AbsListView.OnScrollListener mOnScrollListener;

    /**
     * Y of the touch where the current pull began; releaseHeader and releaseFooter reset it to 0,
     * and a MOVE that finds 0 takes its own Y as the start, so 0 doubles as "not set".
     */
    private float mStartY;

    /**
     * True while the list is flinging; set by onScrollStateChanged and cleared on ACTION_DOWN or
     * idle, it makes onTouch treat events as a release instead of a pull.
     */
    private volatile boolean mScrollFlying = false;

    /**
     * Pixel thresholds once initView converts them from dp: a row taller than maxPullHeight on
     * release starts loading, and a loading row is held at loadingPullHeight; at density 2 they
     * become 200 and 160 px.
     */
    private int maxPullHeight = 100;
    private int loadingPullHeight = 80;

    /**
     * Titles used by refreshHeaderHeight: the idle prompt, the prompt once height passes
     * maxPullHeight, and the text while loading; the footer titles below follow the same three
     * states.
     */
    private String mTitleHeader = "下拉刷新";
    private String mPullTitleHeader = "释放刷新";
    private String mLoadingTitleHeader = "刷新中...";

    private String mTitleFooter = "上拉加载更多";
    private String mPullTitleFooter = "释放加载更多";
    private String mLoadingTitleFooter = "加载中...";

    /**
     * Set while a hide task runs; reachHeader and reachFooter return false meanwhile, and a second
     * autoHide call returns early.
     */
    private boolean mAutoHidingHeader = false;                    //是否正在隐藏头部
    private boolean mAutoHidingFooter = false;                    //是否正在隐藏尾部

    /**
     * Set by a release past maxPullHeight and cleared only by the finish messages; the background
     * loop reads it at each step, so clearing it mid-animation lets the row collapse to 0.
     */
    private boolean mLoadingHeader = false;                        //是否正在加载头部
    private boolean mLoadingFooter = false;                        //是否正在加载尾部

    // Set by a release that starts loading; the hide task calls the listener once for it.
    private boolean mNotifyHeader = false;
    private boolean mNotifyFooter = false;

    /**
     * Time of the last release that started loading; finishLoadingHeader and finishLoadingFooter
     * use it to pick their delay.
     */
    private long mReleaseHeaderTime = 0;
    private long mReleaseFooterTime = 0;

    private final static int MSG_TYPE_FINISH_LOADING_HEADER = 1;
    private final static int MSG_TYPE_FINISH_LOADING_FOOTER = 2;
    /**
     * 负责处理结束加载消息，隐藏头部、尾部
     */
    private Handler mHandler = new Handler() {
        // Runs on the Looper of the thread that built the view; clearing the loading flag before
        // hiding lets autoHide collapse the row to 0 instead of stopping at loadingPullHeight.
        public void handleMessage(android.os.Message msg) {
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
     * 下拉头尾视图
     */
    public static class PullViewHolder {
        /**
         * 上下拉时，显示的容器
         * 其高度即为当前上下拉的高度
         */
        public RelativeLayout containerRelativeLayout;
        /**
         * 上下拉时，显示的内容视图，通常是Container中的第一个子View
         * 设置contentView的可见性，来达到上下拉头尾的自动显示、隐藏
         */
        public View contentView;
        /**
         * 进度条，放手后加载时显示
         */
        public ProgressBar waittingProgressBar;
        /**
         * 描述，更新数据的动作描述
         */
        public TextView titleTextView;
    }

    /**
     * 下拉刷新、加载时提供事件的接口，在释放下拉或上拉时产生下拉刷新、加载动作
     */
    public interface OnPull2RefreshListener {
        /**
         * 触发下拉刷新
         */
        public void onPullHeaderReleased();

        /**
         * 触发上拉加载
         */
        public void onPullFooterReleased();
    }

    /**
     * Every constructor ends in initView, which attaches the default header and footer and
     * registers this view as its own touch and scroll listener.
     */
    public Pull2LoadListView(Context context) {
        super(context);
        initView();
    }

    public Pull2LoadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public Pull2LoadListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * 设置上拉加载/下拉刷新模式
     * @param mode
     * <br>PULL_MODE_NONE 为不启用上拉/下拉
     * <br>PULL_MODE_HEADER 为只启用下拉刷新
     * <br>PULL_MODE_FOOTER 为只启用上拉加载
     * <br>PULL_MODE_BOTH 为同时启用下拉刷新、上拉加载
     */
    public void setPullMode(int mode) {
        // Takes effect on the next touch; a value other than the four constants passes the mode
        // switch in onTouch, but reachHeader and reachFooter then return false, so no row is
        // pulled.
        mPullMode = mode;
    }

    /**
     * 设置自定义的界面视图
     * 当自动隐藏上下拉视图时，会修改viewholder的视图布局参数
     * 具体参考 {@link #refreshHeaderHeight(int)}/{@link #refreshFooterHeight(int)}
     * @param viewHolder
     */
    public synchronized void setPullHeaderView(PullViewHolder viewHolder){
        // Removes the previous container first, so this method keeps one pull header attached; the
        // holder must carry a container and contentView, and the refresh methods also use its
        // progress bar and title.
        if(mHeaderViewHolder!=null){
            removeHeaderView(mHeaderViewHolder.containerRelativeLayout);
        }
        mHeaderViewHolder = viewHolder;
        
        addHeaderView(viewHolder.containerRelativeLayout);
        viewHolder.containerRelativeLayout.forceLayout();
        //将容器中的内容视图默认设置为不可见
        viewHolder.contentView.setVisibility(View.GONE);
    }

    /**
     * 设置自定义的界面视图
     * 当自动隐藏上下拉视图时，会修改viewholder的视图布局参数
     * 具体参考 {@link #refreshHeaderHeight(int)}/{@link #refreshFooterHeight(int)}
     * @param viewHolder
     */
    public synchronized void setPullFooterView(PullViewHolder viewHolder) {
        // Same replacement as setPullHeaderView, applied to the footer.
        if (mFooterViewHolder != null) {
            removeFooterView(mFooterViewHolder.containerRelativeLayout);
        }
        mFooterViewHolder = viewHolder;
        addFooterView(viewHolder.containerRelativeLayout);
        viewHolder.containerRelativeLayout.forceLayout();
        viewHolder.contentView.setVisibility(View.GONE);
    }

    public void setOnPull2RefreshListener(OnPull2RefreshListener listener) {
        mListener = listener;
    }

    /**
     * 结束下拉刷新并且隐藏头部
     */
    public void finishLoadingHeader(){
        // Handled by mHandler: a finish more than 1000 ms after the release applies after 10 ms,
        // an earlier one after 500 ms, so a quick result still shows the loading row briefly; with
        // nothing loading it just collapses any visible header.
        Message msg = new Message();
        msg.what = MSG_TYPE_FINISH_LOADING_HEADER;
        //释放后不久就结束加载时，延迟发送消息，让隐藏头部的动作自然些
        if(Calendar.getInstance().getTimeInMillis() - mReleaseHeaderTime>1000){
            mHandler.sendMessageDelayed(msg,10);
        }else{
            mHandler.sendMessageDelayed(msg,500);
        }
    }

    /**
     * 结束上拉加载并且隐藏尾部
     */
    public void finishLoadingFooter(){
        // Footer counterpart of finishLoadingHeader, with the same 10 ms or 500 ms delay rule.
        Message msg = new Message();
        msg.what = MSG_TYPE_FINISH_LOADING_FOOTER;
        //释放后不久就结束加载时，延迟发送消息，让隐藏尾部的动作自然些
        if(Calendar.getInstance().getTimeInMillis() - mReleaseFooterTime>1000){
            mHandler.sendMessageDelayed(msg,10);
        }else{
            mHandler.sendMessageDelayed(msg,500);
        }
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        // Stores the caller's listener instead of replacing this view's own, which initView
        // registered through super; onScroll and onScrollStateChanged forward to it.
        mOnScrollListener = l;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event){
        // Every path returns false, so ListView still processes each event and scrolls normally;
        // this method only resizes the pull rows alongside.
        if(mPullMode ==PULL_MODE_NONE){
            return false;
        }

        boolean reachHeader = reachHeader();
        boolean reachFooter = reachFooter();

        // A new touch ends the fling state so the gesture can pull again.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mScrollFlying = false;
        }
        // UP, CANCEL and any other action, or any event during a fling, count as a release: a row
        // past maxPullHeight may start loading, then both rows begin hiding.
        if ((event.getAction() != MotionEvent.ACTION_MOVE
                && event.getAction() != MotionEvent.ACTION_DOWN) || mScrollFlying) {
            releaseHeader();
            releaseFooter();
            autoHideHeader();
            autoHideFooter();
        } else {

            // A DOWN or MOVE away from every enabled edge is left to the list and records no start
            // Y.
            switch (mPullMode) {
                case PULL_MODE_BOTH:
                    if (!(reachFooter || reachHeader)) {
                        return false;
                    }
                    break;
                case PULL_MODE_HEADER:
                    if (!(reachHeader)) {
                        return false;
                    }
                    break;
                case PULL_MODE_FOOTER:
                    if (!(reachFooter)) {
                        return false;
                    }
                    break;
                default:
                    break;
            }

            float endY = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mStartY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:

                    if (!mScrollFlying) {
                        // After a release reset mStartY to 0, the first MOVE at an edge becomes
                        // the start, so a drag that began mid-list measures only from where it
                        // reached the edge.
                        if (mStartY == 0) {
                            mStartY = event.getY();
                        }

                        // Half the finger travel becomes the row height, and nothing changes below
                        // 20 dp; at density 2 a 120 px drag gives 60 px, past the 40 px threshold,
                        // so the header grows to 60 px.
                        int middleSpace = (int)(Math.abs(endY - mStartY)/2);

                        if (middleSpace>=dip2px(20)) {
                            // Direction picks the row: a downward drag grows the header only at
                            // the top edge, an upward drag grows the footer only at the bottom.
                            if (endY > mStartY && reachHeader) {
                                refreshHeaderHeight(middleSpace);
                            }else if (endY < mStartY && reachFooter) {
                                refreshFooterHeight(middleSpace);
                            }
                        }
                    }

                    break;
                default:
                    break;
            }
        }

        return false;
    }

    /**
     * 初始化View 设置监听数据
     */
    private void initView(){
        /*
         * 设置显示手势上下拉回弹部分不出现蓝色彩色阴影
         */
        setOverScrollMode(View.OVER_SCROLL_NEVER);

        /*
         * 设置头尾分割线不起作用的
         */
        setHeaderDividersEnabled(false);
        setFooterDividersEnabled(false);

        /*
         * 默认初始化头尾视图
         */
        setPullHeaderView(createDefaultHeaderView());
        // After this and the previous call, both holders are non-null before any touch arrives,
        // which reachHeader, releaseHeader and the refresh methods rely on.
        setPullFooterView(createDefaultFooterView());

        /*
         * 设置自身的连接Touch ， Scroll 事件
         */
        super.setOnTouchListener(this);
        // Registered through super so the overridden setOnScrollListener does not store this view
        // as the caller's listener; onTouch receives events only through the registration just
        // above.
        super.setOnScrollListener(this);

        /*
         * 最大上下拉的高度，加载时候默认显示的高度
         */
        maxPullHeight = dip2px(100);
        // Converted here because dip2px needs the display density; until now these fields hold the
        // raw dp numbers 100 and 80.
        loadingPullHeight = dip2px(80);

        /*
         * 开启绘制缓存
         */
        super.setDrawingCacheEnabled(true);
    }

    /**
     * 创建默认的效果 PullRefresh
     * @return
     */
    private PullViewHolder createDefaultHeaderView(){
        // Builds a full-width container whose content row, a 30 dp progress bar beside a title, is
        // pinned 20 dp above the container's bottom edge while the container height changes.
        PullViewHolder viewHolder = new PullViewHolder();

        viewHolder.containerRelativeLayout = new RelativeLayout(getContext());
        viewHolder.containerRelativeLayout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout linearLayout = new LinearLayout(getContext());
        RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT ,RelativeLayout.LayoutParams.WRAP_CONTENT);
        linearParams.bottomMargin = dip2px(20);
        linearParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        linearParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        linearLayout.setLayoutParams(linearParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        viewHolder.contentView = linearLayout;
        linearLayout.setVisibility(View.GONE);

        viewHolder.containerRelativeLayout.addView(linearLayout);

        viewHolder.waittingProgressBar = new ProgressBar(getContext());
        viewHolder.waittingProgressBar.setLayoutParams(new LinearLayout.LayoutParams(dip2px(30),dip2px(30)));

        viewHolder.titleTextView = new TextView(getContext());
        viewHolder.titleTextView.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT ,RelativeLayout.LayoutParams.WRAP_CONTENT));
        viewHolder.titleTextView.setTextSize(15);

        linearLayout.addView(viewHolder.waittingProgressBar);
        linearLayout.addView(viewHolder.titleTextView);

        return viewHolder;
    }

    /**
     * 创建默认的效果 PullFooter
     * @return
     */
    private PullViewHolder createDefaultFooterView(){
        // Like the header, but the container starts at height 0 and the content row is pinned 20
        // dp below its top edge; setPullFooterView hides the content afterwards.
        PullViewHolder viewHolder = new PullViewHolder();

        viewHolder.containerRelativeLayout = new RelativeLayout(getContext());
        viewHolder.containerRelativeLayout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 0));

        LinearLayout linearLayout = new LinearLayout(getContext());
        RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT ,RelativeLayout.LayoutParams.WRAP_CONTENT);
        linearParams.topMargin = dip2px(20);
        linearParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        linearParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        linearLayout.setLayoutParams(linearParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        viewHolder.contentView = linearLayout;

        viewHolder.containerRelativeLayout.addView(linearLayout);

        viewHolder.waittingProgressBar = new ProgressBar(getContext());
        viewHolder.waittingProgressBar.setLayoutParams(new LinearLayout.LayoutParams(dip2px(30),dip2px(30)));

        viewHolder.titleTextView = new TextView(getContext());
        viewHolder.titleTextView.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT ,RelativeLayout.LayoutParams.WRAP_CONTENT));
        viewHolder.titleTextView.setTextSize(15);

        linearLayout.addView(viewHolder.waittingProgressBar);
        linearLayout.addView(viewHolder.titleTextView);

        return viewHolder;
    }

    /**
     * 判断是否到达顶部
     * @return
     */
    private boolean reachHeader(){
        // True only when no header hide is running, the mode enables the header, and either
        // getCount() is at most 2 or the header container's top is at or below the list's top
        // edge.
        return (!mAutoHidingHeader) && (mPullMode == PULL_MODE_HEADER || mPullMode == PULL_MODE_BOTH)? (getCount() <= 2? true : mHeaderViewHolder.containerRelativeLayout.getTop()>=0) : false;
    }

    /**
     * 判断是否到达尾部
     * @return
     */
    private boolean reachFooter(){
        // Mirror of reachHeader: the footer container's bottom must be at or above the list's
        // bottom edge, unless getCount() is at most 2.
        return (!mAutoHidingFooter) && (mPullMode == PULL_MODE_FOOTER || mPullMode == PULL_MODE_BOTH)? (getCount() <= 2? true : mFooterViewHolder.containerRelativeLayout.getBottom()<=getHeight()) : false;
    }

    /**
     * A header taller than maxPullHeight switches to loading, arms the one-time notification and
     * stamps the release time; at density 2 a release at 210 px starts loading, while exactly 200
     * px does not.
     */
    private synchronized void releaseHeader(){
        mStartY = 0;
        if(mHeaderViewHolder.containerRelativeLayout.getHeight()>maxPullHeight){
            mLoadingHeader = true;
            mNotifyHeader = true;
            mReleaseHeaderTime = Calendar.getInstance().getTimeInMillis();
        }
    }

    /**
     * Footer counterpart of releaseHeader; both reset mStartY, so the next pull measures from a
     * fresh start.
     */
    private synchronized void releaseFooter(){
        mStartY = 0;
        if(mFooterViewHolder.containerRelativeLayout.getHeight()>maxPullHeight){
            mLoadingFooter = true;
            mNotifyFooter = true;
            mReleaseFooterTime = Calendar.getInstance().getTimeInMillis();
        }
    }

    private synchronized void autoHideHeader(){

        // Returns when a hide is already running, since that task reads mLoadingHeader at every
        // step, or when the header is already collapsed.
        if(mAutoHidingHeader || mHeaderViewHolder.containerRelativeLayout.getHeight()==0){
            return;
        }

            mAutoHidingHeader = true;
            new AsyncTask<String, Integer,  Boolean>() {
                int height;

                @Override
                public void onPreExecute() {
                    // onPreExecute runs inside executeOnExecutor on the calling thread, so the
                    // start height is read there before the background work begins.
                    height = mHeaderViewHolder.containerRelativeLayout.getHeight();
                }

                @Override
                protected Boolean doInBackground(String... params) {
                    if (height > 0) {
                        // Shrinks by a tenth of the start height, at least 1 px, per 10 ms of busy
                        // waiting; a 300 px header takes ten steps of 30 px, about 100 ms.
                        int step = height/10;
                        if(step<=0) step = 1;
                        while (height > 0) {
                            height -= step;
                            if(height < 0) height = 0;

                            // While loading, the shrink stops at loadingPullHeight: at density 2 a
                            // 300 px header steps 270, 240, 210, 180, 150, then 150 is raised to
                            // 160 px, published, and the task ends.
                            if(mLoadingHeader && height<=loadingPullHeight){
                                    /*
                                     *  仅显示加载中的状态 的情况
                                     */
                                height = loadingPullHeight;
                                publishProgress(height);
                                return true;
                            }else{
                                publishProgress(height);
                            }
                            waitMillis(10);
                        }
                        return true;
                    }else{
                        return true;
                    }
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    // Runs on the UI thread, so every view change from the animation goes through
                    // refreshHeaderHeight there.
                    refreshHeaderHeight(values[0]);
                }

                @Override
                protected void onPostExecute(Boolean result) {

                    // Clearing the flag lets reachHeader return true again.
                    mAutoHidingHeader = false;

                    // The listener fires only once per loading release, so a later hide while
                    // still loading does not refresh twice.
                    if(mLoadingHeader && mNotifyHeader){
                        mNotifyHeader = false;
                        if(mListener!=null){
                            mListener.onPullHeaderReleased();
                        }
                    }
                }
            }.executeOnExecutor(mExecutor, new String[0]);

    }

    private synchronized void autoHideFooter(){

        if(mAutoHidingFooter || mFooterViewHolder.containerRelativeLayout.getHeight()==0){
            return;
        }

        // Same animation as autoHideHeader; here the start height is read when the task object is
        // created, also on the calling thread.
        mAutoHidingFooter = true;
        new AsyncTask<String, Integer,  Boolean>() {
            int height = mFooterViewHolder.containerRelativeLayout.getHeight();

            @Override
            protected Boolean doInBackground(String... params) {
                if (height > 0) {
                    int step = height/10;
                    if(step==0) step = 1;
                    while (height > 0) {
                        height-=step;
                        if(height < 0) height = 0;

                        // As on the header side, a loading footer stops at loadingPullHeight and
                        // the task ends there.
                        if(mLoadingFooter && height<=loadingPullHeight){
                                    /*
                                     *  仅显示加载中的状态 的情况
                                     */
                            height = loadingPullHeight;
                            publishProgress(height);
                            return true;
                        }else{
                            publishProgress(height);
                        }

                        waitMillis(10);
                    }
                    return true;
                }else{
                    return true;
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                refreshFooterHeight(values[0]);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                mAutoHidingFooter = false;
                // Notifies onPullFooterReleased once per loading release, as the header side does.
                if(mLoadingFooter && mNotifyFooter){
                    mNotifyFooter = false;
                    if(mListener!=null){
                        mListener.onPullFooterReleased();
                    }
                }
            }
        }.executeOnExecutor(mExecutor, new String[0]);

    }

    /**
     * Busy-waits on the background thread instead of sleeping; the loop ends only after the time
     * has passed and the counter, which wraps from 254 back to 0, is 0 again, so it may spin up to
     * 254 extra rounds.
     */
    private static void waitMillis(final long timeInMillis) {
        long t = System.currentTimeMillis();
        int n = 0;
        // 忙等待，直到超时且计数回到 0
        while (n != 0 || System.currentTimeMillis() - t < timeInMillis) {
            if (++n == 255) {
                n = 0;
            }
        }
    }


    /**
     * 更新显示数据
     * 高度超过 maxPullHeight 时提示释放
     * @param height
     */
    private void refreshHeaderHeight(int height) {

        // Height 0 hides the content so a collapsed row shows nothing; any other height shows it.
        if (height==0) {
            mHeaderViewHolder.contentView.setVisibility(View.GONE);
        } else {
            mHeaderViewHolder.contentView.setVisibility(View.VISIBLE);
        }

        // Loading outranks height: a loading header always shows the progress bar and loading
        // text; otherwise the text becomes the release prompt once height exceeds maxPullHeight.
        if(mLoadingHeader){
            mHeaderViewHolder.waittingProgressBar.setVisibility(View.VISIBLE);
            mHeaderViewHolder.titleTextView.setText(mLoadingTitleHeader);
        }else if (height>maxPullHeight) {
            mHeaderViewHolder.titleTextView.setText(mPullTitleHeader);
            mHeaderViewHolder.waittingProgressBar.setVisibility(View.GONE);
        } else{
            mHeaderViewHolder.titleTextView.setText(mTitleHeader);
            mHeaderViewHolder.waittingProgressBar.setVisibility(View.GONE);
        }

        // Writes the height into the container's existing layout params; setLayoutParams makes the
        // list lay the row out again at the new size.
        ViewGroup.LayoutParams layoutParams = mHeaderViewHolder.containerRelativeLayout.getLayoutParams();
        layoutParams.height = height;
        mHeaderViewHolder.containerRelativeLayout.setLayoutParams(layoutParams);
        mHeaderViewHolder.containerRelativeLayout.forceLayout();
    }

    /**
     * 更新显示数据
     * 高度超过 maxPullHeight 时提示释放
     * @param height  上拉高度
     */
    private void refreshFooterHeight(int height){

        // Same visibility, text and size rules as refreshHeaderHeight, applied to the footer.
        if (height==0) {
            mFooterViewHolder.contentView.setVisibility(View.GONE);
        } else {
            mFooterViewHolder.contentView.setVisibility(View.VISIBLE);
        }

        if(mLoadingFooter){
            mFooterViewHolder.titleTextView.setText(mLoadingTitleFooter);
            mFooterViewHolder.waittingProgressBar.setVisibility(View.VISIBLE);
        }else if (height>maxPullHeight) {
            mFooterViewHolder.titleTextView.setText(mPullTitleFooter);
            mFooterViewHolder.waittingProgressBar.setVisibility(View.GONE);
        }else{
            mFooterViewHolder.titleTextView.setText(mTitleFooter);
            mFooterViewHolder.waittingProgressBar.setVisibility(View.GONE);
        }

        ViewGroup.LayoutParams layoutParams = mFooterViewHolder.containerRelativeLayout.getLayoutParams();
        layoutParams.height = height;
        mFooterViewHolder.containerRelativeLayout.setLayoutParams(layoutParams);
        mFooterViewHolder.containerRelativeLayout.forceLayout();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Idle and fling both post delayed finish messages for any row that is not loading, so a
        // partly pulled row collapses; SCROLL_STATE_TOUCH_SCROLL changes nothing here.
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_IDLE:
                mScrollFlying = false;
                autoStopPulling();
                break;
            case OnScrollListener.SCROLL_STATE_FLING:
                mScrollFlying = true;
                autoStopPulling();
                break;

            default:
                break;
        }
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    private void autoStopPulling(){

        // A loading row keeps its loading height; for an idle row the message 500 ms later clears
        // an already false flag and calls autoHide, which returns at once if the row is 0 tall.
        if(!mLoadingHeader){
            Message msg = new Message();
            msg.what = MSG_TYPE_FINISH_LOADING_HEADER;
            mHandler.sendMessageDelayed(msg,500);
        }

        if(!mLoadingFooter){
            Message msg = new Message();
            msg.what = MSG_TYPE_FINISH_LOADING_FOOTER;
            mHandler.sendMessageDelayed(msg,500);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only forwards the call; pulling depends on touch events, not on scroll positions.
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
    /**
     * 把Devices dip 转换成pix 
     * @param dipValue 需要转换的值
     * @return 转换成类型的值
     */
    private int dip2px(float dipValue) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 20 dp at density 1.5 gives 30.5, truncated to 30 px.
        return (int) (dipValue * scale + 0.5f);
    } 
}
