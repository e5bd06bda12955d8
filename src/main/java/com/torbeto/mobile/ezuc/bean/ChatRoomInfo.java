/*
 * Holds a chat room's id, subject, subject owner, numeric type, error message, last message time
 * and on-top flag as plain mutable fields with no validation or defaults beyond Java's.
 */
package com.torbeto.mobile.ezuc.bean;

public class ChatRoomInfo {

	private String chatRoomId;

	private String subject;

	private String subjectOwnerId;

	/**
	 * No type constants are defined here, so any int is accepted and zero is the unset value.
	 */
	private int type;
	
	private String errorMsg;
	
	/**
	 * Primitive long, so it reads as zero until set rather than null.
	 */
	private long lastMsgTime;
	
	/**
	 * Defaults to false and is not included in toString.
	 */
	private boolean isOnTop;

	public boolean isOnTop() {
		return isOnTop;
	}

	public void setOnTop(boolean isOnTop) {
		this.isOnTop = isOnTop;
	}

	public String getSubjectOwnerId() {
		return subjectOwnerId;
	}

	public void setSubjectOwnerId(String subjectOwnerId) {
		this.subjectOwnerId = subjectOwnerId;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public String getChatRoomId() {
		return chatRoomId;
	}

	public void setChatRoomId(String chatRoomId) {
		this.chatRoomId = chatRoomId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getLastMsgTime() {
		return lastMsgTime;
	}

	public void setLastMsgTime(long lastMsgTime) {
		this.lastMsgTime = lastMsgTime;
	}

	@Override
	public String toString() {
		return "ChatRoomInfo [chatRoomId=" + chatRoomId + ", subject=" + subject + ", subjectOwnerId=" + subjectOwnerId
				+ ", type=" + type + ", errorMsg=" + errorMsg + ", lastMsgTime=" + lastMsgTime + "]";
	}
}
