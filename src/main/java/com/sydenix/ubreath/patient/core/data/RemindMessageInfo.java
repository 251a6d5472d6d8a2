/*
 * Holds one group message that mentions the user, ready for a list of mentions. The message id is
 * fixed when the object is built, and setters fill in every other field afterwards, so an object
 * can be read before it is complete. Until set, strings are null, except text, which reads as "".
 * Time reads as 0 and unread as false.
 */
package com.sydenix.ubreath.patient.core.data;

/**
 * Group message that mentions the user ("@ me"). time is in milliseconds (message time).
 * The getters of text return "" instead of null.
 */
public class RemindMessageInfo {

    /**
     * This is the only field set by the constructor, and it has no setter, so it identifies the
     * object for its whole life.
     */
    private String messageId;

    private long time;

    private String text;

    private String userId;

    private String userNick;

    private String groupId;

    private String groupName;

    private String photo;

    private boolean unread;

    public RemindMessageInfo(String messageId){
        this.messageId = messageId;
    }

    public void setTime(long time){
        this.time = time;
    }

    public void setText(String text){
        this.text = text;
    }

    public void setUserId(String userId){
        this.userId = userId;
    }

    public void setUserNick(String userNick){
        this.userNick = userNick;
    }

    public void setGroupId(String groupId){
        this.groupId = groupId;
    }

    public void setGroupName(String groupName){
        this.groupName = groupName;
    }

    public void setPhoto(String photo){
        this.photo = photo;
    }

    public void setUnread(boolean unread){
        this.unread = unread;
    }

    public String getMessageId(){
        return this.messageId;
    }

    public long getTime(){
        return this.time;
    }

    public String getText(){
        // Null becomes "" so callers can measure or display the text without a check. The other
        // string getters can still return null.
        return this.text == null ? "" : this.text;
    }

    public String getUserId(){
        return this.userId;
    }

    public String getUserNick(){
        return this.userNick;
    }

    public String getGroupId(){
        return this.groupId;
    }

    public String getGroupName(){
        return this.groupName;
    }

    public String getPhoto(){
        return this.photo;
    }

    public boolean isUnread(){
        return this.unread;
    }

}
