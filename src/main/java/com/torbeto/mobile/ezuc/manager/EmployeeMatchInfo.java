/*
 * Holds a jid together with a site prefix and an extension. The setters store values as given
 * without checks, and toString prints all three fields on one line.
 */
package com.torbeto.mobile.ezuc.manager;

public class EmployeeMatchInfo {

    private String jid;
    private String sitePrefix;
    private String ext;

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getSitePrefix() {
        return sitePrefix;
    }

    public void setSitePrefix(String sitePrefix) {
        this.sitePrefix = sitePrefix;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    @Override
    public String toString() {
        return "EmployeeMatchInfo [jid=" + jid + ", sitePrefix=" + sitePrefix
                + ", ext=" + ext + "]";
    }

}
