/*
 * Turns a horizontal row into a list item that can be dragged left to reveal its trailing
 * children, then animates it fully open or closed on release. The first child fills the row; the
 * widths of the other children set how far it can scroll. onTouchEvent records a drag, moves the
 * row while dragging, and on release hands off to autoSlideTo. autoSlideTo runs an AutoSlideTask
 * that steps scrollX toward a target. When the parent is a ListView, pressing one row locks the
 * other SlideView rows and closes them, and releasing unlocks them; a short tap is forwarded as a
 * ListView item click.
 */
package com.sydenix.ubreath.patient.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 侧滑删除自定义View，可进行列表左右滑动删除
 */
public class SlideView extends LinearLayout {
	
	/**
	 * All SlideViews share one pool of three threads for their slide animations; the steps run off the
	 * UI thread, and each position is handed back to the UI thread.
	 */
	private static Executor 	mExecutor = Executors.newFixedThreadPool(3); // 固定三个线程来执行任务  
	
	/**
	 * Together with startY and startScrollX, captured on ACTION_DOWN so later moves are measured
	 * from the press point and the scroll offset at that moment.
	 */
	private int startX;//按下时的x
	private int startY;//按下时的y
	private int startScrollX;//开始的时候已经移动了的ScrollX
	
    /** x轴允许移动的最小宽度 */
    private int minScrollWidthX = 30;
    /** y轴允许移动的最小值，小于此值视为点击 */
    private int minScrollWidthY = 10;
    /** 可滑动的最大ScrollX */
    private int maxScrollX = 0;
    /** 整个过程最大移动位移 */
    private boolean slidable = true;
    /** 是否被锁定，锁定时不能滑动 */
    private boolean slideLock = false;
    /** 判断是否可以点击 */
    private boolean clickable = true;
    /** 整个过程最大移动位移 */
    private int maxMovingDistance = 0;
    
    /** 自动滑动任务 */
    private AutoSlideTask mAutoSlideTask = null;
	/* 自动滑动 */
	private synchronized void autoSlideTo( int scrollX )
	{
		// Only one task per view is meant to move it, so the old one is told to stop; it exits at
		// its next loop check rather than at once.
		if( mAutoSlideTask != null )
		{
			mAutoSlideTask.stopTask();
		}
		
		// If the row already sits at the target, no task is started and any previous task stays
		// stopped.
		if( getScrollX() != scrollX )
		{
			//调用自定义的滑动Task进行滑动
			mAutoSlideTask = new AutoSlideTask( scrollX );
			mAutoSlideTask.executeOnExecutor(mExecutor, new String[0]);
		}		
	}
	
    /** 初始化数据 */
    private void init() 
    {
        //设置横向
        super.setOrientation(LinearLayout.HORIZONTAL);
        
        // Only acts when children already exist at construction time; otherwise the width of the
        // first child is not changed here.
        if (super.getChildCount() != 0)
        {
        	// 设置第一个子控件的宽度填充整个界面
        	View content = super.getChildAt(0);
        	ViewGroup.LayoutParams lp = content.getLayoutParams();
        	lp.width = LayoutParams.FILL_PARENT;
        	content.setLayoutParams(lp);
        	getParent().requestDisallowInterceptTouchEvent(true);
        }
    }
    /** 处理侧滑触摸事件 */
    public boolean onTouchEvent(MotionEvent event) 
    {
    	// A locked row ignores touches while another row is being dragged; see autoHideOthers and
    	// releaseOtherSlides.
    	if( !slidable || slideLock )
    	{
    		return false;
    	}
    	
    	// Computed lazily on the first touch because child widths are only known after layout, and
    	// cached from then on; e.g. two buttons of 80 and 120 px give 200.
    	if( maxScrollX == 0 )
    	{
	        //计算除了第一个内容控件以外可移动的最大值
	        for (int i = 1; i < super.getChildCount(); i++) 
	        {
	            maxScrollX += super.getChildAt(i).getWidth();
	        }	   		
    	}

        switch (event.getAction()) 
        {
        case MotionEvent.ACTION_DOWN:
        	startX = (int) event.getX();
            startY = (int) event.getY();
            startScrollX = super.getScrollX();
           	// Locks every other SlideView row in the ListView and slides it shut, so only the
           	// pressed row can be open.
           	autoHideOthers();//如果别的控件是打开的，则自动关闭
            getParent().requestDisallowInterceptTouchEvent(true);//解决父控件上下滚动时侧滑控件不能完成侧滑的问题
            maxMovingDistance = 0;
            clickable = true;
        	break;
        case MotionEvent.ACTION_MOVE:
        	int itemWidth = Math.abs( startX - (int)event.getX() ); 
            int itemHeight = Math.abs( startY - (int)event.getY() );
            // Keeps the largest move on either axis over the whole gesture; the release branch
            // uses it to tell a tap from a drag.
            maxMovingDistance = Math.max( itemWidth, maxMovingDistance );
            maxMovingDistance = Math.max( itemHeight, maxMovingDistance );
            //解决父控件上下滚动时侧滑控件不能完成侧滑的问题
            if(getScrollX() == 0&&itemHeight>=minScrollWidthY&&itemWidth<minScrollWidthX){
            	// A mostly vertical move on a closed row gives the touch back to the ListView so
            	// it can scroll; e.g. 15 px down and 5 px across while scrollX is 0.
            	getParent().requestDisallowInterceptTouchEvent(false);
            }
            
            // No manual scrolling while an auto-slide is still running (mStop is false), or before
            // the finger has moved more than 30 px across.
            if( (mAutoSlideTask != null && !mAutoSlideTask.mStop) || itemWidth<= minScrollWidthX )
    		{
            }
    		else
    		{
                //计算变换后的ScrollX
    			setScrollX(startX - (int) event.getX() + startScrollX);
    		}
        	break;
        // ACTION_UP and ACTION_CANCEL, and any other action, end the gesture here.
        default:
        	releaseOtherSlides();
        	getParent().requestDisallowInterceptTouchEvent(false);

            // Snaps to whichever end is nearer; with maxScrollX 200, a release at 120 opens to 200
            // and one at 80 closes to 0.
            if (getScrollX() < maxScrollX/2) 
            {
            	autoSlideTo( 0 );
            }
            else
            {
            	autoSlideTo( maxScrollX );
            }
            //移动距离小于最小距离并且可点，则认定此次为点击事件
            if( maxMovingDistance < minScrollWidthY && clickable )
            {
            	clickable = false;
            	//触发父listview的点击事件
            	onParentTouchEvent(event);
                // Returning false after a tap reports the event as not consumed.
                return false; 
            }
        	break;
        }

        return true;
    }

