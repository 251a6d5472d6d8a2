// Replacement for the Easemob chat SDK class EMChat: small in-memory working version for running the app under Robolectric.
package com.easemob.chat;

import android.content.Context;

/** SDK setup. Nothing to set up in memory: events are delivered as soon as they happen. */
public class EMChat {
    private static final EMChat INSTANCE = new EMChat();

    public static EMChat getInstance() {
        return INSTANCE;
    }

    /**
     * The SDK starts its chat client here; this stub does nothing.
     */
    public void init(Context context) {
    }

    public void setInitSingleProcess(boolean singleProcess) {
    }

    public void setAppInited() {
    }
}
