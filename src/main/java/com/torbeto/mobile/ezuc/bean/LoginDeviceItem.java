/*
 * Mutable holder for one device the user is logged in on, together with the Device object that
 * goes with it. None of the fields are checked or tied to each other.
 */
package com.torbeto.mobile.ezuc.bean;

/**
 * A device the user is logged in on. appType is "-1" for a hard phone; loginSiteId -1 means any site.
 */
public class LoginDeviceItem {

	private String deviceName;
	private String deviceUniqueId;
	/**
	 * appType is text, so the hard-phone value must be compared as the string "-1", not as a
	 * number.
	 */
	private String appType;
	private String loginSipAccount;
	/**
	 * Defaults to 0 when never set, which is not the -1 that stands for any site.
	 */
	private long loginSiteId;
	private String productType;
	/**
	 * The Device is kept by reference; getDevice returns the same object, so any change made
	 * through it shows here too.
	 */
	private Device device;

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceUniqueId() {
		return deviceUniqueId;
	}

	public void setDeviceUniqueId(String deviceUniqueId) {
		this.deviceUniqueId = deviceUniqueId;
	}

	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	public String getLoginSipAccount() {
		return loginSipAccount;
	}

	public void setLoginSipAccount(String loginSipAccount) {
		this.loginSipAccount = loginSipAccount;
	}

	public long getLoginSiteId() {
		return loginSiteId;
	}

	public void setLoginSiteId(long loginSiteId) {
		this.loginSiteId = loginSiteId;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}
}
