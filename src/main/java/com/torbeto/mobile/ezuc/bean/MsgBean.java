/*
 * Mutable carrier for one text-type message, the counterpart of FileBean. It shares the event ids,
 * jids, status and read-state fields, but carries text content, an at-me flag and call-related
 * fields in place of file data. The setters check nothing, so unset fields stay 0, false or null.
 * There is no equals, so beans compare by identity only.
 */
package com.torbeto.mobile.ezuc.bean;

/**
 * A text-type message (text, location, call log, voice mail, ...) to be stored in the Message table.
 * props is the JSON text of the message properties.
 */
public class MsgBean {

	private long chatEventId;
	private long syncEventId;
	private String chatRoomId;
	private String packetId;
	private String status;
	private String fromJid;
	private String toJid;
	private String content;
	/**
	 * msgType is not tied to the other fields; a bean can have any type together with any content.
	 */
	private int msgType;
	private boolean read;
	private boolean played;
	private long duration;
	/**
	 * readCount and readerList are set independently; nothing keeps them consistent.
	 */
	private int readCount;
	private String readerList;
	/**
	 * Set only by the caller; nothing here derives it from the content or props.
	 */
	private boolean atMe;
	private String props;
	private boolean lazy;
	/**
	 * phoneNumber, outboundTrunk and contactLogId stay null, false and 0 unless a caller sets
	 * them; the bean does not tie them to msgType.
	 */
	private String phoneNumber;
	private boolean outboundTrunk;
	private long contactLogId;
	private String title;

	public long getChatEventId() {
		return chatEventId;
	}

	public void setChatEventId(long chatEventId) {
		this.chatEventId = chatEventId;
	}

	public long getSyncEventId() {
		return syncEventId;
	}

	public void setSyncEventId(long syncEventId) {
		this.syncEventId = syncEventId;
	}

	public String getChatRoomId() {
		return chatRoomId;
	}

	public void setChatRoomId(String chatRoomId) {
		this.chatRoomId = chatRoomId;
	}

	public String getPacketId() {
		return packetId;
	}

	public void setPacketId(String packetId) {
		this.packetId = packetId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getFromJid() {
		return fromJid;
	}

	public void setFromJid(String fromJid) {
		this.fromJid = fromJid;
	}

	public String getToJid() {
		return toJid;
	}

	public void setToJid(String toJid) {
		this.toJid = toJid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isPlayed() {
		return played;
	}

	public void setPlayed(boolean played) {
		this.played = played;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public int getReadCount() {
		return readCount;
	}

	public void setReadCount(int readCount) {
		this.readCount = readCount;
	}

	public String getReaderList() {
		return readerList;
	}

	public void setReaderList(String readerList) {
		this.readerList = readerList;
	}

	public boolean isAtMe() {
		return atMe;
	}

	public void setAtMe(boolean atMe) {
		this.atMe = atMe;
	}

	public String getProps() {
		return props;
	}

	public void setProps(String props) {
		this.props = props;
	}

	public boolean isLazy() {
		return lazy;
	}

	public void setLazy(boolean lazy) {
		this.lazy = lazy;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public boolean isOutboundTrunk() {
		return outboundTrunk;
	}

	public void setOutboundTrunk(boolean outboundTrunk) {
		this.outboundTrunk = outboundTrunk;
	}

	public long getContactLogId() {
		return contactLogId;
	}

	public void setContactLogId(long contactLogId) {
		this.contactLogId = contactLogId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String toString() {
		// Every field is printed, content and props included, so the result can be long and
		// contains the message text itself.
		return "MsgBean [chatEventId=" + chatEventId + ", syncEventId=" + syncEventId + ", chatRoomId=" + chatRoomId
				+ ", packetId=" + packetId + ", status=" + status + ", fromJid=" + fromJid + ", toJid=" + toJid
				+ ", content=" + content + ", msgType=" + msgType + ", read=" + read + ", played=" + played
				+ ", duration=" + duration + ", readCount=" + readCount + ", readerList=" + readerList + ", atMe=" + atMe
				+ ", props=" + props + ", lazy=" + lazy + ", phoneNumber=" + phoneNumber
				+ ", outboundTrunk=" + outboundTrunk + ", contactLogId=" + contactLogId + ", title=" + title + "]";
	}
}
