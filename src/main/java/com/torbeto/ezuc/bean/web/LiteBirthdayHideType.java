/*
 * Maps the integer codes 0, 1 and 2 to the birthday hiding choices NONE, YEAR and ALL; getValue
 * finds a code in a map built once from each constant's id.
 */
package com.torbeto.ezuc.bean.web;

import com.torbeto.ezuc.util.EnumUtils;

import java.util.Map;

public enum LiteBirthdayHideType {

	NONE(0),
	YEAR(1),
	ALL(2)
	;
	
	
	private int id;
	private static final Map<Integer, LiteBirthdayHideType> LOOKUP_MAP = EnumUtils.createLookupMap(values(), LiteBirthdayHideType::getId);
	
	LiteBirthdayHideType(int id){
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public static LiteBirthdayHideType getValue(int id){
		return LOOKUP_MAP.get(id);
	}

}
