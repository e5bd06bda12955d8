/*
 * Extends Node with a boxed site id, fixed at construction. Because it is a Long, it may be null
 * and callers should check before unboxing.
 */
package com.torbeto.ezuc.client.bean;

import com.torbeto.ezuc.client.annotation.MigratedFromMobileApp;

@MigratedFromMobileApp
public class ExtenNode extends Node {

	private Long mSiteId;

    public ExtenNode(String jid, String main, String sub, boolean undefine, Long siteId) {
        super(jid, main, sub, undefine);
        this.mSiteId = siteId;
    }

    public Long getSiteId() {
    	return this.mSiteId;
    }

}
