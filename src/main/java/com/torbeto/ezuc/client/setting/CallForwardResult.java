/*
 * A mutable holder filled field by field through its setters. Until they are set, type and siteId
 * are 0 and number and deviceId are null.
 */
package com.torbeto.ezuc.client.setting;

/**
 * One forwarding rule as edited: type (see TransferRuleType), number, site and device.
 */
public class CallForwardResult {

	private int type;
	private String number;
	private long siteId;
	private String deviceId;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public long getSiteId() {
		return siteId;
	}

	public void setSiteId(long siteId) {
		this.siteId = siteId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
}
