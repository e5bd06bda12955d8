/*
 * Key that pairs a Long site id with a String device id and has setters only. Equality and hash
 * follow both fields, nulls included, so equal keys meet in a hash set.
 */
package com.torbeto.mobile.ezuc.manager;

/**
 * Value key over site id and device id of a hard phone. The setters change the hash, so don't
 * change a key while a hash set holds it.
 */
public class DeviceKey {

	private Long mSiteId;
	private String mDeviceId;

	public void setSiteId(Long siteId) {
		this.mSiteId = siteId;
	}

	public void setDeviceId(String deviceId) {
		this.mDeviceId = deviceId;
	}

	/**
	 * Uses the same two fields as equals; a null field hashes as 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With both fields null the result is 961 (31 * 31). Only fields that equals also compares
		// may be hashed.
		result = prime * result + ((mDeviceId == null) ? 0 : mDeviceId.hashCode());
		result = prime * result + ((mSiteId == null) ? 0 : mSiteId.hashCode());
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
		DeviceKey other = (DeviceKey) obj;
		if (mDeviceId == null) {
			if (other.mDeviceId != null)
				return false;
		} else if (!mDeviceId.equals(other.mDeviceId))
			return false;
		// Site ids are compared with equals, so the same value held in two different Long objects
		// still matches.
		if (mSiteId == null) {
			if (other.mSiteId != null)
				return false;
		} else if (!mSiteId.equals(other.mSiteId))
			return false;
		return true;
	}
}
