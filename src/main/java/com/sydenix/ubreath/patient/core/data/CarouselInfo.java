/*
 * Holds one home carousel entry, filled from outside through setters; only id is fixed at
 * construction.
 */
package com.sydenix.ubreath.patient.core.data;

/**
 * Home carousel entry; times are not kept. rank sorts highest first; url may be http(s)://, article://, doctor:// or group://.
 */
public class CarouselInfo {

    private String id;

    private String title;

    private int state;

    private int type;

    private int rank;

    private String url;

    private String photo;

    /**
     * id has no setter, so it never changes after construction; every other field stays 0 or null
     * until set.
     */
    public CarouselInfo(String id){
        this.id = id;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public void setState(int state){
        this.state = state;
    }

    public void setType(int type){
        this.type = type;
    }

    public void setRank(int rank){
        this.rank = rank;
    }

    public void setUrl(String url){
        this.url = url;
    }

    public void setPhoto(String photo){
        this.photo = photo;
    }

    public String getId(){
        return this.id;
    }

    public String getTitle(){
        return this.title;
    }

    public int getState(){
        return this.state;
    }

    public int getType(){
        return this.type;
    }

    public int getRank(){
        return this.rank;
    }

    public String getUrl(){
        return this.url;
    }

    public String getPhoto(){
        return this.photo;
    }

}
