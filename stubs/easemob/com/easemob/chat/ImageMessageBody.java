// Replacement for the Easemob chat SDK class ImageMessageBody: small in-memory working version for running the app under Robolectric.
package com.easemob.chat;

public class ImageMessageBody extends MessageBody {
    private final String localUrl;

    ImageMessageBody(String localUrl) {
        this.localUrl = localUrl;
    }

    /** Path of the image file on this device. */
    public String getLocalUrl() {
        return localUrl;
    }
}
