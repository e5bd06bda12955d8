/*
 * Mutable holder that PhoneMatcher fills with whatever it could resolve about a number. Every
 * field is optional, and a field left unset reads as null.
 */
package com.torbeto.mobile.ezuc.manager;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;

public class PhoneMatcherResult {
	/**
	 * The type codes are plain ints. No code has the value 3, and PhoneMatcher never assigns
	 * MOBILE_CONTACT.
	 */
	public static class MatchType {
		public static final int EMP_EXT = 0;
		public static final int LOCATION_EXT = 1;
		public static final int CONFERENCE_CHAT_ROOM = 2;
		
		public static final int EMPLOYEE = 4;
		public static final int MY_CONTACT = 5;
		public static final int MOBILE_CONTACT = 6;
	}
	
	/**
	 * Defaults to 0, so a result whose type was never set reads as EMP_EXT.
	 */
	private int matchType;
	private String targetJid = null;
	private String targetName = null;
	/**
	 * Boxed so that null can mean the target site could not be resolved.
	 */
	private Long targetSiteId = null;
	private String targetEngName = null;
	/**
	 * PhoneMatcher never sets this; it stays null unless other code sets it.
	 */
	private String prefixMatched = null;
	private String ext = null;
	/**
	 * Set for the extension and contact-phone matches; myContact is set only for MY_CONTACT.
	 */
	private LiteContact contact = null;
	private LiteMyContact myContact = null;
	
	public String getPrefixMatched() {
		return prefixMatched;
	}
	public void setPrefixMatched(String prefixMatched) {
		this.prefixMatched = prefixMatched;
	}
	public String getTargetEngName() {
		return targetEngName;
	}
	public void setTargetEngName(String targetEngName) {
		this.targetEngName = targetEngName;
	}
	public String getTargetJid() {
		return targetJid;
	}
	public void setTargetJid(String targetJid) {
		this.targetJid = targetJid;
	}
	public String getTargetName() {
		return targetName;
	}
	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}
	public Long getTargetSiteId() {
		return targetSiteId;
	}
	public void setTargetSiteId(Long targetSiteId) {
		this.targetSiteId = targetSiteId;
	}
	public int getMatchType() {
		return matchType;
	}
	public void setMatchType(int matchType) {
		this.matchType = matchType;
	}
	public String getExt() {
		return ext;
	}
	public void setExt(String ext) {
		this.ext = ext;
	}
	public LiteContact getContact() {
		return contact;
	}
	public void setContact(LiteContact contact) {
		this.contact = contact;
	}
	public LiteMyContact getMyContact() {
		return myContact;
	}
	public void setMyContact(LiteMyContact myContact) {
		this.myContact = myContact;
	}
}
