/*
 * Photo-load task that names a message channel by its Long id. Besides being a PhotoLoadTask, it
 * carries only that id and a toString for logs.
 */
package com.torbeto.mobile.ezuc.bean;

import com.torbeto.ezuc.client.bean.PhotoLoadTask;

/**
 * Used to load the photo of a message channel (API user).
 */
public class MessageChannelPhotoTask implements PhotoLoadTask {

	/**
	 * The channel id; null until setId is called.
	 */
	private Long mId = null;

	public Long getId() {
		return mId;
	}

	public void setId(Long id) {
		this.mId = id;
	}

	@Override
	public String toString() {
		// A task whose id was never set prints "mId=null".
		return "MessageChannelPhotoTask [mId=" + mId + "]";
	}
}
