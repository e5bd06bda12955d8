/*
 * Pairs a telephone number string with its LiteTeleNumberType and still stores two deprecated
 * fields, a site id and an outbound prefix id, which stay readable and writable.
 */
package com.torbeto.ezuc.bean.web;

public class LiteTeleNumber {
	/**
	 * The listed codes match the ids of HOME, MOBILE and OFFICE in LiteTeleNumberType.
	 */
	private LiteTeleNumberType type; //0: home  1: mobile 2: office
	private String number;
	@Deprecated
	private Long siteId;
	@Deprecated
	private Long outboundPrefixId;
	
	public LiteTeleNumberType getType() {
		return type;
	}
	public void setType(LiteTeleNumberType type) {
		this.type = type;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}

	@Deprecated
	public Long getSiteId() {
		return siteId;
	}
	@Deprecated
	public void setSiteId(Long siteId) {
		this.siteId = siteId;
	}
	@Deprecated
	public Long getOutboundPrefixId() {
		return outboundPrefixId;
	}
	@Deprecated
	public void setOutboundPrefixId(Long outboundPrefixId) {
		this.outboundPrefixId = outboundPrefixId;
	}
}
