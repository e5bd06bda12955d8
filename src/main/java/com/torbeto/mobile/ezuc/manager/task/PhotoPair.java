/*
 * Pairs a photo load task with its photo type so both travel together as one value.
 */
package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.client.bean.PhotoLoadTask;
import com.torbeto.mobile.ezuc.manager.PhotoType;

class PhotoPair {
	PhotoLoadTask task;
	PhotoType photoType;

	public PhotoPair(PhotoLoadTask task, PhotoType photoType) {
		this.task = task;
		this.photoType = photoType;
	}
}
