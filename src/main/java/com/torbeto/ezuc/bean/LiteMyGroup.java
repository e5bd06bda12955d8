/*
 * Holds a personal group's id, name and member list. members has only a getter, so it comes from
 * deserialization and is null when the JSON has no members key.
 */
package com.torbeto.ezuc.bean;

import java.util.List;

/**
 * A personal group ("My favorites", "My chat rooms", ...). Filled by Gson from group.getMyGroupList, so
 * the field names are the JSON keys.
 */
public class LiteMyGroup {

	private long id;
	private String name;
	/**
	 * getMembers returns this list itself, so a caller that changes it changes the group.
	 */
	private List<LiteGroupMember> members;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<LiteGroupMember> getMembers() {
		return members;
	}

	@Override
	public String toString() {
		return "LiteMyGroup [id=" + id + ", name=" + name + ", members=" + members + "]";
	}
}
