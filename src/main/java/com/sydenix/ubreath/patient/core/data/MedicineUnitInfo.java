/*
 * Holds one medicine unit name with an int priority. Both stay at Java defaults, null and 0, until
 * their setters are called.
 */
package com.sydenix.ubreath.patient.core.data;

public class MedicineUnitInfo {

    private String unit;

    private int priority;

    public MedicineUnitInfo(){

    }

    public void setUnit(String unit){
        this.unit = unit;
    }

    public void setPriority(int priority){
        this.priority = priority;
    }

    public String getUnit(){
        return this.unit;
    }

    public int getPriority(){
        return this.priority;
    }
}
