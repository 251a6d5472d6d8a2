// Replacement for the Easemob chat SDK class MessageBody: small in-memory working version for running the app under Robolectric.
package com.easemob.chat;

/** Content of an EMMessage; see the subclasses per message type. */
public abstract class MessageBody {
}
