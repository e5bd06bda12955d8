/*
 * Carries the contact id for one kind of PhotoLoadTask request. The id is a nullable Long that
 * starts as null until setContactId is called.
 */
package com.torbeto.mobile.ezuc.bean;

import com.torbeto.ezuc.client.bean.PhotoLoadTask;

/**
 * Used to load a contact photo.
 */
public class ContactPhotoTask implements PhotoLoadTask {

	private Long mContactId = null;

	public Long getContactId() {
		return mContactId;
	}

	public void setContactId(Long contactId) {
		this.mContactId = contactId;
	}

	@Override
	public String toString() {
		return "ContactPhotoTask [mContactId=" + mContactId + "]";
	}
}
