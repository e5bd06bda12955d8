/*
 * Read-only member record: with no setters, memberId and type are filled only by deserialization
 * or reflection, and either may be null.
 */
package com.torbeto.ezuc.bean;

/**
 * One member of a LiteMyGroup: memberId is an employee jid, a contact id or a room jid, as type says.
 */
public class LiteGroupMember {

	private String memberId;
	private LiteContactType type;

	public String getMemberId() {
		return memberId;
	}

	public LiteContactType getType() {
		return type;
	}
}
