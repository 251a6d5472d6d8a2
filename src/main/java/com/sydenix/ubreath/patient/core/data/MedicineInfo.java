/*
 * Holds a medicine name and priority, both set through setters after the no-argument constructor;
 * until then name is null and priority 0.
 */
package com.sydenix.ubreath.patient.core.data;

/**
 * Medicine name with a priority value (lower sorts first).
 */
public class MedicineInfo {

    private String name;

    private int priority;

    public MedicineInfo(){
    }

    public void setName(String name){
        this.name = name;
    }

    public void setPriority(int priority){
        this.priority = priority;
    }

    public String getName(){
        return this.name;
    }

    public int getPriority(){
        return this.priority;
    }

}
