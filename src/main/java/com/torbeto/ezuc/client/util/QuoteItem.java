/*
 * Plain holder for a quoted message's time, owner name, content and extra info, all as strings. It
 * does no parsing or checking, and each field stays null until its setter is called.
 */
package com.torbeto.ezuc.client.util;

public class QuoteItem {
	private String time;
	private String ownerName;
	private String msgContent;
	private String extraInfo;

	public String getTime() {
		return time;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}
}
