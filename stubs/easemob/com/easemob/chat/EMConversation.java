// Replacement for the Easemob chat SDK class EMConversation: small in-memory working version for running the app under Robolectric.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The messages exchanged with one peer or in one group, oldest first. Every stored message is in
 * memory, so the loadMore*FromDB calls find nothing older.
 */
public class EMConversation {
    private final String userName;
    private boolean group;
    private final List<EMMessage> messages = new ArrayList<EMMessage>();

    EMConversation(String userName, boolean group) {
        this.userName = userName;
        this.group = group;
    }

    /** The peer id or the group id. */
    public String getUserName() {
        return userName;
    }

    public synchronized boolean isGroup() {
        return group;
    }

    synchronized void setGroup() {
        group = true;
    }

    public synchronized EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public synchronized int getUnreadMsgCount() {
        int n = 0;
        for (EMMessage m : messages) {
            if (m.unread) {
                n++;
            }
        }
        return n;
    }

    public synchronized int getMsgCount() {
        return messages.size();
    }

    /** A copy of the list, oldest first; it holds the stored message objects themselves. */
    public synchronized List<EMMessage> getAllMessages() {
        return new ArrayList<EMMessage>(messages);
    }

    public synchronized EMMessage getMessage(String msgId) {
        for (EMMessage m : messages) {
            if (m.getMsgId().equals(msgId)) {
                return m;
            }
        }
        return null;
    }

    public synchronized EMMessage getMessage(int index, boolean markAsRead) {
        EMMessage m = messages.get(index);
        if (markAsRead) {
            m.unread = false;
        }
        return m;
    }

    public synchronized int getMessagePosition(EMMessage message) {
        return messages.indexOf(message);
    }

    /** Appends the message; a message id that is already here is ignored. */
    public synchronized void addMessage(EMMessage message) {
        if (getMessage(message.getMsgId()) == null) {
            messages.add(message);
            if (message.getChatType() != EMMessage.ChatType.Chat) {
                group = true;
            }
        }
    }

    public synchronized void removeMessage(String msgId) {
        for (Iterator<EMMessage> it = messages.iterator(); it.hasNext();) {
            if (it.next().getMsgId().equals(msgId)) {
                it.remove();
            }
        }
    }

    public synchronized void markAllMessagesAsRead() {
        for (EMMessage m : messages) {
            m.unread = false;
        }
    }

    /** Nothing is older than what is in memory: returns an empty list. */
    public List<EMMessage> loadMoreMsgFromDB(String startMsgId, int size) {
        return new ArrayList<EMMessage>();
    }

    /** Nothing is older than what is in memory: returns an empty list. */
    public List<EMMessage> loadMoreGroupMsgFromDB(String startMsgId, int size) {
        return new ArrayList<EMMessage>();
    }
}
