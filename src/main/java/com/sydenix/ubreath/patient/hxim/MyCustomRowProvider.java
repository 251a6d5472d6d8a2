/*
 * Lets the chat list show custom rows for text messages that carry one of eight string attributes.
 * Each attribute has a received/sent pair of row-type numbers from 1 to 16. getCustomChatRowType
 * and getCustomChatRow test the attributes in the same fixed order, so the type number reported
 * for a message and the row object built for it describe the same kind. The first attribute
 * present wins, and a message with none of them gets type 0 and a null row.
 */
package com.sydenix.ubreath.patient.hxim;

import android.content.Context;
import android.widget.BaseAdapter;

import com.easemob.chat.EMMessage;
import com.easemob.easeui.widget.chatrow.EaseChatRow;
import com.easemob.easeui.widget.chatrow.EaseCustomChatRowProvider;
import com.sydenix.ubreath.patient.hxim.chatrow.EaseChatRowHuanJiao;
import com.sydenix.ubreath.patient.hxim.chatrow.EaseChatRowRemindDesensi;
import com.sydenix.ubreath.patient.hxim.chatrow.EaseChatRowRemindDiagnosisRecord;
import com.sydenix.ubreath.patient.hxim.chatrow.EaseChatRowRemindHealthRecord;
import com.sydenix.ubreath.patient.hxim.chatrow.EaseChatRowRemindMedicine;
import com.sydenix.ubreath.patient.hxim.chatrow.EaseChatRowRemindPEF;
import com.sydenix.ubreath.patient.hxim.chatrow.EaseChatRowSuiFang;
import com.sydenix.ubreath.patient.hxim.chatrow.EaseChatRowWenJuan;

public class MyCustomRowProvider implements EaseCustomChatRowProvider {
    /**
     * The type numbers 1 to 16 come in pairs per kind. For the survey kind, sent is 1 and received
     * is 2. For every other kind the received value is the odd one, for example health record
     * received is 13 and sent is 14.
     */
    private static final int MESSAGE_TYPE_RECV_REMIND_HEALTH_RECORD = 13;
    private static final int MESSAGE_TYPE_SENT_REMIND_HEALTH_RECORD = 14;
    private static final int MESSAGE_TYPE_RECV_REMIND_DIAGNOSIS_RECORD = 15;
    private static final int MESSAGE_TYPE_SENT_REMIND_DIAGNOSIS_RECORD = 16;
    /**
     * Context handed to every custom row constructor.
     */
    private Context context;
    private static final int MESSAGE_TYPE_SENT_WENJUAN = 1;
    private static final int MESSAGE_TYPE_RECV_WENJUAN = 2;

    private static final int MESSAGE_TYPE_RECV_HUANJIAO = 3;
    private static final int MESSAGE_TYPE_SENT_HUANJIAO = 4;
    private static final int MESSAGE_TYPE_RECV_SUIFANG = 5;
    private static final int MESSAGE_TYPE_SENT_SUIFANG = 6;
    private static final int MESSAGE_TYPE_RECV_REMIND_DESENSI = 7;
    private static final int MESSAGE_TYPE_SENT_REMIND_DESENSI = 8;
    private static final int MESSAGE_TYPE_RECV_REMIND_MEDICINE = 9;
    private static final int MESSAGE_TYPE_SENT_REMIND_MEDICINE = 10;
    private static final int MESSAGE_TYPE_RECV_REMIND_PEF = 11;
    private static final int MESSAGE_TYPE_SENT_REMIND_PEF = 12;


    public MyCustomRowProvider(Context context) {
        this.context = context;
    }

    @Override
    public int getCustomChatRowTypeCount() {
        // Must equal the number of distinct type constants: eight kinds times two directions.
        // Adding a kind means adding two constants and raising this count.
        return 16;
    }

