/*
 * Shows a full-screen share sheet with six targets and reports the tapped one as a short string
 * key, or a cancel, through the inherited listener. onCreateView builds the PopupWindow from the
 * inflated layout, initView finds the views in it, and initOnViewAction wires them. Each step uses
 * fields the previous one filled. One ItemClickListener serves all six targets and tells them
 * apart by view id.
 */
package com.sydenix.ubreath.patient.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.sydenix.ubreath.patient.R;

public class SharePopupWindowHolder extends PopupWindowHolder {

    private View ll_share2weixin;
    private View ll_share2qq;
    private View ll_share2moments;
    private View ll_share2qqzone;
    private View ll_share2sina;
    private View ll_share2message;
    private View tv_cancel;

    public SharePopupWindowHolder(Context context) {
        super(context);
    }

    @Override
    protected void onCreateView(Context context) {
        // The inflated view is kept in the inherited field view, which initView searches directly.
        view = LayoutInflater.from(context).inflate(R.layout.popupwindow_share, null);
        pw = new PopupWindow(view);
        pw.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        pw.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        pw.setFocusable(true);
    }

    @Override
    protected void initView() {
        // All lookups run on view, so onCreateView must have run first. An id missing from the
        // layout leaves its field null, and its setOnClickListener call then throws.
        v_mask = view.findViewById(R.id.v_mask);
        tv_cancel = view.findViewById(R.id.tv_cancel);
        ll_share2qq = view.findViewById(R.id.ll_share2qq);
        ll_share2qqzone = view.findViewById(R.id.ll_share2qqzone);
        ll_share2weixin = view.findViewById(R.id.ll_share2weixin);
        ll_share2sina = view.findViewById(R.id.ll_share2sina);
        ll_share2moments = view.findViewById(R.id.ll_share2moments);
        ll_share2message = view.findViewById(R.id.ll_share2message);
    }

    @Override
    protected void initOnViewAction() {
        // Shared by the cancel text and the mask, so a tap outside the targets counts as cancel:
        // dismiss first, then onCancel if a listener is set.
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
                if (mListener != null) {
                    mListener.onCancel();
                }
            }
        };
        tv_cancel.setOnClickListener(cancelListener);
        v_mask.setOnClickListener(cancelListener);

        ItemClickListener okListener = new ItemClickListener();
        ll_share2qq.setOnClickListener(okListener);
        ll_share2qqzone.setOnClickListener(okListener);
        ll_share2weixin.setOnClickListener(okListener);
        ll_share2moments.setOnClickListener(okListener);
        ll_share2sina.setOnClickListener(okListener);
        ll_share2message.setOnClickListener(okListener);
    }

    private class ItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Closes through the inherited dismiss, not pw directly. It runs before the null
            // check, so the sheet closes even with no listener.
            dismiss();
            if (mListener != null) {
                // The ll_share2qqzone row reports "zone", not its id suffix. A click from any view
                // not listed here sends no callback.
                switch (v.getId()) {
                    case R.id.ll_share2message:
                        mListener.onSelect("message");
                        break;
                    case R.id.ll_share2sina:
                        mListener.onSelect("sina");
                        break;
                    case R.id.ll_share2moments:
                        mListener.onSelect("moments");
                        break;
                    case R.id.ll_share2weixin:
                        mListener.onSelect("weixin");
                        break;
                    case R.id.ll_share2qq:
                        mListener.onSelect("qq");
                        break;
                    case R.id.ll_share2qqzone:
                        mListener.onSelect("zone");
                        break;
                }
            }
        }
    }
}
