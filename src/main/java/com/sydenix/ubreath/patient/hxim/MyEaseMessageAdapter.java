/*
 * Extends the library message adapter so that each chat row, after the base class builds it, gets
 * its avatar and nickname filled in through ClientManager. The lookup key is the chat id of the
 * person shown in that row: the current logged-in user for sent messages, and the sender for
 * received ones.
 */
package com.sydenix.ubreath.patient.hxim;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.easeui.adapter.EaseMessageAdapter;
import com.easemob.easeui.widget.chatrow.EaseChatRow;
import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.ClientManager;

public class MyEaseMessageAdapter extends EaseMessageAdapter {


    protected Context context;

    public MyEaseMessageAdapter(Context context, String username, int chatType, ListView listView) {
        super(context, username, chatType, listView);
        this.context = context;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter builds or recycles the row. The cast below relies on it returning an
        // EaseChatRow.
        View view = super.getView(position, convertView, parent);
        EMMessage message = getItem(position);
        // For a sent message this is the logged-in account's id; otherwise it is the message's
        // sender.
        String huanxin_id;
        //判断消息的发送状态
        if (message.direct == EMMessage.Direct.SEND) {
            //发送消息
            huanxin_id = EMChatManager.getInstance().getCurrentUser();
        } else {
            //接受消息
            huanxin_id = message.getFrom();
        }

        EaseChatRow row = ((EaseChatRow) view);
        TextView tv_nick = row.getUsernickView();
        ImageView iv_avatar = row.getUserAvatarView();


        // Crops the avatar to fill its view instead of letting it scale to fit.
        iv_avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Runs on every getView, recycled rows included, so a reused row is rebound to the current
        // message's user. The chain ends with into(tv_nick), which receives the name view.
        ClientManager.getIntance()
                .with(context)
                .avatar(iv_avatar)                                               //设置显示头像的ImageView
                .client(AirApplication.getInstance().getclient())                //设置网络请求实现
                .holdDefault(R.drawable.default_user_man)    //设置显示默认加载图
                .key(huanxin_id)                                                  //设置获取头像的关键key
                .into(tv_nick);                                               //设置显示名字的textview

        return view;
    }


}
