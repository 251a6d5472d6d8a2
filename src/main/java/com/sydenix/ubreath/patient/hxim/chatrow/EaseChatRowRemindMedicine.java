/*
 * Adds nothing but a title to EaseChatRowCard, which builds the card and shows the message text.
 */
package com.sydenix.ubreath.patient.hxim.chatrow;

import android.content.Context;
import android.widget.BaseAdapter;

import com.easemob.chat.EMMessage;

/** Card row for text messages with the "medicationRecord" attribute: titled "用药提醒". */
public class EaseChatRowRemindMedicine extends EaseChatRowCard {
    /**
     * Every argument goes to the base unchanged. The title is applied once the views exist.
     */
    public EaseChatRowRemindMedicine(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter, "用药提醒");
    }
}
