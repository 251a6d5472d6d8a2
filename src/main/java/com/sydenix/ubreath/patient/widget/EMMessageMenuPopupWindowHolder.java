/*
 * Shows a focusable message menu popup that fills its parent, with resend, forward, copy, revoke
 * and delete buttons, each paired with a layout view. The setCan methods toggle the resend, copy,
 * revoke and forward layouts. update passes on to the base update only when at least one of those
 * four buttons is not GONE. Every button reports a fixed result string through publishResult, and
 * a tap on the mask reports onCancel.
 */
package com.sydenix.ubreath.patient.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.sydenix.ubreath.patient.R;

/**
 * popup弹出消息选中菜单
 */
public class EMMessageMenuPopupWindowHolder extends PopupWindowHolder{
	/**
	 * The buttons carry the click listeners; the ll_ layouts are the views whose visibility the
	 * setCan methods switch.
	 */
	private Button resentButton;
	private Button forwardButton;
	private Button copyButton;
	private Button revokeButton;
	private Button deleteButton;
	private View   resentLayout;
	private View   forwardLayout;
	private View   copyLayout;
	private View   revokeLayout;
	private View   deleteLayout;

	public EMMessageMenuPopupWindowHolder(Context context) {
		super(context);
	}

	@Override
	public void onCreateView(Context context) {
		view = LayoutInflater.from(context).inflate(R.layout.popupwindow_msg_menu, null);
		pw = new PopupWindow(view);
		pw.setWidth(LayoutParams.MATCH_PARENT);
		pw.setHeight(LayoutParams.MATCH_PARENT);
		pw.setFocusable(true);
	}
	@Override
	public void update(View parentView) {
		// The base update is skipped when resend, forward, copy and revoke are all GONE; the
		// delete button's visibility is not part of this test.
		if( !(resentButton.getVisibility() == View.GONE && forwardButton.getVisibility() == View.GONE 
			&& copyButton.getVisibility() == View.GONE && revokeButton.getVisibility() == View.GONE )){
			super.update(parentView);
		}
	}
	/**
	 * Each setCan method maps true to VISIBLE and false to GONE, so a hidden row takes no space in
	 * the menu. The layouts exist only after initView.
	 */
	public void setCanResent(boolean canResent){
		if(canResent)
			resentLayout.setVisibility(View.VISIBLE);
		else
			resentLayout.setVisibility(View.GONE);
	}
	
	public void setCanCopy(boolean canCopy){
		if(canCopy)
			copyLayout.setVisibility(View.VISIBLE);
		else
			copyLayout.setVisibility(View.GONE);
	}
	public void setCanRevoke(boolean canRevoke){
		if(canRevoke)
			revokeLayout.setVisibility(View.VISIBLE);
		else
			revokeLayout.setVisibility(View.GONE);
	}
	public void setCanForword(boolean canForword){
		if(canForword)
			forwardLayout.setVisibility(View.VISIBLE);
		else
			forwardLayout.setVisibility(View.GONE);
	}

	@Override
	protected void initView() {
		resentButton 	= (Button) 	pw.getContentView().findViewById(R.id.bt_resent);
		forwardButton   = (Button)  pw.getContentView().findViewById(R.id.bt_forward);
		copyButton   	= (Button)  pw.getContentView().findViewById(R.id.bt_copy);
		revokeButton    = (Button)  pw.getContentView().findViewById(R.id.bt_revoke);
		deleteButton    = (Button)  pw.getContentView().findViewById(R.id.bt_delete);
		v_mask    		= 			pw.getContentView().findViewById(R.id.v_mask);
		
		resentLayout	= 			pw.getContentView().findViewById(R.id.ll_resent);
		forwardLayout	= 			pw.getContentView().findViewById(R.id.ll_forward);
		copyLayout		= 			pw.getContentView().findViewById(R.id.ll_copy);
		revokeLayout	= 			pw.getContentView().findViewById(R.id.ll_revoke);
		deleteLayout	= 			pw.getContentView().findViewById(R.id.ll_delete);
	}
	@Override
	protected void initOnViewAction() {
		// The result strings are "resent", "forward", "copy", "revoke" and "delete"; the listener
		// must compare against these exact spellings.
		resentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				publishResult("resent");
			}
		});
		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				publishResult("forward");
			}
		});
		copyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				publishResult("copy");
			}
		});
		revokeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				publishResult("revoke");
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				publishResult("delete");
			}
		});
		
		// The mask is the only way to cancel, since this menu has no cancel button.
		OnClickListener cancelListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pw.dismiss();
				if(mListener != null){
					mListener.onCancel();
				}
			}
		};
		v_mask.setOnClickListener(cancelListener);
	}
	
	private void publishResult(String result){
		// Dismisses first, so the popup is already closing when the listener handles the result.
		pw.dismiss();
		if(mListener != null){
			mListener.onSelect(result);
		}
	}

}
