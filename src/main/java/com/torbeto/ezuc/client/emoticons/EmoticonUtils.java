/*
 * Static helpers that classify bracketed tokens in chat text as stickers, v1 or v2 emoticons,
 * phone tags or chat-mode markers. getEmotionsTextOnly builds on the classifiers to turn message
 * content into a text-only preview. In that preview each emoticon becomes a localized placeholder
 * and each phone or mode token is removed.
 */
package com.torbeto.ezuc.client.emoticons;

import com.torbeto.ezuc.client.chat.roomimpl.Chatroom;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class EmoticonUtils {

    private static final String PHONE_TALKING = "PHONE_TALKING";

    private static final String PHONE_CANCEL = "PHONE_CANCEL";

    private static final String PHONE_CANCEL_IN = "PHONE_CANCEL_IN";

    private static final String PHONE_CANCEL_OUT = "PHONE_CANCEL_OUT";

    public static final String STICKERPOSTFIX = ".";

    public static final String STICKERPREFIX = "sticker";

    public static final String STICKERPREFIX_S = "sticker" + "_s" + "_";

    public static final String STICKERPREFIXSP = ":";

    //Check content includes sticker data only
    public static boolean isStickerContent(final String content) {
        if (TextUtils.isBlank(content))
            return false;

        // Only the first match is examined. It counts as a sticker when its full text begins with
        // "[sticker:]", which is what formatting the sticker key with an empty id gives.
        Matcher pMatch = Chatroom.PATTERN_EMOTICON.matcher(content);
        if (pMatch.find() && pMatch.groupCount() == 1) {
            String id = pMatch.group();
            if (id.startsWith(String.format(EmoticonConsts.KEYSTICKERFORMAT, ""))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Accepts the v1 prefix followed by an id in 1..57. "emoticon_12" passes; "emoticon_0" and
     * "emoticon_58" fail.
     */
    public static boolean isEmoticonV1File(String fn) {
        if (StringUtils.isNotBlank(fn) && fn.startsWith(EmoticonConsts.EMOTICON_V1)) {
            final String intStr = fn.substring(EmoticonConsts.EMOTICON_V1.length());
            if (TextUtils.isDigitsOnly(intStr)) {
                int intId = Integer.parseInt(intStr);
                return intId > 0 && intId <= EmoticonConsts.MAX_EMOTIOMID_v1;
            }
        }

        return false;
    }

    /**
     * Same check with the short "emo" prefix and an upper bound of 130. "emo5" passes and "emo131"
     * fails.
     */
    public static boolean isEmoticonV2File(String fn) {
        if (StringUtils.isNotBlank(fn) && fn.startsWith(EmoticonConsts.EMOTICON_V2)) {
            final String intStr = fn.substring(EmoticonConsts.EMOTICON_V2.length());
            if (TextUtils.isDigitsOnly(intStr)) {
                int intId = Integer.parseInt(intStr);
                return intId > 0 && intId <= EmoticonConsts.MAX_EMOTIOMID_v2;
            }
        }

        return false;
    }

    public static boolean isPhoneFile(String tag) {
        // Exact, case-sensitive comparison; a null tag matches none of the constants and returns
        // false.
        return PHONE_TALKING.equals(tag) || PHONE_CANCEL.equals(tag) || PHONE_CANCEL_IN.equals(tag) || PHONE_CANCEL_OUT.equals(tag);
    }

    public static boolean isChatModeType(String type) {
        // Unlike the other checks, these literals include the square brackets, so callers must
        // pass the whole bracketed key.
        return "[mode_noticeoff]".equals(type) || "[mode_handset]".equals(type) || "[mode_headset]".equals(type)
                || "[mode_bluetooth]".equals(type) || "[mute_s]".equals(type) || "[video_mute_s]".equals(type)
                || "[speaker_s]".equals(type);
    }

    public static String getEmotionsTextOnly(String content) {
        // Content without both bracket characters is returned unchanged, which skips compiling the
        // pattern.
        if (StringUtils.isBlank(content) || !content.contains("[") || !content.contains("]"))
            return content;

        // Captures text between brackets that contains none of the characters ( [ | ] ). For
        // example, "a[emo5]b[PHONE_CANCEL]" yields "emo5" and then "PHONE_CANCEL".
        Pattern p = Pattern.compile("\\[([^(\\[|\\])]*)]");
        Matcher m = p.matcher(content);
        // The matcher keeps scanning the original input even after content is reassigned, so the
        // replacements never shift the positions it finds.
        while (m.find()) {
            String emId = m.group(1);
            String orgKey = "[" + emId + "]";
            if (EmoticonUtils.isEmoticonV1File(emId)) {
                // replace swaps every occurrence of the key at once. "hi [emo5] [emo5]" becomes
                // "hi [X] [X]", where X is the localized emoticon label.
                content = content.replace(orgKey, "[" + I18NUtil.getString("chat_msg_type_emoticon") + "]");
            } else if (EmoticonUtils.isEmoticonV2File(emId)) {
                content = content.replace(orgKey, "[" + I18NUtil.getString("chat_msg_type_emoticon") + "]");
            } else if (EmoticonUtils.isPhoneFile(emId)) {
                content = content.replace(orgKey, "");
            } else if (EmoticonUtils.isChatModeType(orgKey)) {
                content = content.replace(orgKey, "");
            }
        }
        return content;
    }

}
