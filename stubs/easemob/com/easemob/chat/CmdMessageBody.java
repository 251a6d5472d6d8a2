// Replacement for the Easemob chat SDK class CmdMessageBody: small in-memory working version for running the app under Robolectric.
package com.easemob.chat;

import java.util.HashMap;
import java.util.Map;

/** A command (never shown, never stored): an action name and its parameters. */
public class CmdMessageBody extends MessageBody {
    public String action;
    final Map<String, String> params;

    public CmdMessageBody(String action, Map<String, String> params) {
        this.action = action;
        this.params = params == null ? new HashMap<String, String>() : new HashMap<String, String>(params);
    }
}
