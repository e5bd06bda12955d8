/*
 * Reads the client's message store directly through UCDBMessage with the client's global context,
 * so tests can check what was stored apart from what the page shows.
 */
package com.torbeto.ezuc.client.chat;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.db.UCDBMessage;

/** What the client stored: its message table, read through the program's own queries. */
final class ChatRoomProbe {

  private ChatRoomProbe() {
  }

  /** Number of stored messages of the chat. */
  static int count(String roomJid) {
    // Counts the stored message ids under the room's jid.
    return UCDBMessage.findAllMsgIds(UCChatClient.context, roomJid).size();
  }

  /** The stored message of the packet id, or null. */
  static Message message(String packetId) {
    return UCDBMessage.findMsgByPacketId(UCChatClient.context, packetId);
  }
}
