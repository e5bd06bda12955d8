/*
 * Mutable bean describing one chat room member, holding identity, role, meetme state, moderation
 * flags and a linked LiteContact; implementing ChatRoomItem lets it be stored where ChatRoomItem
 * values are expected. Every field is read and written only through plain getters and setters with
 * no checks.
 */
package com.torbeto.ezuc.client.chat;

import com.torbeto.ezuc.bean.LiteContact;

public class ChatRoomMember implements ChatRoomItem {
    private String jid;
    /**
     * These booleans start false and stay so until their setters run; kickFlag and muteFlag get
     * the same default from Java.
     */
    private boolean isAdmin = false;
    private boolean isMeetmeOn = false;
    private String meetmeUserNo;
    private boolean meetmeIsMute = false;
    /**
     * Starts at -1 until setActionResId assigns a value.
     */
    private int actionResId = -1;
    private boolean kickFlag;
    private boolean muteFlag;
    /**
     * Null until setContact is called.
     */
    private LiteContact contact;

    private String title;

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    public boolean isMeetmeOn() {
        return isMeetmeOn;
    }

    public void setMeetmeOn(boolean isMeetmeOn) {
        this.isMeetmeOn = isMeetmeOn;
    }

    public String getMeetmeUserNo() {
        return meetmeUserNo;
    }

    public void setMeetmeUserNo(String meetmeUserNo) {
        this.meetmeUserNo = meetmeUserNo;
    }

    public boolean isMeetmeIsMute() {
        return meetmeIsMute;
    }

    public void setMeetmeIsMute(boolean meetmeIsMute) {
        this.meetmeIsMute = meetmeIsMute;
    }

    public int getActionResId() {
        return actionResId;
    }

    public void setActionResId(int actionResId) {
        this.actionResId = actionResId;
    }

    public boolean isKickFlag() {
        return kickFlag;
    }

    public void setKickFlag(boolean kickFlag) {
        this.kickFlag = kickFlag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isMuteFlag() {
        return muteFlag;
    }

    public void setMuteFlag(boolean muteFlag) {
        this.muteFlag = muteFlag;
    }

    public LiteContact getContact() {
        return contact;
    }

    public void setContact(LiteContact contact) {
        this.contact = contact;
    }

}
