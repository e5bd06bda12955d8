/*
 * Mutable record of a recording's file size, encoded key and site id. All three are set through
 * setters after the default construction.
 */
package com.torbeto.ezuc.client.bean;

public class SysRecordingItem {
	
	private long fileSize;
	private String encodedRecordKey;
	private long recordSiteId;
	
	public long getFileSize() {
		return fileSize;
	}

	public String getEncodedRecordKey() {
		return encodedRecordKey;
	}

	public long getRecordSiteId() {
		return recordSiteId;
	}
	
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setEncodedRecordKey(String encodedRecordKey) {
		this.encodedRecordKey = encodedRecordKey;
	}

	public void setRecordSiteId(long recordSiteId) {
		this.recordSiteId = recordSiteId;
	}
	
	/**
	 * Prints all three fields as name=value pairs; an unset key shows as null and unset numbers as
	 * 0.
	 */
	@Override
	public String toString() {
		return "SysRecordingItem [fileSize=" + fileSize + ", encodedRecordKey=" + encodedRecordKey + ", recordSiteId=" + recordSiteId
				+ "]";
	}
}
