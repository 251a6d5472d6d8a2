/*
 * Holds one clinic reminder. id is set by the constructor and otherwise changes only through
 * copyFrom; the other fields have setters, and getTitle and getNote turn null into "".
 */
package com.sydenix.ubreath.patient.core.data;

/**
 * Clinic reminder. A null id means a new remind not yet saved. time and remindTime are in
 * seconds; alertId is the local alarm id (0 = none) and is not persisted.
 * The getters of title, note return "" instead of null.
 */
public class RemindInfo {

    private String id;

    private String userId;

    private String title;

    private long time;

    private int isRemind;

    private long remindTime;

    private String note;

    /**
     * Carried over by copyFrom even though it is not persisted.
     */
    private int alertId;

    public RemindInfo(String id){
        this.id = id;
    }

    public void setUserId(String userId){
        this.userId = userId;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public void setTime(long time){
        this.time = time;
    }

    public void setIsRemind(int isRemind){
        this.isRemind = isRemind;
    }

    public void setRemindTime(long remindTime){
        this.remindTime = remindTime;
    }

    public void setNote(String note){
        this.note = note;
    }

    public void setAlertId(int alertId){
        this.alertId = alertId;
    }

    public String getId(){
        return this.id;
    }

    public String getUserId(){
        return this.userId;
    }

    public String getTitle(){
        // Only the getter masks null; the field itself may still be null.
        return this.title == null ? "" : this.title;
    }

    public long getTime(){
        return this.time;
    }

    public int getIsRemind(){
        return this.isRemind;
    }

    public long getRemindTime(){
        return this.remindTime;
    }

    public String getNote(){
        return this.note == null ? "" : this.note;
    }

    public int getAlertId(){
        return this.alertId;
    }

    /** Copies every field of other, including its id, into this remind. */
    public void copyFrom(RemindInfo other){
        // other must not be null. Raw fields are copied, so a null title or note stays null here
        // too. Taking the other's id turns a new remind into a saved one: copying from a remind
        // with id "7" onto new RemindInfo(null) makes this id "7".
        this.id = other.id;
        this.userId = other.userId;
        this.title = other.title;
        this.time = other.time;
        this.isRemind = other.isRemind;
        this.remindTime = other.remindTime;
        this.note = other.note;
        this.alertId = other.alertId;
    }

}
