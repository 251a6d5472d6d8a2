/*
 * Wraps a full-screen, focusable PopupWindow that holds a titled picker, OK and cancel controls
 * and a mask view, and reports the outcome through OnPopupSelectedListener. The constructor
 * inflates the layout, looks up the controls and attaches click handlers in that order, each step
 * being a protected hook that subclasses can override. Callers then set the data, title and
 * selection and call update to show the window.
 */
package com.sydenix.ubreath.patient.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sydenix.ubreath.patient.R;

import java.util.List;

public class PopupWindowHolder {

    private final static int MSG_TYPE_UPDATE = 0x01;

    protected View v_mask;
    protected PopupWindow pw;
    protected View view;
    protected TextView tv_pop_cancel;
    protected TextView tv_pop_ok;
    protected TextView tv_pop_title;
    protected MyPickerView pv_selector;

    protected OnPopupSelectedListener mListener;

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that built this
     * holder; its only job is the delayed pw.update after showing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            pw.update();
        }
    };

    /**
     * initView needs pw from onCreateView, and initOnViewAction needs the views that initView
     * found, so overrides must keep this order.
     */
    public PopupWindowHolder(Context context) {
        onCreateView(context);
        initView();
        initOnViewAction();
    }

    public interface OnPopupSelectedListener {
        /**
         * 用户选择回调函数
         * 
         * @param selected
         */
        void onSelect(String selected);

        /**
         * 用户取消滚轮界面回调函数
         */
        void onCancel();
    }

    public void setOnPopupSelectedListener(OnPopupSelectedListener listener) {
        mListener = listener;
    }

    /**
     * 在父视图底部显示，并延迟刷新弹出窗口
     */
    public void update(View view) {
        // Shows the window at the bottom of the parent view's window, then asks the handler for a
        // refresh 200 ms later.
        pw.showAtLocation(view, Gravity.BOTTOM, 0, 0);

        Message msg = new Message();
        msg.what = MSG_TYPE_UPDATE;
        handler.sendMessageDelayed(msg, 200);
    }

    /**
     * 隐藏滚轮选择控件
     */
    public void dismiss() {
        pw.dismiss();
    }

    /**
     * 设置数据
     * 
     * @param data 数据
     */
    public void setData(List<String> data) {
        pv_selector.setData(data);

    }

    /**
     * 创建弹出窗口视图
     */
    protected void onCreateView(Context context) {
        // Inflated with no parent; the window is sized to match its parent and made focusable so
        // it receives input while shown.
        view = LayoutInflater.from(context).inflate(R.layout.popuwindow_select, null);
        pw = new PopupWindow(view);
        pw.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        pw.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        pw.setFocusable(true);
    }

    /**
     * 初始化控件
     */
    protected void initView() {
        tv_pop_cancel = (TextView) pw.getContentView().findViewById(R.id.tv_pop_cancel);
        tv_pop_ok = (TextView) pw.getContentView().findViewById(R.id.tv_pop_ok);
        tv_pop_title = (TextView) pw.getContentView().findViewById(R.id.tv_pop_title);
        pv_selector = (MyPickerView) pw.getContentView().findViewById(R.id.pv_pop_selector);
        v_mask = pw.getContentView().findViewById(R.id.v_mask);
    }

    /**
     * 设置动作监听
     */
    protected void initOnViewAction() {
        // Both handlers dismiss first and then notify, and a null listener just closes the popup;
        // OK passes the picker's current selection.
        tv_pop_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 完成
                pw.dismiss();

                if (mListener != null) {
                    mListener.onSelect(pv_selector.getSelected());
                }
            }
        });
        // Tapping the mask behaves exactly like tapping cancel.
        View.OnClickListener cancalListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 取消
                pw.dismiss();
                if (mListener != null) {
                    mListener.onCancel();
                }
            }
        };
        tv_pop_cancel.setOnClickListener(cancalListener);
        v_mask.setOnClickListener(cancalListener);
    }

    /**
     * 设置滚轮标题
     * 
     * @param title
     */
    public void setTitle(String title) {
        tv_pop_title.setText(title);
    }

    /**
     * 设置初始选中项
     * 
     * @param selected 初始选中项
     */
    public void setSelected(String selected) {
        pv_selector.setSelected(selected);

    }
}
