/*
 * Holds what one call recording needs: the key and site id go into the download URL, the contact
 * record id and start time form the cache file name, and the file size decides whether a cached
 * copy is reused.
 */
package com.torbeto.ezuc.client.outboundfilter;

public class RecordingItem {
	private String key;
	private Long siteId;
	private Long contactRecordId;
	private long fileSize;
	private long startTime;
	
	public String getKey() {
		return key;
	}
	public Long getSiteId() {
		return siteId;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public void setSiteId(Long siteId) {
		this.siteId = siteId;
	}
	public long getFileSize() {
		return fileSize;
	}
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	public Long getContactRecordId() {
		return contactRecordId;
	}
	public void setContactRecordId(Long contactRecordId) {
		this.contactRecordId = contactRecordId;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
}
