/*
 * Records that a reader read one message: the message by packetId and chatEventId, the reading
 * employee's id, and the time of reading, plus a row id.
 */
package com.torbeto.mobile.ezuc.bean;

public class MsgReaderTime {

	private long id;
	private String packetId;
	private long chatEventId;
	private long readerEmpId;
	/**
	 * Held as a raw long; nothing here fixes its unit or epoch, so it is whatever the caller
	 * stores.
	 */
	private long readerTimestamp;

	public String getPacketId() {
		return packetId;
	}

	public long getChatEventId() {
		return chatEventId;
	}

	public long getReaderEmpId() {
		return readerEmpId;
	}

	public long getReaderTimestamp() {
		return readerTimestamp;
	}

	public void setPacketId(final String packetId) {
		this.packetId = packetId;
	}

	public void setChatEventId(final long chatEventId) {
		this.chatEventId = chatEventId;
	}

	public void setReaderEmpId(final long readerEmpId) {
		this.readerEmpId = readerEmpId;
	}

	public void setReaderTimestamp(final long readerTimestamp) {
		this.readerTimestamp = readerTimestamp;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

}
