/*
 * Shows a full-screen popup for choosing how to get a photo and reports the choice through the
 * inherited mListener. onCreateView inflates the layout and wraps it in pw; initView then finds
 * the views through pw.getContentView(), so it needs pw to exist; initOnViewAction wires the
 * clicks. Taking or picking a photo dismisses the popup and passes "take_photo" or "select_photo"
 * to onSelect. The cancel text and the mask dismiss it and call onCancel.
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
 * 描述：图片选择PopupWindow
 */
public class ImagePopupWindowHolder extends PopupWindowHolder{
    private TextView tv_take_photo;
    private TextView tv_select_photo;

    public ImagePopupWindowHolder(Context context) {
        super(context);
    }

    @Override
    public void onCreateView(Context context) {
        view = LayoutInflater.from(context).inflate(R.layout.popupwindow_image,
                null);
        pw = new PopupWindow(view);
        pw.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        pw.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        pw.setFocusable(true);
    }

    @Override
    protected void initView() {
        // The lookups go through pw's content view, which is the view inflated in onCreateView.
        tv_pop_cancel = (TextView)pw.getContentView().findViewById(R.id.tv_cancel);
        tv_take_photo = (TextView)pw.getContentView().findViewById(R.id.tv_take_photo);
        tv_select_photo = (TextView)pw.getContentView().findViewById(R.id.tv_select_photo);
        v_mask = pw.getContentView().findViewById(R.id.v_mask);
    }

    @Override
    protected void initOnViewAction() {
        tv_pop_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
                if (mListener != null) {
                    mListener.onCancel();
                }
            }
        });

        tv_take_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
                if (mListener != null) {
                    mListener.onSelect("take_photo");
                }
            }
        });

        tv_select_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
                if (mListener != null) {
                    mListener.onSelect("select_photo");
                }
            }
        });
        // This shared listener replaces the one set on tv_pop_cancel above; both dismiss and call
        // onCancel, so the cancel text behaves the same either way.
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
    }

}
