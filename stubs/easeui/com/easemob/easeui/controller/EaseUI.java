// Replacement for the Easemob chat UI library class EaseUI: small in-memory working version for running the app under Robolectric.
package com.easemob.easeui.controller;

import android.content.Context;

import com.easemob.chat.EMChat;
import com.easemob.chat.EMMessage;
import com.easemob.easeui.model.EaseNotifier;

/**
 * Holds the chat UI's settings provider and notifier. init does not route new messages to the
 * notifier: the app does that from its own EventNewMessage listener.
 */
public class EaseUI {
    private static final EaseUI INSTANCE = new EaseUI();
    private Context appContext;
    private EaseSettingsProvider settingsProvider;
    private EaseNotifier notifier;

    public interface EaseSettingsProvider {
        boolean isMsgNotifyAllowed(EMMessage message);

        boolean isMsgSoundAllowed(EMMessage message);

        boolean isMsgVibrateAllowed(EMMessage message);

        boolean isSpeakerOpened();
    }

    public static EaseUI getInstance() {
        return INSTANCE;
    }

    public synchronized boolean init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        EMChat.getInstance().init(appContext);
        if (settingsProvider == null) {
            settingsProvider = new EaseSettingsProvider() {
                public boolean isMsgNotifyAllowed(EMMessage message) { return true; }
                public boolean isMsgSoundAllowed(EMMessage message) { return true; }
                public boolean isMsgVibrateAllowed(EMMessage message) { return true; }
                public boolean isSpeakerOpened() { return true; }
            };
        }
        if (notifier == null) {
            notifier = new EaseNotifier();
        }
        notifier.init(appContext);
        return true;
    }

    public synchronized void setSettingsProvider(EaseSettingsProvider provider) {
        settingsProvider = provider;
    }

    public synchronized EaseSettingsProvider getSettingsProvider() {
        return settingsProvider;
    }

    public synchronized void setNotifier(EaseNotifier notifier) {
        this.notifier = notifier;
        if (appContext != null) {
            notifier.init(appContext);
        }
    }

    public synchronized EaseNotifier getNotifier() {
        return notifier;
    }
}
