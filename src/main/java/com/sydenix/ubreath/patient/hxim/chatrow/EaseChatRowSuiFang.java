/*
 * A card row that differs from the others only in the title it passes to EaseChatRowCard.
 */
package com.sydenix.ubreath.patient.hxim.chatrow;

import android.content.Context;
import android.widget.BaseAdapter;

import com.easemob.chat.EMMessage;

/** Card row for text messages with the "suifang" attribute: titled "随访". */
public class EaseChatRowSuiFang extends EaseChatRowCard {
    /**
     * The base constructor inflates the card and then applies this title.
     */
    public EaseChatRowSuiFang(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter, "随访");
    }
}
