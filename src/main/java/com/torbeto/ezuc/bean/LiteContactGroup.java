/*
 * Holds only a group name; with no setter or constructor argument, groupName stays null unless
 * deserialization or reflection fills it.
 */
package com.torbeto.ezuc.bean;

/**
 * A contact group, known by its name.
 */
public class LiteContactGroup {

	private String groupName;

	public String getGroupName() {
		return groupName;
	}

	@Override
	public String toString() {
		return "LiteContactGroup [groupName=" + groupName + "]";
	}
}
