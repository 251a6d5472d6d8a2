/*
 * Shows a focusable popup that fills its parent, with a delete button and a cancel button, and
 * reports which one was pressed to mListener.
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
 * 执行删除动作popup
 */
public class DeletePopupWindowHolder extends PopupWindowHolder{
	private Button bt_delete;
	private Button bt_cancel;
	
	public DeletePopupWindowHolder(Context context) {
		super(context);
	}

	@Override
	public void onCreateView(Context context) {
		view = LayoutInflater.from(context).inflate(R.layout.popupwindow_delete, null);
		pw = new PopupWindow(view);
		pw.setWidth(LayoutParams.MATCH_PARENT);
		pw.setHeight(LayoutParams.MATCH_PARENT);
		pw.setFocusable(true);
	}
	
	/**
	 * Changes only the delete button's text; call it after initView, since bt_delete is null until
	 * then.
	 */
	public void setDeleteTitle(String title){
		bt_delete.setText(title);
	}

	@Override
	protected void initView() {
		bt_delete = (Button) 	pw.getContentView().findViewById(R.id.bt_delete);
		bt_cancel = (Button)    pw.getContentView().findViewById(R.id.bt_cancel);
		v_mask    = 			pw.getContentView().findViewById(R.id.v_mask);
	}
	@Override
	protected void initOnViewAction() {
		bt_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses before notifying, then passes the fixed string "delete" to onSelect; a
				// custom title never changes that string.
				pw.dismiss();
				if(mListener != null){
					mListener.onSelect("delete");
				}
				
			}
		});
		
		// The cancel button and the mask share this listener, so tapping outside the panel also
		// reports onCancel.
		OnClickListener cancelListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pw.dismiss();
				if(mListener != null){
					mListener.onCancel();
				}
			}
		};
		bt_cancel.setOnClickListener(cancelListener);
		v_mask.setOnClickListener(cancelListener);
	}

}
