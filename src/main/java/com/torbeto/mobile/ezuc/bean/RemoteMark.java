/*
 * Mutable holder for a pending mark. type can only be set here. The target is kept either as a
 * Long or as a String, and both stay null until set.
 */
package com.torbeto.mobile.ezuc.bean;

/**
 * A mark (read, delete, ...) made while offline, waiting to be sent to the server. id or strId
 * names the target, as type says.
 */
public class RemoteMark {

	private int type;
	private Long id;
	private String strId;

	public void setType(int type) {
		this.type = type;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getStrId() {
		return strId;
	}

	public void setStrId(String strId) {
		this.strId = strId;
	}
}
