// Replacement for the Easemob chat SDK class EMChatManager: small in-memory working version for running the app under Robolectric.
package com.easemob.chat;

import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.EMNotifierEvent.Event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The chat service, in memory. Login accepts any non-empty user and password; the conversations
 * belong to the logged-in user and are dropped at logout (or when another user logs in). Every
 * callback and event runs on the calling thread, before the call returns.
 *
 * <p>THE OTHER SIDE. There is no chat server, so a doctor, a group member or the app's server
 * sends to the current user through one static call:
 * <pre>
 *   EMMessage m = EMMessage.createTxtSendMessage("hello", null);  // or createSendMessage(Type.CMD) + addBody
 *   m.setAttribute("asthma", "1");                               // optional attributes
 *   m.setChatType(EMMessage.ChatType.GroupChat); m.setTo(groupId);  // group messages only
 *   EMChatManager.deliverMessage("doctor_15", m);
 * </pre>
 * It makes the message incoming (from = sender, direct RECEIVE, status SUCCESS; the recipient of a
 * single-chat message becomes the current user), stores it unread in its conversation (the group
 * id for group and chat-room messages, else the sender), then fires EventNewMessage; a CMD message
 * is not stored and fires EventNewCMDMessage. A sent message gets status SUCCESS, its callback,
 * then EventDeliveryAck.
 */
public class EMChatManager {
    private static final EMChatManager INSTANCE = new EMChatManager();
    private static final String TAG = "EMChatManager";

    private String currentUser;
    private final Hashtable<String, EMConversation> conversations = new Hashtable<String, EMConversation>();
    /** Listener → the events it wants (null: all), in registration order. */
    private final Map<EMEventListener, Set<Event>> listeners = new LinkedHashMap<EMEventListener, Set<Event>>();

    public static EMChatManager getInstance() {
        return INSTANCE;
    }

    /**
     * The other side sends message to the current user (see the class comment). Returns false, and
     * drops the message, when nobody is logged in.
     */
    public static boolean deliverMessage(String from, EMMessage message) {
        EMChatManager cm = INSTANCE;
        synchronized (cm) {
            if (cm.currentUser == null) {
                return false;
            }
            message.from = from;
            message.direct = EMMessage.Direct.RECEIVE;
            message.status = EMMessage.Status.SUCCESS;
            boolean group = message.getChatType() != EMMessage.ChatType.Chat;
            if (!group) {
                message.to = cm.currentUser;
            }
            if (message.getType() != EMMessage.Type.CMD) {
                message.unread = true;
                cm.getConversation(group ? message.to : from, group).addMessage(message);
            }
        }
        cm.fire(message.getType() == EMMessage.Type.CMD ? Event.EventNewCMDMessage : Event.EventNewMessage, message);
        return true;
    }

    public void login(String user, String pwd, EMCallBack callback) {
        if (user == null || user.length() == 0 || pwd == null || pwd.length() == 0) {
            callback.onError(-1, "invalid user or password");
            return;
        }
        synchronized (this) {
            if (!user.equals(currentUser)) {
                conversations.clear();
            }
            currentUser = user;
        }
        callback.onSuccess();
    }

    public synchronized void logout() {
        currentUser = null;
        conversations.clear();
    }

    /** The logged-in chat id, or null. */
    public synchronized String getCurrentUser() {
        return currentUser;
    }

    public synchronized boolean isConnected() {
        return currentUser != null;
    }

    /**
     * Does nothing here; in the SDK it reconnects to the chat server.
     */
    public void reconnect() {
    }

    /** The conversation with this peer or group, created (as a single chat) when new. */
    public EMConversation getConversation(String id) {
        return getConversation(id, false);
    }

    /** As getConversation(id), marking it a group conversation when group is true. */
    public synchronized EMConversation getConversation(String id, boolean group) {
        EMConversation c = conversations.get(id);
        if (c == null) {
            c = new EMConversation(id, group);
            conversations.put(id, c);
        } else if (group) {
            c.setGroup();
        }
        return c;
    }

    /** Group conversations and the single conversations that hold a message. */
    public synchronized Hashtable<String, EMConversation> getAllConversations() {
        Hashtable<String, EMConversation> all = new Hashtable<String, EMConversation>();
        for (EMConversation c : conversations.values()) {
            if (c.isGroup() || c.getMsgCount() > 0) {
                all.put(c.getUserName(), c);
            }
        }
        return all;
    }

    /** Everything is held in memory already. */
    public void loadAllConversations() {
    }

    public synchronized boolean deleteConversation(String id) {
        return conversations.remove(id) != null;
    }

    public synchronized int getUnreadMsgsCount() {
        int n = 0;
        for (EMConversation c : conversations.values()) {
            n += c.getUnreadMsgCount();
        }
        return n;
    }

    /** True when the message asks not to be notified (attribute em_ignore_notification "true"). */
    public boolean isSlientMessage(EMMessage message) {
        return "true".equals(message.getStringAttribute("em_ignore_notification", null));
    }

    public void registerEventListener(EMEventListener listener) {
        synchronized (listeners) {
            listeners.put(listener, null);
        }
    }

    public void registerEventListener(EMEventListener listener, Event[] events) {
        synchronized (listeners) {
            Set<Event> set = EnumSet.noneOf(Event.class);
            set.addAll(Arrays.asList(events));
            listeners.put(listener, set);
        }
    }

    public void unregisterEventListener(EMEventListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Sends message to message.getTo(): stores it there (once per id; CMD messages are not stored),
     * sets its status (FAIL when nobody is logged in, else SUCCESS), calls callback (may be null),
     * then fires EventDeliveryAck.
     */
    public void sendMessage(EMMessage message, EMCallBack callback) {
        boolean sent;
        synchronized (this) {
            sent = currentUser != null;
            message.direct = EMMessage.Direct.SEND;
            message.status = sent ? EMMessage.Status.SUCCESS : EMMessage.Status.FAIL;
            if (sent) {
                message.from = currentUser;
                if (message.getType() != EMMessage.Type.CMD) {
                    getConversation(message.getTo(), message.getChatType() != EMMessage.ChatType.Chat).addMessage(message);
                }
            }
        }
        if (callback != null) {
            if (sent) {
                callback.onSuccess();
            } else {
                callback.onError(-1, "not logged in");
            }
        }
        if (sent) {
            fire(Event.EventDeliveryAck, message);
        }
    }

    private void fire(Event event, Object data) {
        List<EMEventListener> targets = new ArrayList<EMEventListener>();
        synchronized (listeners) {
            for (Map.Entry<EMEventListener, Set<Event>> e : listeners.entrySet()) {
                if (e.getValue() == null || e.getValue().contains(event)) {
                    targets.add(e.getKey());
                }
            }
        }
        EMNotifierEvent notifierEvent = new EMNotifierEvent(event, data);
        for (EMEventListener listener : targets) {
            try {
                listener.onEvent(notifierEvent);
            } catch (RuntimeException e) {
                Log.e(TAG, "event listener failed on " + event, e);
            }
        }
    }
}
