/*
 * Holds one notice tied to a chat event: its ids, status, subject and body, an optional file given
 * by size, name, download URL and thumbnail, and read, played and lazy flags. All members are
 * plain accessors with no validation, and toString builds a one-line dump of the fields for
 * logging.
 */
package com.torbeto.mobile.ezuc.bean;

public class NoticeBean {

	private long chatEventId;
	private String packetId;
	private String status;
	private String subject;
	private String content;
	private long fileSize;
	private String fileName;
	/**
	 * Unlike Message.getFileDownloadURL, this value is returned exactly as stored, so null or the
	 * text "null" reaches callers unchanged.
	 */
	private String fileDownloadURL;
	private String thumbnail;
	private boolean read;
	private boolean played;
	private boolean isLazy; // 用來判斷是否是LazyNotice

	public long getChatEventId() {
		return chatEventId;
	}

	public String getPacketId() {
		return packetId;
	}

	public String getStatus() {
		return status;
	}

	public String getSubject() {
		return subject;
	}

	public String getContent() {
		return content;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFileDownloadURL() {
		return fileDownloadURL;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public boolean isRead() {
		return read;
	}

	public boolean isPlayed() {
		return played;
	}

	public void setChatEventId(final long chatEventId) {
		this.chatEventId = chatEventId;
	}

	public void setPacketId(final String packetId) {
		this.packetId = packetId;
	}

	public void setStatus(final String status) {
		this.status = status;
	}

	public void setSubject(final String subject) {
		this.subject = subject;
	}

	public void setContent(final String content) {
		this.content = content;
	}

	public void setFileSize(final long fileSize) {
		this.fileSize = fileSize;
	}

	public void setFileName(final String fileName) {
		this.fileName = fileName;
	}

	public void setFileDownloadURL(final String fileDownloadURL) {
		this.fileDownloadURL = fileDownloadURL;
	}

	public void setThumbnail(final String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public void setRead(final boolean read) {
		this.read = read;
	}

	public void setPlayed(boolean played) {
		this.played = played;
	}

	/**
	 * The accessor pair is named isLazy/setLazy even though the field itself is also called
	 * isLazy, which matters for any tool that maps properties by accessor name.
	 */
	public boolean isLazy() {
		return isLazy;
	}

	public void setLazy(boolean isLazy) {
		this.isLazy = isLazy;
	}

	/**
	 * Lists every field except isLazy, so two notices that differ only in that flag print the same
	 * text.
	 */
	@Override
	public String toString() {
		return "NoticeBean [chatEventId=" + chatEventId + ", packetId=" + packetId + ", status=" + status
				+ ", subject=" + subject + ", content=" + content + ", fileSize=" + fileSize + ", fileName=" + fileName
				+ ", fileDownloadURL=" + fileDownloadURL + ", thumbnail=" + thumbnail + ", read=" + read + ", played="
				+ played + "]";
	}

}
