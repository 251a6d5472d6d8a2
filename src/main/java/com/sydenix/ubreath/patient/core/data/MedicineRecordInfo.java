/*
 * Holds one medication record with start and end times and text fields for medicine, dose, unit,
 * times, rate and note. An end time of 0 marks the record as still running, which isStopped
 * reports. copyFrom takes over every field including the id, while copyNew takes over the contents
 * but leaves this record's id as it is.
 */
package com.sydenix.ubreath.patient.core.data;

public class MedicineRecordInfo {

    private String id;

    private String uid;

    private long startTime;

    // 启用此项为 0
    private long endTime;

    private String medicine;

    private String dose;

    private String unit;

    private String times;

    private String rate;

    private String note;

    public MedicineRecordInfo(String id){
        this.id = id;
    }

    public void setId(String id){
        this.id = id;
    }

    public void setUId(String id){
        this.uid = id;
    }

    public void setStartTime(long time){
        this.startTime = time;
    }

    public void setEndTime(long time){
        this.endTime = time;
    }

    public void setMedicine(String medicine){
        this.medicine = medicine;
    }

    public void setDose(String dose){
        this.dose = dose;
    }

    public void setUnit(String unit){
        this.unit = unit;
    }

    public void setTimes(String times){
        this.times = times;
    }

    public void setRate(String rate){
        this.rate = rate;
    }

    public void setNote(String note){
        this.note = note;
    }

    public String getId(){
        return this.id;
    }

    public String getUId(){
        return this.uid;
    }

    public long getStartTime(){
        return this.startTime;
    }

    public long getEndTime(){
        return this.endTime;
    }

    public String getMedicine(){
        return this.medicine;
    }

    /**
     * The dose, unit, times, rate and note getters turn null into an empty string. id, uid and
     * medicine are returned as stored and can be null.
     */
    public String getDose(){
        return this.dose==null?"":this.dose;
    }

    public String getUnit(){
        return this.unit==null?"":this.unit;
    }

    public String getTimes(){
        return this.times==null?"":this.times;
    }

    public String getRate(){
        return this.rate==null?"":this.rate;
    }

    public String getNote(){
        return this.note==null?"":this.note;
    }

    /**
     * Any non-zero end time counts as stopped: endTime 0 gives false, and any set end time gives
     * true.
     */
    public boolean isStopped() {
        return this.endTime != 0;
    }

    // 生成副本
    public void copyFrom(MedicineRecordInfo record){
        // 继承 id
        this.id = record.id;
        // The id is taken first, and copyNew then copies the rest, so afterwards this record
        // matches the source in every field.
        copyNew(record);
    }

    // 赋值相关信息
    public void copyNew(MedicineRecordInfo record){
        // Every field except id is copied, so a record built with its own id can take another
        // record's values without taking its identity.
        this.uid = record.uid;
        this.startTime = record.startTime;
        this.endTime = record.endTime;
        this.medicine = record.medicine;
        this.dose = record.dose;
        this.unit = record.unit;
        this.times = record.times;
        this.rate = record.rate;
        this.note = record.note;
    }
}
