/*
 * Decides whether a chat item may be recalled, from its item type and status.
 */
package com.torbeto.ezuc.client.chat;

import java.util.Arrays;

public class MessageStatusUtil {
    private static String[] MY_MSG_ARY = { "MY_MSG", "MY_IMG", "MY_AUDIO", "MY_VIDEO",
            "MY_DOC", "MY_LOC", "MY_PUNCH" };
    
    /**
     * True only for the user's own item types whose status is not NOT_PROCESSED, UPLOADING or
     * SENDING; for example, MY_IMG with DELIVERED gives true, and a null itemType gives false.
     */
    public static boolean isRecallable(String itemType, MessageStatus status) {
        if (!Arrays.asList(MY_MSG_ARY).contains(itemType)) {
            return false;
        }
        if (status == MessageStatus.NOT_PROCESSED || status == MessageStatus.UPLOADING
                || status == MessageStatus.SENDING) {
            return false;
        }
        return true;
    }
}
