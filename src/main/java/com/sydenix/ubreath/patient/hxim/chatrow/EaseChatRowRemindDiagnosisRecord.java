/*
 * Only picks a title: the bold header and the message text below it are laid out by
 * EaseChatRowCard.
 */
package com.sydenix.ubreath.patient.hxim.chatrow;

import android.content.Context;
import android.widget.BaseAdapter;

import com.easemob.chat.EMMessage;

/** Card row for text messages with the "illnessDiagnosesRecord" attribute: titled "诊疗记录". */
public class EaseChatRowRemindDiagnosisRecord extends EaseChatRowCard {
    /**
     * The title string is the only difference from the other card rows. Every other argument goes
     * straight to the base constructor.
     */
    public EaseChatRowRemindDiagnosisRecord(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter, "诊疗记录");
    }
}
