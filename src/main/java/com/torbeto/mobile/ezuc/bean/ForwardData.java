/*
 * Holds a forwarded file's name, content, size, download URL, message type and index as mutable
 * fields with plain getters and setters and no validation.
 */
package com.torbeto.mobile.ezuc.bean;

public class ForwardData {

	private String fileName = null;
	private String fileContent = null;
	private long fileSize = 0L;
	private String fileDownloadURL = null;
	/**
	 * msgType starts at 2 and index at -1, so an instance whose setters are never called reports
	 * these values rather than zero.
	 */
	private int msgType = 2;
	private int index = -1;

	public String getFileName() {
		return fileName;
	}

	public String getFileContent() {
		return fileContent;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getFileDownloadURL() {
		return fileDownloadURL;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFileContent(String fileContent) {
		this.fileContent = fileContent;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setFileDownloadURL(String fileDownloadURL) {

		this.fileDownloadURL = fileDownloadURL;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

}
