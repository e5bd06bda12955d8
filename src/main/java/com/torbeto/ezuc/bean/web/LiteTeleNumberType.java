/*
 * Maps phone number kind codes 0, 1 and 2 to HOME, MOBILE and OFFICE; getValue resolves a code
 * through a lookup map built once from values().
 */
package com.torbeto.ezuc.bean.web;

import com.torbeto.ezuc.util.EnumUtils;

import java.util.Map;

public enum LiteTeleNumberType {

	HOME(0),
	MOBILE(1),
	OFFICE(2)
	;
	
	private int id;
	private static final Map<Integer, LiteTeleNumberType> LOOKUP_MAP = EnumUtils.createLookupMap(values(), LiteTeleNumberType::getId);
	
	LiteTeleNumberType(int id){
		this.id = id;
	}

	public int getId() {
		return id;
	}
	
	public static LiteTeleNumberType getValue(int id) {
		return LOOKUP_MAP.get(id);
	}
}
