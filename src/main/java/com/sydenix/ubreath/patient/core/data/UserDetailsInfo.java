/*
 * A plain holder filled through setters after the no-argument constructor. Each getter returns
 * null until its setter has run, and no value is checked or changed on the way in or out.
 */
package com.sydenix.ubreath.patient.core.data;

/**
 * The user's own name, phone and photo key.
 */
public class UserDetailsInfo {

    private String name;

    private String phone;

    private String photo;

    public UserDetailsInfo(){
    }

    public void setName(String name){
        this.name = name;
    }

    public void setPhone(String phone){
        this.phone = phone;
    }

    public void setPhoto(String photo){
        this.photo = photo;
    }

    public String getName(){
        return this.name;
    }

    public String getPhone(){
        return this.phone;
    }

    public String getPhoto(){
        return this.photo;
    }

}
