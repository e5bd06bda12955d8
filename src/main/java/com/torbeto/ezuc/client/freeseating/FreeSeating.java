/*
 * A plain getter and setter holder for a device id, its label and an owner id and name. Nothing
 * here keeps the two owner fields consistent with each other.
 */
package com.torbeto.ezuc.client.freeseating;

/**
 * A free-seating desk phone and its current owner, if any.
 */
public class FreeSeating {

	private String deviceId;
	private String label;
	/**
	 * A boxed Long, so an owner that is not set is null rather than 0.
	 */
	private Long ownerId;
	private String ownerName;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}
}
