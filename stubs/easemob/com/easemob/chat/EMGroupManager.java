// Replacement for the Easemob chat SDK class EMGroupManager: small in-memory working version for running the app under Robolectric.
package com.easemob.chat;

import com.easemob.EMGroupChangeListener;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Groups known to the chat service. The app keeps its own group list (its server); here a group is
 * known once asked for, named by its id. Group-change listeners are kept; no group event arrives
 * without a real chat server.
 */
public class EMGroupManager {
    private static final EMGroupManager INSTANCE = new EMGroupManager();
    private final Map<String, EMGroup> groups = new HashMap<String, EMGroup>();
    private final List<EMGroupChangeListener> listeners = new CopyOnWriteArrayList<EMGroupChangeListener>();

    public static EMGroupManager getInstance() {
        return INSTANCE;
    }

    public void addGroupChangeListener(EMGroupChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeGroupChangeListener(EMGroupChangeListener listener) {
        listeners.remove(listener);
    }

    /** Never null: an unknown group is named by its id. */
    public synchronized EMGroup getGroup(String groupId) {
        EMGroup group = groups.get(groupId);
        if (group == null) {
            group = new EMGroup(groupId);
            groups.put(groupId, group);
        }
        return group;
    }

    /** The groups of the logged-in user; fails when nobody is logged in. */
    public synchronized List<EMGroup> getGroupsFromServer() throws EaseMobException {
        if (EMChatManager.getInstance().getCurrentUser() == null) {
            throw new EaseMobException("not logged in");
        }
        // The SDK fetches this list from the chat server. Here it holds only the group
        // conversations in memory plus every group looked up before through getGroup, even during
        // an earlier login.
        for (EMConversation c : EMChatManager.getInstance().getAllConversations().values()) {
            if (c.isGroup()) {
                getGroup(c.getUserName());
            }
        }
        return new ArrayList<EMGroup>(groups.values());
    }
}
