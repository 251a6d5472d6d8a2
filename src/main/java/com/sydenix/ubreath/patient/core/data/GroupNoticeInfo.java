/*
 * Holds one group notice. id is fixed at construction, and the rest are set one by one; unread
 * stays false and time 0 until set.
 */
package com.sydenix.ubreath.patient.core.data;

/**
 * Notice posted to a chat group. time is in seconds.
 */
public class GroupNoticeInfo {

    private String id;

    private String title;

    private String content;

    private long time;

    private String doctorId;

    private String doctorName;

    private String groupId;

    private boolean unread;

    public GroupNoticeInfo(String id){
        this.id = id;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public void setContent(String content){
        this.content = content;
    }

    /**
     * Seconds, not milliseconds: multiply by 1000 for java.util.Date, so 1,500 becomes 1,500,000.
     */
    public void setTime(long time){
        this.time = time;
    }

    public void setDoctorId(String doctorId){
        this.doctorId = doctorId;
    }

    public void setDoctorName(String doctorName){
        this.doctorName = doctorName;
    }

    public void setGroupId(String groupId){
        this.groupId = groupId;
    }

    public void setUnread(boolean unread){
        this.unread = unread;
    }

    public String getId(){
        return this.id;
    }

    public String getTitle(){
        return this.title;
    }

    public String getContent(){
        return this.content;
    }

    public long getTime(){
        return this.time;
    }

    public String getDoctorId(){
        return this.doctorId;
    }

    public String getDoctorName(){
        return this.doctorName;
    }

    public String getGroupId(){
        return this.groupId;
    }

    public boolean isUnread(){
        return this.unread;
    }

}
