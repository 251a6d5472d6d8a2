/*
 * Supplies only the card title. Inflating the bubble, filling in the message text and the empty
 * click handling all come from EaseChatRowCard.
 */
package com.sydenix.ubreath.patient.hxim.chatrow;

import android.content.Context;
import android.widget.BaseAdapter;

import com.easemob.chat.EMMessage;

/** Card row for text messages with the "huanjiao_zhishi" attribute: titled "健康知识". */
public class EaseChatRowHuanJiao extends EaseChatRowCard {
    /**
     * The title is handed to the base constructor, which sets it once after the views are
     * inflated.
     */
    public EaseChatRowHuanJiao(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter, "健康知识");
    }
}
