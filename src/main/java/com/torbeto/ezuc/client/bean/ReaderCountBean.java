/*
 * Holds a reader count, a reader-list string and a sync event id. The constructor sets all three
 * together, and each can be replaced through its setter.
 */
package com.torbeto.ezuc.client.bean;

public class ReaderCountBean {
	/**
	 * The only constructor always overwrites these initial values, so they never appear.
	 */
	private int readerCount = 0;
	private String readerList = null;
	private long syncEventId = -1;

	public ReaderCountBean(int count, String list, long eventId) {
		this.readerCount = count;
		this.readerList = list;
		this.syncEventId = eventId;
	}

	public int getReaderCount() {
		return readerCount;
	}

	public void setReaderCount(int readerCount) {
		this.readerCount = readerCount;
	}

	public String getReaderList() {
		return readerList;
	}

	public void setReaderList(String readerList) {
		this.readerList = readerList;
	}

	public long getSyncEventId() {
		return syncEventId;
	}

	public void setSyncEventId(long syncEventId) {
		this.syncEventId = syncEventId;
	}
}
