/*
 * Numbers three dial modes from 0 to 2. getValue maps an id back through a switch and returns null
 * for anything else.
 */
package com.torbeto.mobile.ezuc.bean;

public enum DialType {
	NORMAL(0), CONSULT_TRANSFER(1), CONSULT_INVITE(2);

	private int id;

	private DialType(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public static DialType getValue(int id) {
		switch (id) {
		case 0:
			return NORMAL;
		case 1:
			return CONSULT_TRANSFER;
		case 2:
			return CONSULT_INVITE;
		}
		return null;
	}
}
