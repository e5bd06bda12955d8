/*
 * Carries one conference participant's state as strings, filled either by the array constructor or
 * through setters. The caller id number may arrive as four underscore-joined parts, and
 * setCallerIdNumber splits these so that the site, the plain number, the database id and the
 * caller type each land in their own field. isAdmin and isMuted turn the "1" flags into booleans.
 */
package com.torbeto.ezuc.bean.web;

public class LiteConferenceUserStatus {

    private String userNo;
    private String callerIdNumber;      //site_number_dbId_type  ->number
    /**
     * Defaults to "0" and changes only when setCallerIdNumber receives a four-part composite or
     * setCallerIdNumberSite is called.
     */
    private String callerIdNumberSite = "0";
    private String callerIdName;
    private String channelName;

    private String admin;
    private String monitor;
    private String muted;
    private String request;
    private String talking;
    private String joinedTime;

    private String callerDbId;
    private String callerType;
    private String callerJid;

    public String getCallerDbId() {
        return callerDbId;
    }

    public void setCallerDbId(String callerDbId) {
        this.callerDbId = callerDbId;
    }

    public LiteConferenceUserStatus(){

    }

    public String getCallerType() {
        return callerType;
    }

    public void setCallerType(String callerType) {
        this.callerType = callerType;
    }

    /**
     * Reads positions 0 to 9 in order, so the array needs at least ten elements; a shorter one
     * throws ArrayIndexOutOfBoundsException, and extra elements are ignored.
     */
    public LiteConferenceUserStatus(String[] sa){

        setUserNo		(sa[0]);
        // The array has no slots for callerDbId and callerType, so this split is the only way the
        // constructor sets them.
        setCallerIdNumber		(sa[1]);
        setCallerIdName		(sa[2]);
        setChannelName		(sa[3]);

        setAdmin		(sa[4]);
        setMonitor		(sa[5]);
        setMuted		(sa[6]);
        setRequest		(sa[7]);
        setTalking		(sa[8]);
        setJoinedTime		(sa[9]);

    }

    public String getUserNo() {
        return userNo;
    }
    public void setUserNo(String userNo) {
        this.userNo = userNo;
    }
    public String getCallerIdNumber() {
        return callerIdNumber;
    }
    public void setCallerIdNumber(String callerIdNumber) {
        this.callerIdNumber = callerIdNumber;

        // a composite "site_number_dbId_type" value is split into its parts
        if(this.callerIdNumber != null && this.callerIdNumber.indexOf("_") > -1){
            // For "2_1001_57_U" the four parts give site "2", number "1001", dbId "57" and type
            // "U". Any other count, such as "2_1001_57", or "2_1001_57_" whose trailing empty part
            // String.split drops, keeps the whole string as the number and leaves site, dbId and
            // type unchanged.
            String[] s = this.callerIdNumber.split("_");
            if(s.length == 4){
                callerIdNumberSite = s[0];
                this.callerIdNumber = s[1];

                callerDbId = s[2];
                callerType = s[3];
            }
        }

    }

    public String getCallerIdNumberSite() {
        return callerIdNumberSite;
    }

    public void setCallerIdNumberSite(String callerIdNumberSite) {
        this.callerIdNumberSite = callerIdNumberSite;
    }

    public String getCallerIdName() {
        return callerIdName;
    }
    public void setCallerIdName(String callerIdName) {
        this.callerIdName = callerIdName;
    }
    public String getChannelName() {
        return channelName;
    }
    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }
    public String getAdmin() {
        return admin;
    }
    public void setAdmin(String admin) {
        this.admin = admin;
    }
    public String getMonitor() {
        return monitor;
    }
    public void setMonitor(String monitor) {
        this.monitor = monitor;
    }
    public String getMuted() {
        return muted;
    }
    public void setMuted(String muted) {
        this.muted = muted;
    }
    public String getRequest() {
        return request;
    }
    public void setRequest(String request) {
        this.request = request;
    }
    public String getTalking() {
        return talking;
    }
    public void setTalking(String talking) {
        this.talking = talking;
    }
    public String getJoinedTime() {
        return joinedTime;
    }
    public void setJoinedTime(String joinedTime) {
        this.joinedTime = joinedTime;
    }

    /**
     * admin must be set, because equals is called on it; any value other than "1" counts as false.
     */
    public boolean isAdmin() {
        return getAdmin().equals("1");
    }

    public boolean isMuted() {
        return getMuted().equals("1");
    }

    public String getCallerJid() {
        return callerJid;
    }

    public void setCallerJid(String callerJid) {
        this.callerJid = callerJid;
    }

}
