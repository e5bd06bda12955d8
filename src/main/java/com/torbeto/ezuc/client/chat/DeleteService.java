/*
 * Callbacks for deleting a chat message, keyed by packet id rather than a numeric document id.
 */
package com.torbeto.ezuc.client.chat;

import com.torbeto.mobile.ezuc.bean.Message;

import java.awt.Component;

public interface DeleteService {
    public Component getParentPanel();
    public void cleanMsgUI(String packetId);
    public Message getMessageByPacketId(String packetId);
}
