/*
 * Shows a focusable popup that fills its parent, with three PickerView wheels for a day, an hour
 * and a minute. initView both finds the widgets and fills the wheels: 100 day labels starting from
 * the current day, hours 00 to 23 and minutes 00 to 59. It then preselects today and the current
 * hour and minute. Cancel and a tap on the mask dismiss the popup and report onCancel.
 */
package com.sydenix.ubreath.patient.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 日期时间选择
 */
public class DateTimePopupWindowHolder extends PopupWindowHolder{
	private PickerView datePickerView;
	private PickerView hourPickerView;
	private PickerView minutePickerView;
	
	/**
	 * The instant at which the day list was built; day index 0 is the day that contains it.
	 */
	private long mStartTime;
	private List<String> mDateData;
	
	public DateTimePopupWindowHolder(Context context) {
		super(context);
	}

	@Override
	public void onCreateView(Context context) {
		view = LayoutInflater.from(context).inflate(R.layout.popupwindow_date_time_picker, null);
		pw = new PopupWindow(view);
		pw.setWidth(LayoutParams.MATCH_PARENT);
		pw.setHeight(LayoutParams.MATCH_PARENT);
		pw.setFocusable(true);
	}

	@Override
	protected void initView() {
		tv_pop_cancel = (TextView) 	pw.getContentView().findViewById(R.id.tv_pop_cancel);
		tv_pop_ok     = (TextView) 	pw.getContentView().findViewById(R.id.tv_pop_ok);
		tv_pop_title  = (TextView) 	pw.getContentView().findViewById(R.id.tv_pop_title);
		datePickerView= (PickerView)pw.getContentView().findViewById(R.id.pv_date);
		hourPickerView= (PickerView)pw.getContentView().findViewById(R.id.pv_hour);
		minutePickerView= (PickerView)pw.getContentView().findViewById(R.id.pv_minutes);
		
		v_mask = 					pw.getContentView().findViewById(R.id.v_mask);
		
		mStartTime = Calendar.getInstance().getTimeInMillis();
		// 24*60*60*1000 = 86,400,000 fits in an int before widening to long, so each step adds
		// exactly one day of milliseconds.
		long dayTime = 24*60*60*1000;
		SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy年MM月dd日");
		long time = mStartTime;
		Calendar cal = Calendar.getInstance();
		mDateData = new ArrayList<String>();
		// Each label is a year-month-day date plus a weekday string that CommonUtils derives from
		// DAY_OF_WEEK. cal is moved to the same instant first, so both parts describe one day.
		for(int i=0;i<100;i++){
			cal.setTimeInMillis(time);
			mDateData.add(mDateFormat.format(time)+" "+CommonUtils.getWeekDayString(cal.get(Calendar.DAY_OF_WEEK)));
			time+=dayTime;
		}
		datePickerView.setData(mDateData);
		
		List<String> hourData = new ArrayList<String>();
		// Hours and minutes are zero-padded to two digits so these labels match the strings used
		// for preselection below.
		for(int i=0;i<24;i++){
			hourData.add(String.format("%02d", i));
		}
		hourPickerView.setData(hourData);
		
		List<String> minuteData = new ArrayList<String>();
		for(int i=0;i<60;i++){
			minuteData.add(String.format("%02d", i));
		}
		minutePickerView.setData(minuteData);
		
		datePickerView.setSelected(0);
		Calendar curCal = Calendar.getInstance();
		// Selection is by label text, so a current hour of 9 and minute of 5 become "09" and "05"
		// to match the padded entries.
		hourPickerView.setSelected(String.format("%02d", curCal.get(Calendar.HOUR_OF_DAY)));
		minutePickerView.setSelected(String.format("%02d", curCal.get(Calendar.MINUTE)));
	}
	@Override
	protected void initOnViewAction() {
		tv_pop_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pw.dismiss();
				if(mListener != null){
					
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
