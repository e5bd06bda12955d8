/*
 * Deletes a chat message once the user confirms, then broadcasts a message-deleted event for its
 * packet id. doDelete branches on message type. Voice-type messages are resolved to a voicemail
 * item and deleted through the voicemail manager, which receives both flags. Other messages are
 * cleared from local chat storage, and their set chat and sync event ids are marked and sent to
 * the server for deletion. Errors inside doDelete are logged, not rethrown.
 */
package com.torbeto.ezuc.client.chat.action;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.chat.DeleteService;
import com.torbeto.ezuc.client.chat.MessageArea;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.VoicemailManager;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;

import java.util.HashSet;

import javax.swing.JOptionPane;

public class DeleteFile {
    public static void handle(DeleteService deleteService, String packetId) {
        int result = JOptionPane.showConfirmDialog(deleteService.getParentPanel(), I18NUtil.getString("common_notice_delete_confirm"), I18NUtil.getString("common_title_warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if (result == JOptionPane.OK_OPTION) {
            Message message = deleteService.getMessageByPacketId(packetId);
            doDelete(message, true, true);
            // The broadcast runs whatever doDelete did, including when it logged an error or found
            // no voice item.
            BroadcastUtil.sendMsgDeletedEvent(UCChatClient.context, packetId);
        }
    }

    public static void doDelete(Message message, boolean isDeleteRemoteItem, boolean isDeleteChatEvent){
        try {
            int msgType = message.getMsgType();
            // 语音类消息 (12, 1005, 13, 1006) 走语音信箱的删除流程
            if(msgType == 12 ||
                    msgType == 1005 ||
                    msgType == 13 ||
                    msgType == 1006){
                VoiceItem item = VoicemailManager.getVoiceItemByMessage(UCChatClient.context, message);
                // With no matching voice item nothing is deleted: the user sees an error toast and
                // the message stays.
                if(item == null){
                    Log.i(MessageArea.class.getSimpleName(), "VoiceItem null:" + message.getContent());
                    ToastUtil.showErrorLong(I18NUtil.getString("media_download_failed"));
                    return ;
                }
                VoicemailManager.delete(UCChatClient.context, item, isDeleteRemoteItem, isDeleteChatEvent);
            }else{
                ChatRoomManager.clearSpecificChatMsg(UCChatClient.context, message.getPacketId());
                HashSet<Long> eventSet = new HashSet<>();
                // Both -1 and 0 mean the id is not set. The HashSet merges equal ids, so a chat id
                // and a sync id that are both 42 give one mark and one id sent.
                if (message.getChatEventId() != -1l && message.getChatEventId() != 0l) {
                    eventSet.add(message.getChatEventId());
                }
                if (message.getSyncEventId() != -1l && message.getSyncEventId() != 0l) {
                    eventSet.add(message.getSyncEventId());
                }
                // The server request is skipped when neither id is set.
                if (eventSet.size() > 0) {
                    for (Long id : eventSet) {
                        UCDBRemoteMark.addRemoteMark(UCChatClient.context, 8, id);
                    }
                    WebAgent.getInstance().deleteChatEvent(eventSet);
                }
            }
        } catch (Exception e) {
            Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
        }
    }
}
