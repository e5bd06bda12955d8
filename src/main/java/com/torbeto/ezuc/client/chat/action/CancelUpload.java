/*
 * Cancels the upload for the clicked message's packet id through the web agent, then sets that
 * message's status to UPLOAD_FAILED, with an event, through the chat room manager.
 */
package com.torbeto.ezuc.client.chat.action;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.chat.ActionService;
import com.torbeto.ezuc.client.chat.ElementAttrMap;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;

public class CancelUpload {

    public static void handle(ActionService actionService, ElementAttrMap targetMap) {
        final String packetId = targetMap.get("packetId");
        WebAgent.getInstance().cancelUploading(packetId);
        // The message is looked up after the cancel and must exist for this packet id, because its
        // recipient jid and packet id are read directly.
        final Message msg = actionService.getMessageByPacketId(packetId);
        ChatRoomManager.updateMessageStatusWithEvent(UCChatClient.context, msg.getToJid(), msg.getPacketId(), null, "UPLOAD_FAILED", false);
    }
}
