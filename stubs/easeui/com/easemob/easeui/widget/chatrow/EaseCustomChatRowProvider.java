// Replacement for the Easemob chat UI library interface EaseCustomChatRowProvider: small in-memory working version for running the app under Robolectric.
package com.easemob.easeui.widget.chatrow;

import android.widget.BaseAdapter;

import com.easemob.chat.EMMessage;

/** Lets an app show some messages with its own rows. */
public interface EaseCustomChatRowProvider {
    /** How many custom row types there are; the types are numbered 1..count. */
    int getCustomChatRowTypeCount();

    /** The custom row type of message, or 0 for a standard row. */
    int getCustomChatRowType(EMMessage message);

    /** The row for a message whose type is not 0 (null: a standard row). */
    EaseChatRow getCustomChatRow(EMMessage message, int position, BaseAdapter adapter);
}
