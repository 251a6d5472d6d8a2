/*
 * Runs a full-screen popup with a TimePicker, an OK button, a cancel button and a tap-to-dismiss
 * mask, built on PopupWindowHolder's inherited pw, view, text views and mListener. onCreateView
 * inflates the layout and creates the window; initView then finds the child views in pw's content
 * view, so it needs pw first. initOnViewAction wires the buttons, and setSelectTime needs tp_time
 * from initView. OK reports the picked hour and minute to mListener as a millisecond string;
 * cancel and mask taps report onCancel.
 */
package com.sydenix.ubreath.patient.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sydenix.ubreath.patient.R;

import java.util.Calendar;

/**
 * 时间类型底部弹出提示框
 */
public class TimePopupWindowHolder extends PopupWindowHolder {

	protected TimePicker tp_time;
	
	public TimePopupWindowHolder(Context context) {
		super(context);
	}
	
	@Override
	public void onCreateView( Context context )
    {
         view = LayoutInflater.from( context ).inflate( R.layout.popupwindow_time_picker, null );
         pw = new PopupWindow( view );
         pw.setWidth( ViewGroup.LayoutParams.MATCH_PARENT );
         pw.setHeight( ViewGroup.LayoutParams.MATCH_PARENT );
         // A focusable popup takes input focus while it is shown.
         pw.setFocusable( true );
    }
	
	/**
	 * Only the hour and minute of the timestamp reach the picker, read in the default time zone;
	 * the date is dropped.
	 */
	public void setSelectTime( long time )
    {
		Calendar c = Calendar.getInstance();
    	c.setTimeInMillis( time );
    	tp_time.setCurrentHour( c.get( Calendar.HOUR_OF_DAY ) );
    	tp_time.setCurrentMinute( c.get( Calendar.MINUTE ) );
    }
	/** 初始化View控件 */
	@Override
	protected void initView(){
		tv_pop_cancel = (TextView) pw.getContentView().findViewById(R.id.tv_pop_cancel);
		tv_pop_ok = (TextView) pw.getContentView().findViewById(R.id.tv_pop_ok);
		tv_pop_title = (TextView) pw.getContentView().findViewById(R.id.tv_pop_title);
		tp_time = (TimePicker) pw.getContentView().findViewById(R.id.tp_time);
		v_mask = pw.getContentView().findViewById( R.id.v_mask );
	}
	/** 设置控件点击事件 */
	@Override
	protected void initOnViewAction()
	{
	    tv_pop_ok.setOnClickListener(new View.OnClickListener() {
	        @SuppressWarnings("deprecation")
			@Override
	        public void onClick(View v)
	        {
	            pw.dismiss();
	            if (mListener != null)
	            {
	                Calendar c = Calendar.getInstance();
	                // Starting from epoch millis 0 makes the result a time of day on the epoch
	                // date in the default zone; in UTC, 08:30 gives 30600000.
	                c.setTimeInMillis( 0 );
	                c.set( Calendar.HOUR_OF_DAY, tp_time.getCurrentHour() );
	                c.set( Calendar.MINUTE, tp_time.getCurrentMinute() );
	                c.set( Calendar.SECOND, 0 );
	                mListener.onSelect( Long.toString( c.getTimeInMillis() ) );
	            }
	        }
	    });
	
	    tv_pop_cancel.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            pw.dismiss();
	            if (mListener != null)
	            {
	                mListener.onCancel();
	            }
	        }
	    });
	    
	    View.OnClickListener backListener = new View.OnClickListener() 
	    {
            @Override
            public void onClick( View v ) 
            {
                pw.dismiss();
                if( mListener != null )
                {
                    mListener.onCancel();
                }         
            }
        };

        // Replaces the cancel listener set above, so both the cancel button and the mask run
        // backListener, which dismisses the popup and calls onCancel.
        tv_pop_cancel.setOnClickListener( backListener );	    
	    v_mask.setOnClickListener(backListener);
	    
	}
}
