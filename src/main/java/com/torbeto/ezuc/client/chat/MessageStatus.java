/*
 * Lists the states a chat message can be in, from uploading to displayed.
 */
package com.torbeto.ezuc.client.chat;

public enum MessageStatus {
    NONE,
    UPLOADING,
    SENDING,
    PROCESSED,
    NOT_PROCESSED,
    DELIVERED,
    DISPLAYED,
    DOWNLOADING
}