    /** 重设滑动值 */
    public void setScrollX(int value)
    {
        // Negative values are ignored and larger ones are clamped; with maxScrollX 200, 250
        // becomes 200 and -10 leaves the scroll unchanged.
        if (value >= 0) 
        {
            super.setScrollX(value > maxScrollX ? maxScrollX : value);
        }
    }

    private void onParentTouchEvent(MotionEvent event)
    {
        if (getParent() instanceof ListView) 
        {
            ListView listView = (ListView) getParent();
            
        	hideSlide();
            
            if (listView.getOnItemClickListener() != null) 
            {
                int position = listView.getPositionForView(SlideView.this);
                // The item ID is the adapter position shifted by the ListView's header count.
                int itemID = position +listView.getHeaderViewsCount();
                listView.getOnItemClickListener().onItemClick(listView, SlideView.this, position, itemID);
            } 
            else 
            {
                // Without an item click listener the tap falls back to this view's own click
                // listener.
                this.callOnClick();
            }
        }
    }
    
    /**
     * 自动隐藏其他的打开的插件
     */
    private void autoHideOthers()
    {
    	if (getParent() instanceof ListView) 
    	{
    		ListView parentView = (ListView) getParent();
    		for (int i = 0; i < parentView.getChildCount(); i++) 
    		{
    			View itemView = parentView.getChildAt(i);
    			if (itemView != this && itemView instanceof SlideView) 
    			{
    				((SlideView)itemView).slideLock = true;
    				((SlideView)itemView).autoSlideTo( 0 );
    			}
    		}
    	}
    }
    /**
     * 释放其他的打开的插件
     */
    private void releaseOtherSlides()
    {
    	if (getParent() instanceof ListView) 
    	{
    		ListView parentView = (ListView) getParent();
    		for (int i = 0; i < parentView.getChildCount(); i++) 
    		{
    			// Undoes the lock set by autoHideOthers so the other rows respond to touch again.
    			View itemView = parentView.getChildAt(i);
    			if (itemView != this && itemView instanceof SlideView) 
    			{
    				((SlideView)itemView).slideLock = false;
    			}
    		}
    	}
    }

	public SlideView(Context context) 
	{
		super(context);
		
		init();
	}
	
	public SlideView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		init();
	}
	
	public SlideView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
        
        init();
	}

	/** 隐藏侧滑删除 */
	public void hideSlide() 
	{
		autoSlideTo( 0 );
	}

	public void setSlidable( boolean slidable ) 
	{
		this.slidable = slidable;
	}
	
	/** 自定义的自动侧滑滑动Task */
	private class AutoSlideTask extends AsyncTask<String, Integer, String>
	{
		int mTargetScrollX;
		int mScrollX;
		boolean mStop = false;
		
		public AutoSlideTask( int targetScrollX )
		{
			this.mTargetScrollX = targetScrollX;
			// The start point is read once when the task is created; the task keeps its own
			// running copy.
			this.mScrollX = getScrollX();
		}
		
		/** 停止该Task */
		public void stopTask()
		{
			mStop = true;
		}
		
		@Override
		protected String doInBackground(String... params) 
		{
			int step;
			int dis;
			for( ; ; )
			{
				if( mStop )
				{
					break;
				}
				
				step = 30;
				dis = mTargetScrollX - mScrollX;
				int abDis = Math.abs( dis );
				// Steps shrink near the target so the slide eases in and lands exactly; from 0 to
				// 87 the positions are 30, 60, 70, 80, 85, 86, 87.
				if( abDis < 5 )
				{
					step = 1;
				}
				else if( abDis < 10 )
				{
					step = 5;
				}
				else if( abDis < 30 )
				{
					step = 10;
				}
				
				if( dis < 0 )
				{
					step = -1 * step;
				}
				mScrollX += step;
				
				publishProgress(new Integer[]{mScrollX});//调用onProgressUpdate()，通过setScrollX方法显示，执行在UI线程
								
				//如果移动到了目标值则自动中断
				if( mScrollX == mTargetScrollX )
				{
					break;
				}
				
				//睡眠
				try 
				{
					// About 15 ms between steps sets the animation speed; an interrupt is only
					// logged and the loop carries on.
					Thread.sleep( 15 );
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}//end for
			// Marks the task finished even after a normal arrival, so onTouchEvent allows manual
			// dragging again.
			mStop = true;
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			//UI线程
			setScrollX( values[0] );
		}
		@Override 
	    protected void onPostExecute(String result) {	        
	    }
	}//end class  
}//end class
