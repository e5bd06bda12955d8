/*
 * Numbers four authentication options from 0 to 3. getValue maps an id back through a switch and
 * returns null for any other id.
 */
package com.torbeto.mobile.ezuc.bean;

public enum AuthOption {
	UC_ONLY(0), AD_ONLY(1), UC_AD(2), AD_UC(3);

	private int id;

	private AuthOption(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public static AuthOption getValue(int id) {
		switch (id) {
		case 0:
			return UC_ONLY;
		case 1:
			return AD_ONLY;
		case 2:
			return UC_AD;
		case 3:
			return AD_UC;
		}
		return null;
	}
}
