package com.torbeto.ezuc.bean;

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
