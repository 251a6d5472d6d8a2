/*
 * Shows one group notice in a focusable popup that fills its parent and is centered on a given
 * view. Unlike the holders above, it manages its own PopupWindow: the constructor inflates and
 * wires everything, and each update stores the notice, fills the text views and shows the popup.
 * The more link opens the group's notice list, and OK calls ClientManager for the group before
 * calling the optional click listener.
 */
package com.sydenix.ubreath.patient.widget;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.actconsule.GroupNoticesActivity;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.data.GroupNoticeInfo;

import java.text.SimpleDateFormat;

public class GroupNoticePopupWindowHolder {
	private Context mContext;
	private View   view;
	private PopupWindow mPop;
	private GroupNoticeInfo mNotice;
	
	private TextView titleTextView;
	private TextView contentTextView;
	private TextView doctorNameTextView;
	private TextView timeTextView;
	private TextView  moreTextView;
	private TextView okButton;
	
	private View   frameView;
	private OnClickListener mClickListener;
	
	public GroupNoticePopupWindowHolder(Context context) {
		mContext = context;
		initView();
		initOnAction();
	}
	
	/**
	 * A null parent does nothing and leaves mNotice as it was. notice must be non-null, because
	 * initData and both buttons read it.
	 */
	public void update(View parentView,GroupNoticeInfo notice){
		if(parentView != null){
			mNotice = notice;
			initData();
			
			mPop.showAtLocation(parentView, Gravity.CENTER, 0, 0);
			mPop.update();
		}
	}
	
	public void setOnClickListener(OnClickListener listener){
		mClickListener = listener;
	}
	public void dismiss(){
		mPop.dismiss();
	}

	protected void initView() {
		view = LayoutInflater.from(mContext).inflate(R.layout.popupwindow_group_notice, null);
		mPop = new PopupWindow(view);
		mPop.setWidth(LayoutParams.MATCH_PARENT);
		mPop.setHeight(LayoutParams.MATCH_PARENT);
		mPop.setFocusable(true);
		
		titleTextView = (TextView) view.findViewById(R.id.tv_title);
		contentTextView = (TextView) view.findViewById(R.id.tv_content);
		doctorNameTextView = (TextView) view.findViewById(R.id.tv_doctor_name);
		timeTextView = (TextView) view.findViewById(R.id.tv_time);
		moreTextView = (TextView) view.findViewById(R.id.tv_more);
		okButton = (TextView) view.findViewById(R.id.tv_ok);
		frameView = (View) view.findViewById(R.id.ll_frame);
	}

	protected void initOnAction() {
		moreTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// Passes the group id under the extra key "group_id"; mNotice is read here, so
				// update must have run first.
				Intent intent = new Intent(mContext,GroupNoticesActivity.class);
				intent.putExtra("group_id", mNotice.getGroupId());
				mContext.startActivity(intent);
			}
		});
		
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Calls setAllGroupNoticeUnread with false for this notice's group before
				// dismissing. The listener then receives the inflated root view, not the OK text
				// view.
				ClientManager.getIntance().setAllGroupNoticeUnread(mNotice.getGroupId(), false);
				dismiss();
				if(mClickListener != null)
					mClickListener.onClick(view);
			}
		});
	}
	
	protected void initData(){
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		titleTextView.setText(mNotice.getTitle());
		doctorNameTextView.setText(mNotice.getDoctorName());
		// getTime is treated as seconds and multiplied by 1000L. The long literal keeps the
		// product out of int overflow, so 1,500,000,000 becomes 1,500,000,000,000 ms, which is
		// shown as a date only.
		timeTextView.setText(format.format(mNotice.getTime()*1000L));
		contentTextView.setText(mNotice.getContent());
	}

}
