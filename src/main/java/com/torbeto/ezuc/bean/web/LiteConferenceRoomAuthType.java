/*
 * Gives conference room authentication kinds the codes 1 NONE, 2 PIN_CODE and 3 MEMBER_COMPARE;
 * getValue resolves a code through a map built once from values().
 */
package com.torbeto.ezuc.bean.web;

import com.torbeto.ezuc.util.EnumUtils;

import java.util.Map;

public enum LiteConferenceRoomAuthType {

	/**
	 * Codes start at 1, so no constant carries 0.
	 */
	NONE(1),
	PIN_CODE(2),
	MEMBER_COMPARE(3);
	
	private static final Map<Integer, LiteConferenceRoomAuthType> LOOKUP_MAP = EnumUtils.createLookupMap(values(), LiteConferenceRoomAuthType::getId); 
	
	private int id;
	LiteConferenceRoomAuthType(int id){
		this.id = id;
	}
	public int getId() {
		return id;
	}
	public static LiteConferenceRoomAuthType getValue(int id){
		return LOOKUP_MAP.get(id);
	}
}
