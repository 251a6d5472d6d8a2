// Replacement for the Easemob chat UI library class EaseUser: small in-memory working version for running the app under Robolectric.
package com.easemob.easeui.domain;

/** A chat user: chat id, nickname and avatar (URL or path). */
public class EaseUser {
    private String username;
    private String nick;
    private String avatar;

    public EaseUser(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
