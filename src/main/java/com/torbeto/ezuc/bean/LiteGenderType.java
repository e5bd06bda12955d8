/*
 * Lists genders with numeric ids starting at 1, not 0. getValue resolves an id back to a constant
 * through a lookup map that EnumUtils builds once from getId.
 */
package com.torbeto.ezuc.bean;

import com.torbeto.ezuc.util.EnumUtils;

import java.util.Map;

public enum LiteGenderType {
    MALE(1),
    FEMALE(2),
    OTHERS(3);

    private int id;

    LiteGenderType(int id)
    {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    private static final Map<Integer, LiteGenderType> LOOKUP_MAP = EnumUtils.createLookupMap(LiteGenderType.values(), LiteGenderType::getId);
    public static LiteGenderType getValue(int id) {
        return LOOKUP_MAP.get(id);
    }
}
