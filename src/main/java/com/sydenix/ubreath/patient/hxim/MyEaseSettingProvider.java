/*
 * Decides notification, sound and vibration for chat messages with one shared rule. One-to-one
 * messages are always allowed. A group message is blocked only when ClientManager marks its group
 * as silenced and the message does not remind this user. The speaker is always reported as on.
 */
package com.sydenix.ubreath.patient.hxim;

import com.easemob.chat.EMMessage;
import com.easemob.easeui.controller.EaseUI;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.RemindMessageInfoManager;

import org.json.JSONException;

public class MyEaseSettingProvider implements EaseUI.EaseSettingsProvider {

    @Override
    public boolean isMsgNotifyAllowed(EMMessage message) {
        return !isNotNotifyGroup(message);
    }

    @Override
    public boolean isMsgSoundAllowed(EMMessage message) {
        return !isNotNotifyGroup(message);
    }

    @Override
    public boolean isMsgVibrateAllowed(EMMessage message) {
        return !isNotNotifyGroup(message);
    }

    @Override
    public boolean isSpeakerOpened() {
        return true;
    }

    /**
     * Returns true only for blocked group messages. A message that reminds this user is let
     * through even in a silenced group. If reading the reminder data throws JSONException, the
     * error is printed and the silence check decides.
     */
    private boolean isNotNotifyGroup(EMMessage message) {
        boolean result = false;
        if (message.getChatType() == EMMessage.ChatType.GroupChat) {
            try {
                if (RemindMessageInfoManager.getInstance().isRemindMe(message)) {
                    return result;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // For group messages, getTo() is the group id.
            result = ClientManager.getIntance().isSilenceGroup(message.getTo());
        }
        return result;
    }
}
