/*
 * Plain mutable holder of a jid and three name parts, all null until set. Nothing is checked, and
 * there is no equals, so two instances with the same jid are still different objects.
 */
package com.torbeto.mobile.ezuc.bean;

/**
 * The name kept for a contact whose jid was deleted on the server.
 */
public class DeletedContact {

	private String jid;
	private String surName;
	private String givenName;
	private String otherName;

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getSurName() {
		return surName;
	}

	public void setSurName(String surName) {
		this.surName = surName;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getOtherName() {
		return otherName;
	}

	public void setOtherName(String otherName) {
		this.otherName = otherName;
	}
}
