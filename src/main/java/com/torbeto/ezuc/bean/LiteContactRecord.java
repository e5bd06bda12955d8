/*
 * Holds one contact record: a LiteContactType, a linked id and linked info string, a count and the
 * last contact time, all as plain get/set fields. count and lastContactTime read 0 until set,
 * while contactType and the strings stay null.
 */
package com.torbeto.ezuc.bean;

public class LiteContactRecord {
    private LiteContactType contactType;
    private String linkedid;
    private String linkedInfo;
    private int count;
    private long lastContactTime;

    public LiteContactType getContactType() {
        return contactType;
    }

    public void setContactType(LiteContactType contactType) {
        this.contactType = contactType;
    }

    public String getLinkedid() {
        return linkedid;
    }

    public void setLinkedid(String linkedid) {
        this.linkedid = linkedid;
    }

    public String getLinkedInfo() {
        return linkedInfo;
    }

    public void setLinkedInfo(String linkedInfo) {
        this.linkedInfo = linkedInfo;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getLastContactTime() {
        return lastContactTime;
    }

    public void setLastContactTime(long lastContactTime) {
        this.lastContactTime = lastContactTime;
    }
}
