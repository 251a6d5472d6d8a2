/*
 * Holds a health record and, in the nested DiagnosisRecordInfo, one diagnosis entry with an
 * ordered image list. Most text getters turn null into an empty string, while isCompleted reads
 * the raw fields to decide whether every required value is present. DiagnosisRecordInfo.copyFrom
 * overwrites every field of one record from another while keeping its own image list object.
 */
package com.sydenix.ubreath.patient.core.data;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class HealthRecordInfo {

    private String id;

    private String user_id;

    private String name;

    private int sex;

    private long birthday;

    private int height;

    private int weight;

    private String illness;

    private String allergy;

    private String note;

    private String diagnosed;

    private String diagonosed_detail;

    public HealthRecordInfo(String id) {
        // Sex starts at 0 explicitly, the same as the int default.
        this.sex = 0;
        this.id = id;
    }

    public void setUser_id(String id) {
        this.user_id = id;
    }

    public void setName(String name){
        this.name = name;
    }

    public void setSex(int sex){
        this.sex = sex;
    }

    public void setBirthday(long birthday){
        this.birthday = birthday;
    }

    public void setHeight(int height){
        this.height = height;
    }

    public void setWeight(int weight){
        this.weight = weight;
    }

    public void setIllness(String illness){
        this.illness = illness;
    }

    /**
     * Null is stored as an empty string. isCompleted treats an empty allergy as missing, so
     * passing null keeps the record incomplete.
     */
    public void setAllergy(String allergy){
        this.allergy = (allergy==null?"":allergy);
    }

    public void setNote(String note){
        this.note = note;
    }

    /**
     * The first argument goes to diagnosed and the second to diagonosed_detail. Both getters
     * return an empty string when unset.
     */
    public void setDiagnosed(String type, String date){
        this.diagnosed = type;
        this.diagonosed_detail = date;
    }

    public String getId(){
        return this.id;
    }

    public String getName(){
        return this.name==null?"":this.name;
    }

    public int getSex(){
        return this.sex;
    }

    public long getBirthday(){
        return this.birthday;
    }

    public int getHeight(){
        return this.height;
    }

    public int getWeight(){
        return this.weight;
    }

    public String getIllness(){
        return this.illness==null?"":this.illness;
    }

    public String getAllergy(){
        return this.allergy==null?"":this.allergy;
    }

    public String getNote(){
        return this.note==null?"":this.note;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getDiagnosed() {
        return diagnosed == null ? "" : diagnosed;
    }

    public String getDiagonosed_detail() {
        return diagonosed_detail == null ? "" : diagonosed_detail;
    }

    public boolean isCompleted(){
        // Every check must pass: a non-null name that does not start with the fixed prefix in the
        // code, non-zero birthday, height and weight, and non-empty illness and allergy. The raw
        // name field is read, so a null name fails even though getName would return "". A record
        // with name, birthday and height 170 but weight 0 returns false.
        if(this.name != null
                && !(this.name.startsWith("优呼吸"))
                && this.birthday != 0
                && this.height != 0
                && this.weight != 0
                && this.illness != null && this.illness.length() != 0
                && this.allergy != null && this.allergy.length() != 0){
            return true;
        } else {
            return false;
        }
    }

    public static class DiagnosisRecordInfo{
        private String id;
        private String healthId;
        private long time;
        private String text;
        private String hospital;
        private String illness;
        private long in_time;
        /**
         * Created with the object, so the image list is never null.
         */
        private List<String> imgList = new ArrayList<String>();

        public DiagnosisRecordInfo(@NonNull String id){
            this.id = id;
        }

        public void setHealthId(String healthId){
            this.healthId = healthId;
        }

        public void setTime(long time){
            this.time = time;
        }

        public void setText(String text){
            this.text = text;
        }

        public void setHospital(String hospital){
            this.hospital = hospital;
        }

        public void setIn_time(long inTime){
            this.in_time = inTime;
        }

        public void setIllness(String illness){
            this.illness = illness;
        }

        public void addImage(String url){
            this.imgList.add(url);
        }

        /**
         * Removes only the first entry equal to url. A url not in the list leaves it unchanged.
         */
        public void removeImage(String url){
            this.imgList.remove(url);
        }

        public String getId(){
            return this.id;
        }

        public String getHealthId(){
            return this.healthId;
        }

        public long getTime(){
            return this.time;
        }

        public String getText(){
            return this.text;
        }

        public String getHospital(){
            return this.hospital;
        }

        public String getIllness(){
            return this.illness;
        }

        public long getIn_time(){
            return this.in_time;
        }

        /**
         * A position outside 0 to getImageCount()-1 throws IndexOutOfBoundsException.
         */
        public String getImage(int position){
            return this.imgList.get(position);
        }

        public int getImageCount(){
            return this.imgList.size();
        }

        /**
         * Removes every entry equal to any string in images, duplicates included.
         */
        public void removeImageAll(List<String> images){
            imgList.removeAll(images);
        }

        public void removeImageAll(){
            imgList.clear();
        }

        public void copyFrom(DiagnosisRecordInfo record){
            this.id = record.id;
            this.healthId = record.healthId;
            this.time = record.time;
            this.text = record.text;
            this.hospital = record.hospital;
            this.illness = record.illness;
            this.in_time = record.in_time;
            // The list is cleared and refilled rather than replaced, so each record keeps its own
            // list and later image changes on one do not affect the other.
            this.imgList.clear();
            this.imgList.addAll(record.imgList);
        }
    }
}
