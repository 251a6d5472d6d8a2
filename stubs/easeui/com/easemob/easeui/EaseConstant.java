// Replacement for the Easemob chat UI library class EaseConstant: small in-memory working version for running the app under Robolectric.
package com.easemob.easeui;

public class EaseConstant {
    public static final int CHATTYPE_SINGLE = 1;
    public static final int CHATTYPE_GROUP = 2;
    public static final int CHATTYPE_CHATROOM = 3;
    /** Chat fragment arguments: the peer or group id, and the chat type (default single). */
    public static final String EXTRA_USER_ID = "userId";
    public static final String EXTRA_CHAT_TYPE = "chatType";
}
