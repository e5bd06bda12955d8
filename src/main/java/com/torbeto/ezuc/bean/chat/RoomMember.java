/*
 * Describes one room member by jid, nickname and affiliation, and renders it as a member XML
 * element.
 */
package com.torbeto.ezuc.bean.chat;

import org.apache.commons.lang3.StringEscapeUtils;

public class RoomMember {
	private String jid;
	private String nickName;
	private RoomAffiliation affiliation;

	/**
	 * nickName stays null until setNickName. toXML then writes the text "null" inside the nickname
	 * element.
	 */
	public RoomMember(String jid, RoomAffiliation affiliation) {
		super();
		this.jid = jid;
		this.affiliation = affiliation;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public RoomAffiliation getAffiliation() {
		return affiliation;
	}

	public void setAffiliation(RoomAffiliation affiliation) {
		this.affiliation = affiliation;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<member");
		buf.append(" jid=\"").append(jid).append("\"");
		// affiliation must be non-null here and in toString. jid goes into the attribute without
		// escaping.
		buf.append(" affiliation=\"").append(affiliation.name()).append("\"");
		buf.append(">");
		buf.append("<nickname>").append(StringEscapeUtils.escapeXml10(nickName)).append("</nickname>");
		buf.append("</member>");
		return buf.toString();
	}

	public String toString() {
		return nickName + "(" + affiliation.name() + ", " + jid + ")";
	}
}
