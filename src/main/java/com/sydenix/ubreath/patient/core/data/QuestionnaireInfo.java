/*
 * Holds one questionnaire's id, name, score, creation and write timestamps and unread flag, and
 * derives its written and unread status from those timestamps.
 */
package com.sydenix.ubreath.patient.core.data;

import java.util.Calendar;

/**
 * 问卷基本信息<br/>
 */

public class QuestionnaireInfo {
    private String id;
    private String name;
    private long createTime;
    private long writeTime;
    private int score;
    private boolean unread;

    public QuestionnaireInfo(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setWriteTime(long writeTime) {
        this.writeTime = writeTime;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getWriteTime() {
        return writeTime;
    }

    public int getScore() {
        return score;
    }

    /**
     * Written only when the write time is strictly later than the creation time; with both left at
     * 0 it counts as unwritten.
     */
    public boolean isWritten() {
        return writeTime > createTime;
    }

    public boolean isUnread() {
        // Current millis divided by 1000 gives seconds, so createTime is compared as seconds
        // against 604800 (seven days); once written or past that window the stored flag is ignored
        // and false is returned.
        if (!isWritten() && Calendar.getInstance().getTimeInMillis() / 1000 - createTime <= 7 * 24 * 3600) {
            return unread;
        }
        return false;
    }
}
