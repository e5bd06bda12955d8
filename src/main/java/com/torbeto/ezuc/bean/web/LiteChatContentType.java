/*
 * Ties chat content codes to kinds, 0 for UNKNOW, 1 for TEXT and 2 for FILE; getValue resolves a
 * code through a map keyed by getId and built once.
 */
package com.torbeto.ezuc.bean.web;

import com.torbeto.ezuc.util.EnumUtils;

import java.util.Map;

public enum LiteChatContentType {
    UNKNOW(0),
    TEXT(1),
    FILE(2)
    ;


    private int id;
    private static final Map<Integer, LiteChatContentType> LOOKUP_MAP = EnumUtils.createLookupMap(values(), LiteChatContentType::getId);

    LiteChatContentType(int id){
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static LiteChatContentType getValue(int id){
        return LOOKUP_MAP.get(id);
    }
}
