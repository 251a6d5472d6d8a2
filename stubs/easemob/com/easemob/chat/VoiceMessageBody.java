// Replacement for the Easemob chat SDK class VoiceMessageBody: small in-memory working version for running the app under Robolectric.
package com.easemob.chat;

public class VoiceMessageBody extends MessageBody {
    private final String localUrl;
    private final int length;

    VoiceMessageBody(String localUrl, int length) {
        this.localUrl = localUrl;
        this.length = length;
    }

    /** Path of the recording on this device. */
    public String getLocalUrl() {
        return localUrl;
    }

    /** Length in seconds. */
    public int getLength() {
        return length;
    }
}
