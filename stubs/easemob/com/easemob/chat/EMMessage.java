// Replacement for the Easemob chat SDK class EMMessage: small in-memory working version for running the app under Robolectric.
package com.easemob.chat;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * One chat message. The create* factories make an outgoing message (direct SEND, status CREATE, a
 * fresh id, the current time, from = the current user); EMChatManager.deliverMessage turns a
 * message into an incoming one.
 */
public class EMMessage {
    public enum Type { TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD }

    public enum ChatType { Chat, GroupChat, ChatRoom }

    public enum Direct { SEND, RECEIVE }

    public enum Status { SUCCESS, FAIL, INPROGRESS, CREATE }

    private static final AtomicLong SEQ = new AtomicLong();

    public Direct direct = Direct.SEND;
    public Status status = Status.CREATE;
    private final Type type;
    private final String msgId;
    private final long msgTime;
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    private ChatType chatType = ChatType.Chat;
    private MessageBody body;
    String from;
    String to;
    /** Set on received messages until they are read. */
    boolean unread;

    private EMMessage(Type type) {
        this.type = type;
        this.msgTime = System.currentTimeMillis();
        this.msgId = msgTime + "" + SEQ.incrementAndGet();
        this.from = EMChatManager.getInstance().getCurrentUser();
    }

    public static EMMessage createSendMessage(Type type) {
        return new EMMessage(type);
    }

    public static EMMessage createTxtSendMessage(String content, String to) {
        return create(Type.TXT, new TextMessageBody(content), to);
    }

    public static EMMessage createImageSendMessage(String localPath, boolean sendOriginal, String to) {
        // sendOriginal is ignored here; in the SDK it chooses whether the full-size image is sent
        // instead of a compressed one.
        return create(Type.IMAGE, new ImageMessageBody(localPath), to);
    }

    /** A voice message of timeLength seconds (used by the chat UI's recorder). */
    public static EMMessage createVoiceSendMessage(String localPath, int timeLength, String to) {
        return create(Type.VOICE, new VoiceMessageBody(localPath, timeLength), to);
    }

    private static EMMessage create(Type type, MessageBody body, String to) {
        EMMessage m = new EMMessage(type);
        m.body = body;
        m.to = to;
        return m;
    }

    public Type getType() {
        return type;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setReceipt(String to) {
        this.to = to;
    }

    public String getMsgId() {
        return msgId;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public MessageBody getBody() {
        return body;
    }

    public void addBody(MessageBody body) {
        this.body = body;
    }

    public synchronized void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public synchronized void setAttribute(String key, JSONObject value) {
        attributes.put(key, value);
    }

    /** The attribute as text (a JSONObject gives its JSON text), or def when absent. */
    public synchronized String getStringAttribute(String key, String def) {
        Object value = attributes.get(key);
        return value == null ? def : value.toString();
    }
}
