/*
 * Holds one voice message's stream id, caller, originate time and duration, and renders them as a
 * voiceMessage XML element. It can be built one at a time or by VoiceMessages from parallel comma
 * lists.
 */
package com.torbeto.ezuc.bean.chat;

import java.util.Date;

import org.apache.commons.lang3.StringEscapeUtils;

public class VoiceMessage {
	String id;
	String caller;
	Date origianteTime;
	long duration;

	/**
	 * Only the id is set. caller and time stay null and duration stays 0, which toXML prints as
	 * "null" and 0.
	 */
	public VoiceMessage(String streamId) {
		this.id = streamId;
	}

	public VoiceMessage(String streamId, String caller, Date origianteTime, long duration) {
		this.id = streamId;
		this.caller = caller;
		this.origianteTime = origianteTime;
		this.duration = duration;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCaller() {
		return caller;
	}

	public void setCaller(String caller) {
		this.caller = caller;
	}

	public Date getOrigianteTime() {
		return origianteTime;
	}

	public void setOrigianteTime(Date origianteTime) {
		this.origianteTime = origianteTime;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<voiceMessage");
		// The id is written unescaped, while the caller below goes through XML escaping.
		buf.append(" id=\"").append(getId()).append("\"");
		buf.append(">");
		buf.append("<caller>").append(StringEscapeUtils.escapeXml10(getCaller())).append("</caller>");
		// The Date is appended through Date.toString, so the element holds readable text in the
		// default time zone, not the epoch number it was built from.
		buf.append("<origianteTime>").append(getOrigianteTime()).append("</origianteTime>");
		buf.append("<duration>").append(getDuration()).append("</duration>");
		buf.append("</voiceMessage>");
		return buf.toString();
	}
}
