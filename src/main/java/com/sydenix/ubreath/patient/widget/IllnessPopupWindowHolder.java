/*
 * Shows a full-screen popup asking a first-time visitor to pick an illness and reports the choice
 * through the listener inherited from PopupWindowHolder. onCreateView inflates the layout into
 * view and creates pw, initView looks up the buttons and mask inside view, and initOnViewAction
 * wires their clicks, so each step must run after the one before it. Every click first dismisses
 * the popup and then, if mListener is set, passes "asthma" or "other" to onSelect, or calls
 * onCancel for the cancel button or the mask.
 */
package com.sydenix.ubreath.patient.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import com.sydenix.ubreath.patient.R;

/**
 * 描述：首次来访选择病症PopupWindow
 */
public class IllnessPopupWindowHolder extends PopupWindowHolder {
    private Button bt_asthma;
    private Button bt_other;
    private Button bt_cancel;

    public IllnessPopupWindowHolder(Context context) {
        super(context);
    }

    @Override
    protected void onCreateView(Context context) {
        view = LayoutInflater.from(context).inflate(R.layout.popupwindow_first_visitor,
                null);
        pw = new PopupWindow(view);
        // MATCH_PARENT in both directions makes the popup cover the screen, so taps outside the
        // buttons land on v_mask.
        pw.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        pw.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        // Focusable, so the popup takes focus from the window below while it is shown.
        pw.setFocusable(true);
    }

    @Override
    protected void initView() {
        bt_asthma = (Button) view.findViewById(R.id.bt_asthma);
        bt_other = (Button) view.findViewById(R.id.bt_other);
        bt_cancel = (Button) view.findViewById(R.id.bt_cancel);
        v_mask = view.findViewById(R.id.v_mask);
    }

    @Override
    protected void initOnViewAction() {
        bt_asthma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
                if (mListener != null) {
                    mListener.onSelect("asthma");
                }
            }
        });

        bt_other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
                if (mListener != null) {
                    mListener.onSelect("other");
                }
            }
        });

        // One listener serves both the cancel button and the mask, so both ways out end with the
        // same onCancel call.
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
                if (mListener != null) {
                    mListener.onCancel();
                }
            }
        };
        bt_cancel.setOnClickListener(cancelListener);
        v_mask.setOnClickListener(cancelListener);
    }
}
