package com.sydenix.ubreath.patient.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewFlow that keeps its parent and a ViewPager from taking its swipes.
 */
public class MyViewFlow extends ViewFlow {
	private ViewPager mPager;
	
	public MyViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Instantiates a new ViewFlow with the default side buffer size.
	 * 
	 * @param context
	 *            the context
	 */
	public MyViewFlow(Context context) {
		super(context);
	}

	/**
	 * Instantiates a new ViewFlow with the given side buffer size.
	 * 
	 * @param context
	 *            the context
	 * @param sideBuffer
	 *            the side buffer size
	 */
	public MyViewFlow(Context context, int sideBuffer) {
		super(context, sideBuffer);
	}
	
	public void setViewPager(ViewPager pager) {
		mPager = pager;
	}
	
    @Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
    	switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Every gesture stage re-sends the request to both views. setViewPager must be called
			// before any touch arrives.
			getParent().requestDisallowInterceptTouchEvent(true);
			mPager.requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			getParent().requestDisallowInterceptTouchEvent(true);
	    	mPager.requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_CANCEL:
			getParent().requestDisallowInterceptTouchEvent(true);
	    	mPager.requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_UP:
			getParent().requestDisallowInterceptTouchEvent(true);
	    	mPager.requestDisallowInterceptTouchEvent(true);
			break;
		default:
			break;
		}
		
		// Whether to intercept is still decided by ViewFlow itself.
		return super.onInterceptTouchEvent(ev);
	}
}
