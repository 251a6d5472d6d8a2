/*
 * Holds one article entry as a mutable record: the id is fixed by the constructor, and every other
 * field starts at its Java default and is filled through setters, then read back through getters.
 * Only setBrief changes its input before storing it. Every other setter and getter passes the
 * value through unchanged, so getters for text fields that were never set return null.
 */
package com.sydenix.ubreath.patient.core.data;

public class ArticleInfo {

    private String id;

    private String url;

    private String title;

    private int type;

    private long time;

    private String photo;

    private int readedCount;

    private String source;

    private boolean collection;

    private boolean bigImgArticle;

    private String brief;

    public ArticleInfo(String id){
        this.id = id;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public void setType(int type){
        this.type = type;
    }

    public void setTime(long time){
        this.time = time;
    }

    public void setPhoto(String photo){
        this.photo = photo;
    }

    public void setReadedCount(int count){
        this.readedCount = count;
    }

    public void setSource(String source){
        this.source = source;
    }

    public void setCollection(boolean collection){
        this.collection = collection;
    }

    public void setBigImgArticle(boolean bigImgArticle){
        this.bigImgArticle = bigImgArticle;
    }

    public void setUrl(String url){
        this.url = url;
    }

    /**
     * The brief must not be null, since replace is called on it directly. Each "&nbsp;" entity
     * becomes a plain space, so "a&nbsp;b" is stored as "a b".
     */
    public void setBrief(String brief){
//        "&nbsp;" 为空格的html 转译字符，因此要替换掉
        this.brief = brief.replace("&nbsp;",  " ");
    }

    public String getTitle(){
        return this.title;
    }

    public int getType(){
        return this.type;
    }

    public long getTime(){
        return this.time;
    }

    public String getPhoto(){
        return this.photo;
    }

    public int getReadedCount(){
        return this.readedCount;
    }

    public String getSource(){
        return this.source;
    }

    public boolean isCollection(){
        return this.collection;
    }

    public boolean isBigImgArticle(){
        return this.bigImgArticle;
    }

    public String getId(){
        return this.id;
    }

    public String getUrl(){
        return this.url;
    }

    public String getBrief(){
        return this.brief;
    }

}
