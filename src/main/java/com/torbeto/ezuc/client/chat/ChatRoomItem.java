package com.torbeto.ezuc.client.chat;

/**
 * A chatroom list item.
 */
public interface ChatRoomItem {

}
