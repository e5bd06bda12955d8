/*
 * Holds one outbound prefix entry: a site id, an outbound prefix id and a site outbound prefix id,
 * all Long fields that stay null until set. LiteContact keeps a list of these in
 * outboundPrefixList.
 */
package com.torbeto.ezuc.bean;

public class LiteOutPrefix {

    private Long siteId;
    private Long outboundPrefixId;
    private Long siteOutboundPrefixId;

    public Long getSiteId() {
        return siteId;
    }

    public Long getOutboundPrefixId() {
        return outboundPrefixId;
    }

    public Long getSiteOutboundPrefixId() {
        return siteOutboundPrefixId;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public void setOutboundPrefixId(Long outboundPrefixId) {
        this.outboundPrefixId = outboundPrefixId;
    }

    public void setSiteOutboundPrefixId(Long siteOutboundPrefixId) {
        this.siteOutboundPrefixId = siteOutboundPrefixId;
    }
}
