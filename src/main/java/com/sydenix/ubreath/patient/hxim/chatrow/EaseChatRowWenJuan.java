/*
 * Only names the card. The layout and message text binding live in EaseChatRowCard.
 */
package com.sydenix.ubreath.patient.hxim.chatrow;

import android.content.Context;
import android.widget.BaseAdapter;

import com.easemob.chat.EMMessage;

/** Card row for text messages with the "survey_wenjuan" attribute: titled "问卷". */
public class EaseChatRowWenJuan extends EaseChatRowCard {
    /**
     * Passes the arguments and the fixed title on. The base sets the title after inflating.
     */
    public EaseChatRowWenJuan(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter, "问卷");
    }
}
