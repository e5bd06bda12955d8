/*
 * Gives the conference room kinds STATIC and DYNAMIC the codes 1 and 2; getValue turns a code back
 * into its constant through a lookup map built once.
 */
package com.torbeto.ezuc.bean.web;

import com.torbeto.ezuc.util.EnumUtils;

import java.util.Map;

public enum LiteConferenceRoomType {
	STATIC(1),
	DYNAMIC(2);
	
	private int id;
	private static final Map<Integer, LiteConferenceRoomType> LOOKUP_MAP = EnumUtils.createLookupMap(values(), LiteConferenceRoomType::getId);
	
	LiteConferenceRoomType(int id){
		this.id = id;
	}

	public int getId() {
		return id;
	}
	
	public static LiteConferenceRoomType getValue(int id) {
		return LOOKUP_MAP.get(id);
	}
}
