/*
 * Holds one record as plain fields: id, uid and time, two PEF readings stored as int, and six int
 * symptom values. Each field has a setter and a getter that pass the value through unchanged, and
 * every int field is 0 until set.
 */
package com.sydenix.ubreath.patient.core.data;

public class PEFInfo {

    private String id;

    private String uid;

    private long time;

    /**
     * pef1 and pef2 are two separate readings kept side by side, and nothing here combines them.
     */
    private int pef1;

    private int pef2;

    private int wakeup;

    private int emergencymedicine;

    private int cough;

    private int breathing;

    private int dyspnea;

    private int activitylimit;

    /**
     * Only the id is set here. uid, time and all readings must be filled in by setters.
     */
    public PEFInfo(String id){
        this.id = id;
    }

    public void setUId(String id){
        this.uid = id;
    }

    public void setTime(long time){
        this.time = time;
    }

    public void setPEF1(int num){
        this.pef1 = num;
    }

    public void setPEF2(int num){
        this.pef2 = num;
    }

    public void setWakeup(int num){
        this.wakeup = num;
    }

    public void setEmergencymedicine(int num){
        this.emergencymedicine = num;
    }

    public void setCough(int num){
        this.cough = num;
    }

    public void setBreathing(int num){
        this.breathing = num;
    }

    public void setDyspnea(int num){
        this.dyspnea = num;
    }

    public void setActivitylimit(int num){
        this.activitylimit = num;
    }

    public String getId(){
        return this.id;
    }

    public String getUId(){
        return this.uid;
    }

    public long getTime(){
        return this.time;
    }

    public int getPEF1(){
        return this.pef1;
    }

    public int getPEF2(){
        return this.pef2;
    }

    public int getWakeup(){
        return this.wakeup;
    }

    public int getEmergencymedicine(){
        return this.emergencymedicine;
    }

    public int getCough(){
        return this.cough;
    }

    public int getBreathing(){
        return this.breathing;
    }

    public int getDyspnea(){
        return this.dyspnea;
    }

    public int getActivitylimit(){
        return this.activitylimit;
    }
}
