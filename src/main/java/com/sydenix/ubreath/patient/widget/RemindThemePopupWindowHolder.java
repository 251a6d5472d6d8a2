/*
 * Shows a full-screen focusable popup with three reminder themes and reports the choice to the
 * inherited listener. onCreateView builds the PopupWindow from the layout, initView looks up its
 * views through pw and so needs onCreateView to have run first, and initOnViewAction wires the
 * clicks.
 */
package com.sydenix.ubreath.patient.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sydenix.ubreath.patient.R;

public class RemindThemePopupWindowHolder extends PopupWindowHolder {
	private TextView tv_outpatient_visit;
	private TextView tv_check;
	private TextView tv_hospitalize;
	private TextView tv_cancel;

	public RemindThemePopupWindowHolder(Context context) {
		super(context);
	}

	@Override
	public void onCreateView(Context context) {
		// The view is inflated without a parent; MATCH_PARENT both ways makes the popup fill its
		// window, and focusable lets it take focus and key input.
		view = LayoutInflater.from(context).inflate(R.layout.popupwindow_remind_theme, null);
		pw = new PopupWindow(view);
		pw.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		pw.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		pw.setFocusable(true);
	}

	@Override
	protected void initView() {
		// tv_pop_cancel and tv_cancel both look up R.id.tv_cancel, so they refer to the same view.
		tv_pop_cancel = (TextView) pw.getContentView().findViewById(R.id.tv_cancel);
		tv_outpatient_visit = (TextView) pw.getContentView().findViewById(R.id.tv_outpatient_visit);
		tv_check = (TextView) pw.getContentView().findViewById(R.id.tv_check);
		tv_hospitalize = (TextView) pw.getContentView().findViewById(R.id.tv_hospitalize);
		tv_cancel = (TextView) pw.getContentView().findViewById(R.id.tv_cancel);
		v_mask = pw.getContentView().findViewById(R.id.v_mask);
	}

	@Override
	protected void initOnViewAction() {
		// Each option dismisses the popup before reporting its key string, so the listener runs
		// with the window already closed.
		tv_hospitalize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pw.dismiss();
				if (mListener != null) {
					mListener.onSelect("hospitalize");
				}
			}
		});

		tv_outpatient_visit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pw.dismiss();
				if (mListener != null) {
					mListener.onSelect("outpatient_visit");
				}
			}
		});

		tv_check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pw.dismiss();
				if (mListener != null) {
					mListener.onSelect("check");
				}
			}
		});

		// One listener serves the cancel text and the mask, so tapping the mask reports onCancel
		// just as the cancel button does.
		View.OnClickListener cancelListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pw.dismiss();
				if (mListener != null) {
					mListener.onCancel();
				}
			}
		};
		tv_pop_cancel.setOnClickListener(cancelListener);
		v_mask.setOnClickListener(cancelListener);
		tv_cancel.setOnClickListener(cancelListener);
	}

}
