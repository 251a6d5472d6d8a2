/*
 * Shows a full-screen confirmation popup with a message, an OK text and a cancel text. It is built
 * in the same order as the other holders: onCreateView creates pw, initView finds the text views
 * in its content, and initOnViewAction wires the clicks. The setters fill in the texts after
 * initView and return this so calls can be chained. OK dismisses the popup and passes "ok" to
 * onSelect; cancel dismisses it and calls onCancel. setCancelFocus and setOkFocus pick which of
 * the two is drawn in wordblue and which in wordgray.
 */
package com.sydenix.ubreath.patient.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sydenix.ubreath.patient.R;

/**
 * 描述：通用确认提示PopupWindow
 */
public class MessagePopupWindowHolder extends PopupWindowHolder {
    private TextView messageTextView;
    private TextView cancelTextView;
    private TextView okTextView;
    private View splitView;

    public MessagePopupWindowHolder(Context context) {
        super(context);
    }

    @Override
    public void onCreateView(Context context) {
        view = LayoutInflater.from(context).inflate(R.layout.poupwindow_message,
                null);
        pw = new PopupWindow(view);
        pw.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        pw.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        pw.setFocusable(true);
    }

    /**
     * These setters write into views found by initView, so they must be called after it has run.
     */
    public MessagePopupWindowHolder setMessage(String message) {
        messageTextView.setText(message);
        return this;
    }

    public MessagePopupWindowHolder setCancelTitle(String title) {
        cancelTextView.setText(title);
        return this;
    }

    public MessagePopupWindowHolder setOkTitle(String title) {
        okTextView.setText(title);
        return this;
    }

    /**
     * Highlights cancel in wordblue and dims OK in wordgray; setOkFocus below does the reverse.
     */
    public void setCancelFocus() {
        cancelTextView.setTextColor(cancelTextView.getContext().getResources().getColor(R.color.wordblue));
        okTextView.setTextColor(okTextView.getContext().getResources().getColor(R.color.wordgray));
    }

    public void setOkFocus() {
        cancelTextView.setTextColor(cancelTextView.getContext().getResources().getColor(R.color.wordgray));
        okTextView.setTextColor(okTextView.getContext().getResources().getColor(R.color.wordblue));
    }

    /**
     * Hides both the cancel text and its divider, so only OK remains.
     */
    public MessagePopupWindowHolder setOnlyOkButton(){
        cancelTextView.setVisibility(View.GONE);
        splitView.setVisibility(View.GONE);
        return this;
    }

    @Override
    protected void initView() {
        messageTextView = (TextView)pw.getContentView().findViewById(R.id.tv_message);
        cancelTextView = (TextView)pw.getContentView().findViewById(R.id.tv_cancel);
        okTextView = (TextView)pw.getContentView().findViewById(R.id.tv_ok);
        splitView = pw.getContentView().findViewById(R.id.v_split);
    }

    @Override
    protected void initOnViewAction() {
        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
                if (mListener != null) {
                    mListener.onSelect("ok");
                }
            }
        });
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
                if (mListener != null) {
                    mListener.onCancel();
                }
            }
        };
        // Cancel is attached only to cancelTextView; this layout's mask is not looked up here.
        cancelTextView.setOnClickListener(cancelListener);
    }
}
