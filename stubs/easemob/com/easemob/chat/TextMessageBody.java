// Replacement for the Easemob chat SDK class TextMessageBody: small in-memory working version for running the app under Robolectric.
package com.easemob.chat;

public class TextMessageBody extends MessageBody {
    private final String message;

    public TextMessageBody(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
