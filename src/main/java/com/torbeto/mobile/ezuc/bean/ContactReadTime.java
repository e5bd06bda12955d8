/*
 * Pairs a LiteContact with a read timestamp and a reader employee id as plain mutable fields.
 */
package com.torbeto.mobile.ezuc.bean;

import com.torbeto.ezuc.bean.LiteContact;

public class ContactReadTime {
	private LiteContact contact;
	private long readTimestamp; // latest read time
	/**
	 * Primitive long, so an unset reader reads as zero, with no separate marker for it.
	 */
	private long readerEmpId;

	public LiteContact getContact() {
		return contact;
	}

	public long getReadTimestamp() {
		return readTimestamp;
	}

	public void setContact(LiteContact contact) {
		this.contact = contact;
	}

	public void setReadTimestamp(long readTimestamp) {
		this.readTimestamp = readTimestamp;
	}

	public long getReaderEmpId() {
		return readerEmpId;
	}

	public void setReaderEmpId(long readerEmpId) {
		this.readerEmpId = readerEmpId;
	}

}
