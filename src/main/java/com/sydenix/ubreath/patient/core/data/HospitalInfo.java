/*
 * Holds a hospital's id, name and province; id is fixed at construction, and name and province
 * stay null until set.
 */
package com.sydenix.ubreath.patient.core.data;

/**
 * Hospital entry of the hospital list.
 */
public class HospitalInfo {

    private String id;

    private String name;

    private String province;

    public HospitalInfo(String id){
        this.id = id;
    }

    public void setName(String name){
        this.name = name;
    }

    public void setProvince(String province){
        this.province = province;
    }

    public String getId(){
        return this.id;
    }

    public String getName(){
        return this.name;
    }

    public String getProvince(){
        return this.province;
    }

}
