/*
 * Holds one doctor's profile as a mutable record keyed by the id given to the constructor. Other
 * fields start at Java defaults and are filled by setters. Getters pass values through, except
 * getClinicHours, which replaces a missing or short clinic hours string with a default. isMyDoctor
 * starts false until setIsMyDoctor changes it.
 */
package com.sydenix.ubreath.patient.core.data;

import android.support.annotation.NonNull;

public class DoctorInfo{

    // 医生ID
    private String id;

    private String name;

    private String hospital;

    private String department;

    private String position;

    private int sex;

    private String good_at;

    private int is_authenticate;

    private String avatar;

    private String phone;

    private String clinicHours;

    private int phoneAdvisoryRepeat;

    //    是否开通电话咨询
    private int phoneAdvisoryOpen;
    //    电话咨询价格
    private int phoneAdvisoryPrice;

    private long phoneAdvisoryTime;

    private long phoneAdvisoryTimeStart;

    private long phoneAdvisorytimeEnd;

    private String introduce;

    /**
     * Defaults to false, so a doctor is not treated as the user's own until setIsMyDoctor(true) is
     * called.
     */
    private boolean isMyDoctor = false;

    /**
     * The id is marked non-null and cannot change after construction, since no setter exists for
     * it.
     */
    public DoctorInfo(@NonNull String userId) {
        this.id = userId;
    }

    public String getId(){
        return this.id;
    }

    public String getName(){
        return this.name;
    }

    public String getHospital(){
        return this.hospital;
    }

    public String getDepartment(){
        return this.department;
    }

    public String getPosition(){
        return this.position;
    }

    public int getSex(){
        return this.sex;
    }

    public String getGood_at() {
        return good_at;
    }

    public int getIs_authenticate() {
        return is_authenticate;
    }

    public String getAvatar(){
        return this.avatar;
    }

    public String getPhone(){
        return this.phone;
    }

    /**
     * Any value that is null or shorter than 21 characters is replaced with a string of zeros and
     * written back to the field, so later calls return that default too. Strings of 21 or more
     * characters are returned as set, even if longer.
     */
    public String getClinicHours(){
        if (clinicHours == null || clinicHours.length() < 21) {
            clinicHours = "0000000000000000000000";
        }
        return clinicHours;
    }

    public int getPhoneAdvisoryRepeat() {
        return phoneAdvisoryRepeat;
    }

    public int getPhoneAdvisoryOpen(){
        return this.phoneAdvisoryOpen;
    }

    public int getPhoneAdvisoryPrice(){
        return this.phoneAdvisoryPrice;
    }

    public String getIntroduce(){
        return this.introduce;
    }

    public boolean isMyDoctor(){
        return this.isMyDoctor;
    }

    public void setName(String name){
        this.name = name;
    }

    public void setHospital(String hospoital){
        this.hospital = hospoital;
    }

    public void setDepartment(String department){
        this.department = department;
    }

    public void setPosition(String position){
        this.position = position;
    }

    public void setSex(int sex){
        this.sex = sex;
    }

    public void setGood_at(String good_at) {
        this.good_at = good_at;
    }

    public void setIs_authenticate(int is_authenticate) {
        this.is_authenticate = is_authenticate;
    }

    public void setAvatar(String avatar){
        this.avatar = avatar;
    }

    public void setPhone(String phone){
        this.phone = phone;
    }

    /**
     * Stores the value as given. Length is checked only on read in getClinicHours, so a short
     * string set here is replaced at the next read.
     */
    public void setClinicHours(String clinicHours) {
        this.clinicHours = clinicHours;
    }

    public void setPhoneAdvisoryRepeat(int phoneAdvisoryRepeat) {
        this.phoneAdvisoryRepeat = phoneAdvisoryRepeat;
    }

    public void setPhoneAdvisoryOpen(int phoneAdvisoryOpen){
        this.phoneAdvisoryOpen = phoneAdvisoryOpen;
    }

    public void setPhoneAdvisoryPrice(int phoneAdvisoryPrice){
        this.phoneAdvisoryPrice = phoneAdvisoryPrice;
    }

    public void setPhoneAdvisoryTime(long phoneAdvisoryTime){
        this.phoneAdvisoryTime = phoneAdvisoryTime;
    }

    public void setPhoneAdvisoryTimeStart(long phoneAdvisoryTimeStart){
        this.phoneAdvisoryTimeStart = phoneAdvisoryTimeStart;
    }

    public void setPhoneAdvisorytimeEnd(long phoneAdvisoryTimeEnd){
        this.phoneAdvisorytimeEnd = phoneAdvisoryTimeEnd;
    }

    /**
     * The description argument is stored as introduce, which getIntroduce returns.
     */
    public void setIntroduce(String description){
        this.introduce = description;
    }

    public void setIsMyDoctor(boolean isMyDoctor){
        this.isMyDoctor = isMyDoctor;
    }
}
