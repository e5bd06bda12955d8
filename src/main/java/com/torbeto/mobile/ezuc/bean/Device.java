/*
 * Describes a phone device: its id, one of three int type codes, a description, a site id, and
 * registration and ring flags, all as plain mutable fields.
 */
package com.torbeto.mobile.ezuc.bean;

public class Device {

	/**
	 * Codes stored in mDeviceType. setDeviceType does not check that a value is one of them.
	 */
	public static final int TYPE_HARDPHONE = 0;
	public static final int TYPE_MOBILE = 1;
	public static final int TYPE_COMPUTER = 2;

	private String mDeviceId;// Belong to a site
	private int mDeviceType;// TYPE_HARDPHONE, TYPE_MOBILE, TYPE_COMPUTER
	private String mDescr;
	/**
	 * Holds -1 until setSiteId runs, so an unassigned site can be told apart from a real site id.
	 */
	private long mSiteId = -1;
	/**
	 * These three flags default to false until their setters run.
	 */
	private boolean mRegistered;
	private boolean mRingOut;
	private boolean mRingIn;

	public String getDescr() {
		return mDescr;
	}

	public void setDescr(String descr) {
		mDescr = descr;
	}

	public boolean isRingOut() {
		return mRingOut;
	}

	public void setRingOut(boolean ringOut) {
		mRingOut = ringOut;
	}

	public boolean isRingIn() {
		return mRingIn;
	}

	public void setRingIn(boolean ringIn) {
		mRingIn = ringIn;
	}

	public boolean isRegistered() {
		return mRegistered;
	}

	public void setRegistered(boolean registered) {
		mRegistered = registered;
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	public void setDeviceId(String deviceId) {
		mDeviceId = deviceId;
	}

	public int getDeviceType() {
		return mDeviceType;
	}

	public void setDeviceType(int deviceType) {
		mDeviceType = deviceType;
	}

	public long getSiteId() {
		return mSiteId;
	}

	public void setSiteId(long siteId) {
		this.mSiteId = siteId;
	}

	@Override
	public String toString() {
		return "Device [mRingOut=" + mRingOut + ", mRingIn=" + mRingIn + ", mRegistered=" + mRegistered + ", mDeviceId="
				+ mDeviceId + ", mDeviceType=" + mDeviceType + ", mDescr=" + mDescr + ", mSiteId=" + mSiteId + "]";
	}
}
