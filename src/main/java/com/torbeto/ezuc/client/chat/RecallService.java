/*
 * Contract for recall code: the parent component, message lookup by packet id, and a UI update.
 */
package com.torbeto.ezuc.client.chat;

import com.torbeto.mobile.ezuc.bean.Message;

import java.awt.Component;

public interface RecallService {
    Component getParentPanel();

    void recallMsgUI(String packetId);

    Message getMessageByPacketId(String packetId);
}
