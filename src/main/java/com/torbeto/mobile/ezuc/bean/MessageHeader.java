/*
 * Mutable holder for part of one Message row. Most fields can only be set here. id, packetId,
 * isLazy and isRecalled are the only ones with getters, so they are all this class hands back.
 * Unset fields stay 0 or null.
 */
package com.torbeto.mobile.ezuc.bean;

/**
 * The few columns of a Message row the chat rooms need to list it. isListen, isLazy and isRecalled
 * keep the raw column values (1 = true).
 */
public class MessageHeader {

	private long id;
	private String packetId;
	private String status;
	private String fromJid;
	private long time;
	private int msgType;
	private String contentType;
	private String fileName;
	/**
	 * A long, so sizes above Integer.MAX_VALUE fit.
	 */
	private long fileSize;
	/**
	 * The three flags stay ints, so any value passes through unchanged; nothing here limits them
	 * to 0 and 1 or turns them into booleans.
	 */
	private int isListen;
	private int isLazy;
	private int isRecalled;
	private String mimeType;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPacketId() {
		return packetId;
	}

	public void setPacketId(String packetId) {
		this.packetId = packetId;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setFromJid(String fromJid) {
		this.fromJid = fromJid;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setIsListen(int isListen) {
		this.isListen = isListen;
	}

	public int getIsLazy() {
		return isLazy;
	}

	public void setIsLazy(int isLazy) {
		this.isLazy = isLazy;
	}

	public int getIsRecalled() {
		return isRecalled;
	}

	public void setIsRecalled(int isRecalled) {
		this.isRecalled = isRecalled;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
}
