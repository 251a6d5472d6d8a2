// Replacement for the Easemob chat SDK class EMGroup: small in-memory working version for running the app under Robolectric.
package com.easemob.chat;

public class EMGroup {
    private final String groupName;

    EMGroup(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }
}
