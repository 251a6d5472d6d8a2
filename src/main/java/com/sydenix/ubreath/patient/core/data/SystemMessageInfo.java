/*
 * Holds one system notice. The id is fixed at construction and the other fields are set
 * afterwards. Time is in seconds, so multiply it by 1000 before passing it to the CommonUtils date
 * helpers, which take milliseconds.
 */
package com.sydenix.ubreath.patient.core.data;

/**
 * System notice. time is in seconds.
 */
public class SystemMessageInfo {

    private String id;

    private long time;

    /**
     * Stays 0 until setType is called. Content stays null until set and is returned as is.
     */
    private int type;

    private String content;

    private boolean unread;

    public SystemMessageInfo(String id){
        this.id = id;
    }

    public void setTime(long time){
        this.time = time;
    }

    public void setType(int type){
        this.type = type;
    }

    public void setContent(String content){
        this.content = content;
    }

    public void setUnread(boolean unread){
        this.unread = unread;
    }

    public String getId(){
        return this.id;
    }

    public long getTime(){
        return this.time;
    }

    public int getType(){
        return this.type;
    }

    public String getContent(){
        return this.content;
    }

    public boolean isUnread(){
        return this.unread;
    }

}
