/*
 * Key that pairs a jid string with a Long employee id. Two keys are equal when both fields match,
 * nulls included, and hashCode is built from the same fields, so equal keys always hash alike.
 */
package com.torbeto.mobile.ezuc.bean;

/**
 * Value key over jid and employee id. The setters change the hash, so don't change a key while a
 * hash map or set holds it.
 */
public class EmpKey {

	private String mJid;
	private Long mEmpId;

	public String getJid() {
		return mJid;
	}

	public void setJid(String jid) {
		this.mJid = jid;
	}

	public Long getEmpId() {
		return mEmpId;
	}

	public void setEmpId(Long empId) {
		this.mEmpId = empId;
	}

	/**
	 * Uses the same two fields as equals; a null field hashes as 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With both fields null the result is 31 * 31 = 961. Only fields that equals also compares
		// may go into this hash, or equal keys could land in different buckets.
		result = prime * result + ((mEmpId == null) ? 0 : mEmpId.hashCode());
		result = prime * result + ((mJid == null) ? 0 : mJid.hashCode());
		return result;
	}

	/**
	 * Requires the exact same class, so subclasses never match; a null field equals only null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EmpKey other = (EmpKey) obj;
		// The Long ids are compared with equals, not ==, so two boxed ids with the same value
		// match even when they are different objects.
		if (mEmpId == null) {
			if (other.mEmpId != null)
				return false;
		} else if (!mEmpId.equals(other.mEmpId))
			return false;
		if (mJid == null) {
			if (other.mJid != null)
				return false;
		} else if (!mJid.equals(other.mJid))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "EmpKey [jid=" + mJid + ", empId=" + mEmpId + "]";
	}
}
