/*
 * Shows a full-screen popup with six reminder delays and reports the chosen one as a string key
 * through the inherited listener. onCreateView inflates the layout and builds the PopupWindow.
 * initView looks up the rows, the cancel text and the mask in that window's content.
 * initOnViewAction then attaches the click handlers. Each step uses fields the one before sets, so
 * they must run in that order. Every handler dismisses the window first and only then calls
 * mListener, so a choice still closes the popup when no listener is set.
 */
package com.sydenix.ubreath.patient.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sydenix.ubreath.patient.R;

public class RemindTimePopupWindowHolder extends PopupWindowHolder {
    /**
     * Rows of the layout, one per delay. Each one sends a single fixed key to onSelect, from
     * "2days" to "1month".
     */
    private LinearLayout ll_2days_after;
    private LinearLayout ll_4days_after;
    private LinearLayout ll_1week_after;
    private LinearLayout ll_2weeks_after;
    private LinearLayout ll_3weeks_after;
    private LinearLayout ll_1month_after;

    public RemindTimePopupWindowHolder(Context context) {
        super(context);
    }

    @Override
    public void onCreateView(Context context) {
        // Inflated with a null parent, so the root's XML layout params are not applied and the
        // window size set below decides the size.
        view = LayoutInflater.from(context).inflate(R.layout.popupwindow_remind_time, null);
        pw = new PopupWindow(view);
        // Width and height are both MATCH_PARENT, so the popup and its v_mask backdrop spread over
        // the full area instead of wrapping the option list.
        pw.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        pw.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Focusable, so the popup takes key focus while it is shown.
        pw.setFocusable(true);
    }

    @Override
    protected void initView() {
        // Lookups go through pw's content view, so pw must already exist. An id missing from the
        // layout gives null here, and the matching setOnClickListener call below then throws.
        tv_pop_cancel = (TextView) pw.getContentView().findViewById(R.id.tv_cancel);
        ll_2days_after = (LinearLayout) pw.getContentView().findViewById(R.id.ll_2days_after);
        ll_4days_after = (LinearLayout) pw.getContentView().findViewById(R.id.ll_4days_after);
        ll_1week_after = (LinearLayout) pw.getContentView().findViewById(R.id.ll_1week_after);
        ll_2weeks_after = (LinearLayout) pw.getContentView().findViewById(R.id.ll_2weeks_after);
        ll_3weeks_after = (LinearLayout) pw.getContentView().findViewById(R.id.ll_3weeks_after);
        ll_1month_after = (LinearLayout) pw.getContentView().findViewById(R.id.ll_1month_after);

        v_mask = pw.getContentView().findViewById(R.id.v_mask);
    }

    @Override
    protected void initOnViewAction() {
        // Dismiss comes before the listener call, so the popup closes even when mListener is null
        // or its callback throws.
        tv_pop_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pw.dismiss();
                if (mListener != null) {
                    mListener.onCancel();
                }
            }
        });

        // The caller gets only the string key, so it must match these exact spellings.
        ll_2days_after.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
                if (mListener != null) {
                    mListener.onSelect("2days");
                }
            }
        });
        ll_4days_after.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
                if (mListener != null) {
                    mListener.onSelect("4days");
                }
            }
        });
        ll_1week_after.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
                if (mListener != null) {
                    mListener.onSelect("1week");
                }
            }
        });

        ll_2weeks_after.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
                if (mListener != null) {
                    mListener.onSelect("2weeks");
                }
            }
        });
        ll_3weeks_after.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
                if (mListener != null) {
                    mListener.onSelect("3weeks");
                }
            }
        });
        ll_1month_after.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
                if (mListener != null) {
                    mListener.onSelect("1month");
                }
            }
        });

        // One listener is shared by the cancel text and the backdrop, so a tap outside the choices
        // acts exactly like cancel. It is set after the handler above, and a view keeps only its
        // latest click listener, so this is the one tv_pop_cancel runs.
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
