/*
 * Carries the EmpKey of the employee photo to load, as one kind of PhotoLoadTask. The key starts
 * as null until set.
 */
package com.torbeto.mobile.ezuc.bean;

import com.torbeto.ezuc.client.bean.PhotoLoadTask;

/**
 * Used to load an employee photo.
 */
public class EmpPhotoTask implements PhotoLoadTask {

	private EmpKey mEmpKey = null;

	public EmpKey getEmpKey() {
		return mEmpKey;
	}

	public void setEmpKey(EmpKey empKey) {
		this.mEmpKey = empKey;
	}

	@Override
	public String toString() {
		return "EmpPhotoTask [mEmpKey=" + mEmpKey + "]";
	}
}
