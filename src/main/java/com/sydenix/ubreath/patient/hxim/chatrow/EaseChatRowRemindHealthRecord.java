/*
 * Gives the shared card its title. Layout, message text and the empty bubble click are inherited
 * from EaseChatRowCard.
 */
package com.sydenix.ubreath.patient.hxim.chatrow;

import android.content.Context;
import android.widget.BaseAdapter;

import com.easemob.chat.EMMessage;

/** Card row for text messages with the "patientInfo" attribute: titled "健康档案". */
public class EaseChatRowRemindHealthRecord extends EaseChatRowCard {
    /**
     * The fixed title is passed to EaseChatRowCard, which shows it above the message text.
     */
    public EaseChatRowRemindHealthRecord(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter, "健康档案");
    }
}
