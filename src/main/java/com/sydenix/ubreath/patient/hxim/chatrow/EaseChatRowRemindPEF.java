/*
 * Fixes the card title for this row. The bubble content and click handling come from
 * EaseChatRowCard.
 */
package com.sydenix.ubreath.patient.hxim.chatrow;

import android.content.Context;
import android.widget.BaseAdapter;

import com.easemob.chat.EMMessage;

/** Card row for text messages with the "asthma" attribute: titled "记录PEF提醒". */
public class EaseChatRowRemindPEF extends EaseChatRowCard {
    /**
     * Supplies the title to the base constructor, which sets it above the message text.
     */
    public EaseChatRowRemindPEF(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter, "记录PEF提醒");
    }
}
