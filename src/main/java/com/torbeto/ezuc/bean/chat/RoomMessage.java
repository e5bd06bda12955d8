/*
 * Carries one room message: sender, server receive time, optional subject, body and string
 * properties. Its kind comes from its content. A non-null subject marks a subject change, and a
 * "ucchatMessageType" property marks a notification. toXML writes the sender, subject and body but
 * leaves the properties out.
 */
package com.torbeto.ezuc.bean.chat;

import java.util.Properties;

import org.apache.commons.lang3.StringEscapeUtils;

public class RoomMessage {
	String senderJID;
	long serverReceiveTime;
	String subject;
	String body;
	/**
	 * Both constructors create this, so addProperty and isNotifyMessage always find an instance.
	 * Properties is a Hashtable, so a null key or value makes put throw NullPointerException.
	 */
	Properties properties;

	public RoomMessage() {
		super();
		properties = new Properties();
	}

	public RoomMessage(long serverReceiveTime) {
		super();
		this.serverReceiveTime = serverReceiveTime;
		properties = new Properties();
	}

	public String getSenderJID() {
		return senderJID;
	}

	public void setSenderJID(String senderJID) {
		this.senderJID = senderJID;
	}

	public long getServerReceiveTime() {
		return serverReceiveTime;
	}

	public void setServerReceiveTime(long serverReceiveTime) {
		this.serverReceiveTime = serverReceiveTime;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void addProperty(String key, String value) {
		properties.put(key, value);
	}

	/**
	 * Only null counts as no subject, so an empty subject still marks the message as a subject
	 * update.
	 */
	public boolean isSubjectUpdateMessage() {
		return this.subject != null;
	}

	/**
	 * Only the presence of the key matters, not its value.
	 */
	public boolean isNotifyMessage() {
		return this.properties != null && this.properties.get("ucchatMessageType") != null;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<message ");
		buf.append(" serverReceiveTime=\"").append(serverReceiveTime).append("\"");
		buf.append(">");
		buf.append("<senderJID>").append(StringEscapeUtils.escapeXml10(senderJID)).append("</senderJID>");
		buf.append("<subject>").append(StringEscapeUtils.escapeXml10(subject)).append("</subject>");
		buf.append("<body>").append(StringEscapeUtils.escapeXml10(body)).append("</body>");
		buf.append("</message>");
		return buf.toString();
	}

	public String toString() {
		return "subject:" + subject + ", body:" + body + "(" + senderJID + ")";
	}
}
