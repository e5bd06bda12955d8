/*
 * Lists contact kinds with fixed numeric ids, where UNKNOWN uses 9 and ids 3 to 8 are unused.
 * getValue resolves an id back to its constant through a map built once from values().
 */
package com.torbeto.ezuc.bean;

import com.torbeto.ezuc.util.EnumUtils;

import java.util.Map;

public enum LiteContactType {
    CONTACT(0),
    EMPLOYEE(1),
    CHATROOM(2),
    UNKNOWN(9);
    private int id;

    LiteContactType(int id) {
        this.id = id;
    }
    public int getId() {
        return id;
    }

    private static final Map<Integer, LiteContactType> LOOKUP_MAP = EnumUtils.createLookupMap(LiteContactType.values(), LiteContactType::getId);
    public static LiteContactType getValue(int id) {
        return LOOKUP_MAP.get(id);
    }
}
