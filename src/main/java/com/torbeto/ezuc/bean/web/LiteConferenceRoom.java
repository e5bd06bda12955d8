/*
 * Holds a conference room as one mutable record: its identity (roomId, roomNo, name, siteName),
 * its access settings (type, authType, two passwords), the linked chat room, the manager and
 * chairmen, and the live mute, lock and party-count state. Every accessor reads or writes its
 * field directly with no checks, so callers see exactly what the JSON held.
 */
package com.torbeto.ezuc.bean.web;

import java.util.List;

/**
 * A meet-me conference room. Filled by Gson from the server's room JSON, so the field names are the
 * JSON keys; members is the number of parties in the room.
 */
public class LiteConferenceRoom {

	private Long roomId;
	/**
	 * Gson fills enum fields by constant name; text with no matching constant leaves the field
	 * null, so callers must allow null type and authType.
	 */
	private LiteConferenceRoomType type;
	private LiteConferenceRoomAuthType authType;
	private String roomNo;
	private String name;
	private String siteName;
	/**
	 * One password for joining and one for administration are kept side by side; toString prints
	 * neither.
	 */
	private String password;
	private String adminPassword;
	/**
	 * Only the id of a separate chat room; nothing here checks that the room exists.
	 */
	private String chatRoomId;
	private Long managerId;
	private String managerName;
	/**
	 * getChairmanIds returns this list without copying, so a caller's changes show up in the room;
	 * it is null when the JSON has no such key.
	 */
	private List<Long> chairmanIds;
	/**
	 * allMute and locked read false when the JSON leaves them out.
	 */
	private boolean allMute;
	private boolean locked;
	/**
	 * A count, not a list: 0 stands both for an empty room and for a missing key.
	 */
	private int members;

	public Long getRoomId() {
		return roomId;
	}

	public void setRoomId(Long roomId) {
		this.roomId = roomId;
	}

	public LiteConferenceRoomType getType() {
		return type;
	}

	public void setType(LiteConferenceRoomType type) {
		this.type = type;
	}

	public LiteConferenceRoomAuthType getAuthType() {
		return authType;
	}

	public void setAuthType(LiteConferenceRoomAuthType authType) {
		this.authType = authType;
	}

	public String getRoomNo() {
		return roomNo;
	}

	public void setRoomNo(String roomNo) {
		this.roomNo = roomNo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAdminPassword() {
		return adminPassword;
	}

	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}

	public String getChatRoomId() {
		return chatRoomId;
	}

	public void setChatRoomId(String chatRoomId) {
		this.chatRoomId = chatRoomId;
	}

	public Long getManagerId() {
		return managerId;
	}

	public void setManagerId(Long managerId) {
		this.managerId = managerId;
	}

	public String getManagerName() {
		return managerName;
	}

	public void setManagerName(String managerName) {
		this.managerName = managerName;
	}

	public List<Long> getChairmanIds() {
		return chairmanIds;
	}

	public void setChairmanIds(List<Long> chairmanIds) {
		this.chairmanIds = chairmanIds;
	}

	public boolean isAllMute() {
		return allMute;
	}

	public void setAllMute(boolean allMute) {
		this.allMute = allMute;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public int getMembers() {
		return members;
	}

	public void setMembers(int members) {
		this.members = members;
	}

	/**
	 * Leaves out the passwords, since rooms are logged.
	 */
	@Override
	public String toString() {
		return "LiteConferenceRoom [roomId=" + roomId + ", type=" + type + ", authType=" + authType
				+ ", roomNo=" + roomNo + ", name=" + name + ", siteName=" + siteName
				+ ", chatRoomId=" + chatRoomId + ", managerId=" + managerId
				+ ", managerName=" + managerName + ", chairmanIds=" + chairmanIds + ", allMute=" + allMute
				+ ", locked=" + locked + ", members=" + members + "]";
	}
}
