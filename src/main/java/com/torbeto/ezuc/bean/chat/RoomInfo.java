/*
 * Holds one chat room's identity, descriptive text, activity figures and the user's affiliation,
 * and renders them as a room XML element or a short debug string. The constructors set only the
 * jid, affiliation and text fields. Occupant count and both times stay zero until their setters
 * run.
 */
package com.torbeto.ezuc.bean.chat;

import org.apache.commons.lang3.StringEscapeUtils;

public class RoomInfo {

	/**
	 * Written into the jid attribute of toXML as is, without the XML escaping applied to the text
	 * fields.
	 */
	private String jid;
	private String name;
	private String description;

	//Room subject
	private String subject;

	private int occupantCount;
	/**
	 * Both times are plain longs that toXML writes unchanged. No unit is fixed or converted here.
	 */
	private long lastMessageTime;
	private long lastJoinTime;

	/**
	 * Must be non-null before toXML or toString, both of which call name() on it. The
	 * single-argument constructor leaves it null.
	 */
	private RoomAffiliation affiliation;

	public RoomInfo(String jid) {
		super();
		this.jid = jid;
	}

	public RoomInfo(String jid, RoomAffiliation affiliation) {
		super();
		this.jid = jid;
		this.affiliation = affiliation;
	}

	public RoomInfo(String jid, RoomAffiliation affiliation, String name, String desc, String subject) {
		super();
		this.jid = jid;
		this.affiliation = affiliation;
		this.name = name;
		this.description = desc;
		this.subject = subject;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public RoomAffiliation getAffiliation() {
		return affiliation;
	}

	public void setAffiliation(RoomAffiliation affiliation) {
		this.affiliation = affiliation;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public int getOccupantCount() {
		return occupantCount;
	}

	public void setOccupantCount(int occupantCount) {
		this.occupantCount = occupantCount;
	}

	public long getLastMessageTime() {
		return lastMessageTime;
	}

	public void setLastMessageTime(long lastMessageTime) {
		this.lastMessageTime = lastMessageTime;
	}

	public long getLastJoinTime() {
		return lastJoinTime;
	}

	public void setLastJoinTime(long lastJoinTime) {
		this.lastJoinTime = lastJoinTime;
	}

	/**
	 * Text fields are XML-escaped, and null strings print as "null". Counts and
	 * times are written as decimal numbers, for example lastJoinTime 1500 gives
	 * <lastJoinTime>1500</lastJoinTime>.
	 */
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<room");
		buf.append(" jid=\"").append(jid).append("\"");
		// The enum constant name becomes the attribute value, e.g. an affiliation constant named
		// owner gives affiliation="owner".
		buf.append(" affiliation=\"").append(affiliation.name()).append("\"");
		buf.append(">");
		buf.append("<name>").append(StringEscapeUtils.escapeXml10(name)).append("</name>");
		buf.append("<description>").append(StringEscapeUtils.escapeXml10(description)).append("</description>");
		buf.append("<subject>").append(StringEscapeUtils.escapeXml10(subject)).append("</subject>");
		buf.append("<occupantCount>").append(occupantCount).append("</occupantCount>");
		buf.append("<lastMessageTime>").append(lastMessageTime).append("</lastMessageTime>");
		buf.append("<lastJoinTime>").append(lastJoinTime).append("</lastJoinTime>");
		buf.append("</room>");
		return buf.toString();
	}

	public String toString() {
		// Starts with the subject rather than the name, so a room without a subject prints as
		// "null(...)".
		return subject + "(" + affiliation.name() + ", " + jid + ", " + name + ", " + description + ")";
	}
}
