/*
 * Mutable carrier of one file message's fields. Every field has a getter and a setter with no
 * checks, so an unset number stays 0, a flag false and a string null. There is no equals or
 * hashCode, so two beans compare by identity only.
 */
package com.torbeto.mobile.ezuc.bean;

/**
 * A file message (image, video, document, ...) to be stored in the Message table. fileContent is the
 * Base64 thumbnail.
 */
public class FileBean {

	/**
	 * Both event ids default to 0 when their setter is never called; nothing here tells that 0
	 * apart from a real id.
	 */
	private long chatEventId;
	private long syncEventId;
	private String chatRoomId;
	private String packetId;
	private String status;
	private String fromJid;
	private String toJid;
	private String fileContent;
	private String fileName;
	/**
	 * Held as a long, so counts above Integer.MAX_VALUE (about 2.1 billion) still fit.
	 */
	private long fileSize;
	/**
	 * A bean can hold both a local path and a download URL; neither is checked against the other
	 * or against the file system.
	 */
	private String fileLocalPath;
	private String fileDownloadURL;
	private String mimeType;
	private String extraText;
	private int msgType;
	private boolean read;
	private boolean played;
	private long duration;
	/**
	 * readCount and readerList are set independently; nothing keeps the count equal to the number
	 * of readers in the list.
	 */
	private int readCount;
	private String readerList;
	/**
	 * Free text that is stored and printed as is; nothing here parses or checks it.
	 */
	private String props;
	/**
	 * lazy is a boolean here, while MessageHeader keeps the matching isLazy as a raw int, so code
	 * moving values between the two must convert them.
	 */
	private boolean lazy;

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

	public String getFileContent() {
		return fileContent;
	}

	public void setFileContent(String fileContent) {
		this.fileContent = fileContent;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getFileLocalPath() {
		return fileLocalPath;
	}

	public void setFileLocalPath(String fileLocalPath) {
		this.fileLocalPath = fileLocalPath;
	}

	public String getFileDownloadURL() {
		return fileDownloadURL;
	}

	public void setFileDownloadURL(String fileDownloadURL) {
		this.fileDownloadURL = fileDownloadURL;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getExtraText() {
		return extraText;
	}

	public void setExtraText(String extraText) {
		this.extraText = extraText;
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

	/**
	 * Leaves out the Base64 thumbnail in fileContent, which can be long.
	 */
	@Override
	public String toString() {
		// extraText, readerList and props are still printed in full, so the result can be long
		// when those fields are.
		return "FileBean [chatEventId=" + chatEventId + ", syncEventId=" + syncEventId
				+ ", chatRoomId=" + chatRoomId + ", packetId=" + packetId + ", status=" + status + ", fromJid=" + fromJid
				+ ", toJid=" + toJid + ", fileName=" + fileName
				+ ", fileSize=" + fileSize + ", fileLocalPath=" + fileLocalPath + ", fileDownloadURL=" + fileDownloadURL
				+ ", mimeType=" + mimeType + ", extraText=" + extraText + ", msgType=" + msgType + ", read=" + read
				+ ", played=" + played + ", duration=" + duration + ", readCount=" + readCount
				+ ", readerList=" + readerList + ", props=" + props + ", lazy=" + lazy + "]";
	}
}
