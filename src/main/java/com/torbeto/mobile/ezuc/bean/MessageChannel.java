/*
 * Holds a channel's id, name, jid and icon update time; isPhotoFlag works out whether a photo
 * exists from that time instead of storing a separate flag.
 */
package com.torbeto.mobile.ezuc.bean;

public class MessageChannel {

    /**
     * Boxed, so it is null until set, and toString then prints "id=null".
     */
    private Long id;
    private String name;
    private String jid;
    private long lastUpdateIcon;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getJid() {
        return jid;
    }

    /**
     * True only when lastUpdateIcon is positive; the default 0 or any negative value counts as no
     * photo.
     */
    public boolean isPhotoFlag() {
        return lastUpdateIcon > 0;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setJid(final String jid) {
        this.jid = jid;
    }

    public long getLastUpdateIcon() {
        return lastUpdateIcon;
    }

    public void setLastUpdateIcon(long lastUpdateIcon) {
        this.lastUpdateIcon = lastUpdateIcon;
    }

    @Override
    public String toString() {
        return "MessageChannel [id=" + id + ", name=" + name + ", jid=" + jid + ", lastUpdateIcon=" + lastUpdateIcon
                + "]";
    }

}