    @Override
    public int getCustomChatRowType(EMMessage message) {

        int ret = 0;
        // Non-text messages always return 0, even if they carry one of the attributes.
        if (message.getType() == EMMessage.Type.TXT) {
            String wenjuan = message.getStringAttribute("survey_wenjuan", null);
            String huanjiao = message.getStringAttribute("huanjiao_zhishi", null);
            String suifang = message.getStringAttribute("suifang", null);
            String remindDesensi = message.getStringAttribute("antianaphylaxis", null);
            String remindMedicine = message.getStringAttribute("medicationRecord", null);
            String remindPEF = message.getStringAttribute("asthma", null);
            String remindHealthRecord = message.getStringAttribute("patientInfo", null);
            String remindDiagnosisRecord = message.getStringAttribute("illnessDiagnosesRecord", null);
            // The order of this chain decides precedence. A message carrying both "survey_wenjuan"
            // and "suifang" is typed as a survey and never as a follow-up.
            if (wenjuan != null) { // 问卷
                // A received survey message yields 2, and anything not marked RECEIVE yields 1.
                ret = message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_WENJUAN : MESSAGE_TYPE_SENT_WENJUAN;
            } else if (huanjiao != null) { // 健康知识
                ret = message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_HUANJIAO : MESSAGE_TYPE_SENT_HUANJIAO;
            } else if (suifang != null) {// 随访
                ret = message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_SUIFANG : MESSAGE_TYPE_SENT_SUIFANG;
            } else if (remindDesensi != null) {// 脱敏提醒
                ret = message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_REMIND_DESENSI : MESSAGE_TYPE_SENT_REMIND_DESENSI;
            } else if (remindMedicine != null) {// 用药提醒
                ret = message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_REMIND_MEDICINE : MESSAGE_TYPE_SENT_REMIND_MEDICINE;
            } else if (remindPEF != null) {// 记录PEF提醒
                ret = message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_REMIND_PEF : MESSAGE_TYPE_SENT_REMIND_PEF;
            } else if (remindHealthRecord != null) {
                ret = message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_REMIND_HEALTH_RECORD : MESSAGE_TYPE_SENT_REMIND_HEALTH_RECORD;
            } else if (remindDiagnosisRecord != null) {
                ret = message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_REMIND_DIAGNOSIS_RECORD : MESSAGE_TYPE_SENT_REMIND_DIAGNOSIS_RECORD;
            }
        }
        return ret;
    }

    @Override
    public EaseChatRow getCustomChatRow(EMMessage message, int position, BaseAdapter adapter) {
        // Checks attributes in the same order as getCustomChatRowType, so the row class matches
        // the type number. Unlike that method, it does not check the message type first. It
        // returns null when no attribute is present.
        EaseChatRow ret = null;
        String wenjuan = message.getStringAttribute("survey_wenjuan", null);
        String huanjiao = message.getStringAttribute("huanjiao_zhishi", null);
        String suifang = message.getStringAttribute("suifang", null);
        String remindDesensi = message.getStringAttribute("antianaphylaxis", null);
        String remindMedicine = message.getStringAttribute("medicationRecord", null);
        String remindPEF = message.getStringAttribute("asthma", null);
        String remindHealthRecord = message.getStringAttribute("patientInfo", null);
        String remindDiagnosisRecord = message.getStringAttribute("illnessDiagnosesRecord", null);
        if (wenjuan != null) {
            ret = new EaseChatRowWenJuan(this.context, message, position, adapter);
        } else if (huanjiao != null) {
            ret = new EaseChatRowHuanJiao(this.context, message, position, adapter);
        } else if (suifang != null) {
            ret = new EaseChatRowSuiFang(this.context, message, position, adapter);
        } else if (remindDesensi != null) {
            ret = new EaseChatRowRemindDesensi(this.context, message, position, adapter);
        } else if (remindMedicine != null) {
            ret = new EaseChatRowRemindMedicine(this.context, message, position, adapter);
        } else if (remindPEF != null) {
            ret = new EaseChatRowRemindPEF(this.context, message, position, adapter);
        } else if (remindHealthRecord != null) {
            ret = new EaseChatRowRemindHealthRecord(this.context, message, position, adapter);
        } else if (remindDiagnosisRecord != null) {
            // context here is the same field the other branches reach through this.context.
            ret = new EaseChatRowRemindDiagnosisRecord(context, message, position, adapter);
        }
        return ret;
    }

}
