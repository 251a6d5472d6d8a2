/*
 * Shows a focusable popup that fills its parent and holds a DatePicker, then reports the chosen
 * day to mListener. onCreateView creates pw, initView finds the widgets inside pw's content view,
 * and initOnViewAction wires the clicks, so pw must exist before the other two run. The date
 * setters use dp_date and work only after initView.
 */
package com.sydenix.ubreath.patient.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.DatePicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sydenix.ubreath.patient.R;

import java.util.Calendar;

public class DatePopupWindowHolder extends PopupWindowHolder{
	
	protected DatePicker dp_date;
	
	public DatePopupWindowHolder(Context context) {
		super(context);
	}

	@Override
	public void onCreateView(Context context) {
		view = LayoutInflater.from(context).inflate(R.layout.popupwindow_date_picker, null);
		pw = new PopupWindow(view);
		pw.setWidth(LayoutParams.MATCH_PARENT);
		pw.setHeight(LayoutParams.MATCH_PARENT);
		pw.setFocusable(true);
	}
	
	/**
	 * Caps selection at the current instant, so days after today cannot be picked.
	 */
	public void setUnSelectFuture(){
		dp_date.setMaxDate(Calendar.getInstance().getTimeInMillis());
	}
	public void setUnSelectPass(){
		// Floors selection at midnight of today in the default time zone rather than at the
		// current instant, so today stays selectable.
		Calendar minCal = Calendar.getInstance();
		minCal.set(Calendar.HOUR_OF_DAY, 0);
		minCal.set(Calendar.MINUTE, 0);
		minCal.set(Calendar.SECOND,0);
		minCal.set(Calendar.MILLISECOND,0);
		dp_date.setMinDate(minCal.getTimeInMillis());
	}
	public void setSelectTime(long time){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		// Calendar and DatePicker both count months from 0, so the month passes straight through.
		dp_date.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), null);
	}
	@Override
	protected void initView() {
		tv_pop_cancel = (TextView) 	pw.getContentView().findViewById(R.id.tv_pop_cancel);
		tv_pop_ok     = (TextView) 	pw.getContentView().findViewById(R.id.tv_pop_ok);
		tv_pop_title  = (TextView) 	pw.getContentView().findViewById(R.id.tv_pop_title);
		dp_date       = (DatePicker)pw.getContentView().findViewById(R.id.dp_date);
		v_mask = 					pw.getContentView().findViewById(R.id.v_mask);
	}
	@Override
	protected void initOnViewAction() {
		tv_pop_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pw.dismiss();
				if(mListener != null){
					// Rebuilds the picked day at 00:00:00.000 local time, so every pick of the
					// same day yields the same value. The listener gets it as an epoch-millisecond
					// string and must parse it back.
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.YEAR, dp_date.getYear());
					cal.set(Calendar.MONTH,dp_date.getMonth());
					cal.set(Calendar.DATE,  dp_date.getDayOfMonth());
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND,0);
					cal.set(Calendar.MILLISECOND,0);
					mListener.onSelect(Long.toString(cal.getTimeInMillis()));
				}
				
			}
		});
		tv_pop_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pw.dismiss();
				if(mListener != null){
					mListener.onCancel();
				}
			}
		});
		// The cancel text and the mask share this listener, so tapping outside the panel reports
		// onCancel too.
		OnClickListener cancelListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pw.dismiss();
				if(mListener != null){
					mListener.onCancel();
				}
			}
		};
		tv_pop_cancel.setOnClickListener(cancelListener);
		v_mask.setOnClickListener(cancelListener);
	}

}
