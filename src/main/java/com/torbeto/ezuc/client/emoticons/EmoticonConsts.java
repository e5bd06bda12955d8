/*
 * Shared key formats, the sticker folder name, the emoticon file-name prefixes and the highest
 * numeric ids that the emoticon file checks accept.
 */
package com.torbeto.ezuc.client.emoticons;

public class EmoticonConsts {

    public static final String KEYFORMAT = "[%s]";

    public static final String KEYSTICKERFORMAT = "[sticker:%s]";

    public static final String STICKERFOLDER = "sticker";

    public static final String STICKERDSLASH = "/";

    /** Emoticons **/
    public static final String EMOTICON_V1 = "emoticon_";

    public static final String EMOTICON_V2 = "emo";

    /**
     * Upper bound for v1 ids, so "emoticon_1" through "emoticon_57" pass and "emoticon_58" fails.
     */
    public static final int MAX_EMOTIOMID_v1 = 57;

    public static final int MAX_EMOTIOMID_v2 = 130;

}
