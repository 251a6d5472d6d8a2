/*
 * Provides one fixed title for the shared card layout. All view building and text binding stay in
 * EaseChatRowCard.
 */
package com.sydenix.ubreath.patient.hxim.chatrow;

import android.content.Context;
import android.widget.BaseAdapter;

import com.easemob.chat.EMMessage;

/** Card row for text messages with the "antianaphylaxis" attribute: titled "脱敏提醒". */
public class EaseChatRowRemindDesensi extends EaseChatRowCard {
    /**
     * Passes the arguments through unchanged and adds the title, which is applied after the base
     * row has inflated.
     */
    public EaseChatRowRemindDesensi(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter, "脱敏提醒");
    }
}
