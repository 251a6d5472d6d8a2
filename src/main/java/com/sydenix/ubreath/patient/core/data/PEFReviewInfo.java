/*
 * Holds a set of symptom values and personal data (height, birth, sex) plus an ordered list of
 * BriefPEFInfo readings, each with a time and two PEF values. Entries are added one by one with
 * addPEF and kept in insertion order. getPEFs returns a copy of the list, and getLastPEF finds the
 * latest added entry that has a reading.
 */
package com.sydenix.ubreath.patient.core.data;

import java.util.ArrayList;
import java.util.List;

/**
 * pef详细信息， 一般包含一天的
 */
public class PEFReviewInfo {


    private int wakeup;

    private int emergencyMedicine;

    private int activityLimited;

    private int breathing;

    private int cough;

    private int dyspnea;

    private int height;

    private long birth;

    private int sex;
    //  不止一次
    private List<BriefPEFInfo> mPEFs = new ArrayList<>();

    public void setWakeup(int num){
        this.wakeup = num;
    }

    public void setEmergencyMedicine(int num){
        this.emergencyMedicine = num;
    }

    public void setActivityLimited(int num){
        this.activityLimited = num;
    }

    public void setBreathing(int num){
        this.breathing = num;
    }

    public void setCough(int num){
        this.cough = num;
    }

    public void setDyspnea(int num){
        this.dyspnea = num;
    }

    public void setHeight(int num){
        this.height = num;
    }

    public void setBirth(long time){
        this.birth = time;
    }

    public void setSex(int num){
        this.sex = num;
    }

    /**
     * Appends in call order. Nothing sorts by time, so which entry getLastPEF treats as last
     * depends on the order entries were added.
     */
    public void addPEF(BriefPEFInfo pef){
        this.mPEFs.add(pef);
    }

    public int getWakeup(){
        return this.wakeup;
    }

    public int getEmergencyMedicine(){
        return this.emergencyMedicine;
    }

    public int getActivityLimited(){
        return this.activityLimited;
    }

    public int getBreathing(){
        return this.breathing;
    }

    public int getCough(){
        return this.cough;
    }

    public int getDyspnea(){
        return this.dyspnea;
    }

    public int getHeight(){
        return this.height;
    }

    public long getBirth(){
        return this.birth;
    }

    public int getSex(){
        return this.sex;
    }

    public List<BriefPEFInfo> getPEFs(){
        // The copy shares the same BriefPEFInfo objects, so adding to or removing from it leaves
        // this record's list unchanged.
        List<BriefPEFInfo> pefs = new ArrayList<>();
        pefs.addAll(mPEFs);
        return pefs;
    }

    // pef1或pef2只要有一个有数值就返回
    public BriefPEFInfo getLastPEF() {
        // Scans from the end back to the start and returns the first entry where pef1 or pef2 is
        // non-zero. For entries added as (300, 0) then (0, 0), it skips the second and returns the
        // first. An empty list, or one where every reading is zero, gives null.
        BriefPEFInfo pef;
        for (int i = mPEFs.size() - 1; i >= 0; i--) {
            pef = mPEFs.get(i);
            if (pef.getPef1() != 0 || pef.getPef2() != 0) {
                return pef;
            }
        }
        return null;
    }

    /**
     * 每次pef信息，一天可能不止一次
     */
    public static class BriefPEFInfo {

        private long time;
        private int pef1;
        private int pef2;

        public void setTime(long time) {
            this.time = time;
        }

        public void setPef1(int pef1) {
            this.pef1 = pef1;
        }

        public void setPef2(int pef2) {
            this.pef2 = pef2;
        }

        public long getTime() {
            return time;
        }

        public int getPef1() {
            return pef1;
        }

        public int getPef2() {
            return pef2;
        }
    }
}
