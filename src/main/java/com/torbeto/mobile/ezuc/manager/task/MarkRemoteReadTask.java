/*
 * Marks everything unread in one chat room as read, locally and on the server. Under a lock on the
 * context it collects three lists from ChatRoomManager: chat event id pairs, voicemail messages
 * and personal recording messages. Chat events get a remote mark and a local read update, followed
 * by one broadcast for the room. Voicemails and recordings are resolved to voice items, marked,
 * and reported to the server only when ApiVersion.isApi3Later() is false. Chat events are then
 * reported as one comma-joined request or one request per id, depending on isApi1Later().
 */
package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.client.annotation.MigratedFromMobileApp;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.db.UCDBVoiceMsg;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.VoicemailManager;
import com.torbeto.mobile.ezuc.util.ApiVersion;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;

import java.util.List;

@MigratedFromMobileApp
public class MarkRemoteReadTask extends ExThread {

    private String mChatId;


    public MarkRemoteReadTask(Context ctx, String chatId) {
        super(ctx, "MarkRemoteReadTask");

        mChatId = chatId;
    }

    @Override
    public void run() {

        synchronized (mCtx) {

            List<Long[]> chatEventIdList = ChatRoomManager.findUnreadMsgIds(mCtx, mChatId);
            List<Message> chatVoicemaildMsgList = ChatRoomManager.findUnreadVociemailMsgIds(mCtx, mChatId);
            List<Message> chatPersonalRecordMsgList = ChatRoomManager.findUnreadPersonalRecordMsgIds(mCtx, mChatId);

            // Index 1 holds the chat event id; null, -1 and 0 are skipped here, in the per-id
            // server loop and in getUpdateChatEventIdList.
            for (int i = 0; chatEventIdList != null && i < chatEventIdList.size(); i++) {
                Long[] ids = chatEventIdList.get(i);
                if (ids[1] == null || ids[1] == -1L || ids[1] == 0L) {
                    continue;
                }
                // 3: remote mark type for chat events
                UCDBRemoteMark.addRemoteMark(mCtx, 3, ids[1]);
                UCDBMessage.updateChatRoomMsgReadStatusByChatEventId(mCtx, ids[1]);
            }

            if (chatEventIdList != null && chatEventIdList.size() != 0)
                BroadcastUtil.sendMsgReadStatusChangedEvent(mCtx, mChatId);


            // Only on older APIs are the voicemail and recording lists processed; from API 3 on
            // this task neither marks them locally nor reports them to the server.
            if (!ApiVersion.isApi3Later()) {
                String dirtyVoicemailIdStr = getUpdateIdList(chatVoicemaildMsgList, 0);

                if (dirtyVoicemailIdStr != null)
                    WebAgent.getInstance().markVoicemailAsRead(dirtyVoicemailIdStr);

                String dirtyPersonalRecordingIdStr = getUpdateIdList(chatPersonalRecordMsgList, 1);
                if (dirtyPersonalRecordingIdStr != null)
                    WebAgent.getInstance().markPersonalRecordAsRead(dirtyPersonalRecordingIdStr);
            }

            if (ApiVersion.isApi1Later()) {
                String chatEventIdStr = getUpdateChatEventIdList(chatEventIdList);

                if (chatEventIdStr != null)
                    WebAgent.getInstance().markChatEventAsRead(chatEventIdStr);
            } else {
                for (int i = 0; chatEventIdList != null && i < chatEventIdList.size(); i++) {
                    Long[] ids = chatEventIdList.get(i);

                    if (ids[1] == null || ids[1] == -1L || ids[1] == 0L) {
                        continue;
                    }
                    WebAgent.getInstance().markChatEventAsRead(ids[1]);
                }
            }

        } // synchronized (mCtx)

        TaskController.getInstance().removeTask(this);
    }

    /**
     * Joins the valid chat event ids with commas; for example 9, -1, 4 gives "9,4". It returns
     * null when none is valid.
     */
    private String getUpdateChatEventIdList(List<Long[]> itemList) {

        StringBuffer b = new StringBuffer();
        boolean doNeetUpdate = false;

        int index = 0;
        for (int i = 0; itemList != null && i < itemList.size(); i++) {
            Long[] ids = itemList.get(i);
            if (ids[1] == null || ids[1] == -1L || ids[1] == 0L) {
                continue;
            }

            doNeetUpdate = true;
            if (index != 0)
                b.append(",");
            b.append(ids[1]);

            index++;
        }

        if (doNeetUpdate)
            return b.toString();
        else
            return null;
    }

    /**
     * Resolves each message to a VoiceItem and skips messages with no item. For each item it
     * records a remote mark of the kind picked by type and updates the local read status, then
     * returns the comma-joined item ids, or null if no item was found.
     */
    private String getUpdateIdList(List<Message> itemList, int type) {

        StringBuffer b = new StringBuffer();
        boolean doNeetUpdate = false;

        int index = 0;
        for (int i = 0; itemList != null && i < itemList.size(); i++) {

            Message message = itemList.get(i);
            // A Throwable raised for one message is swallowed, so the remaining messages are still
            // processed.
            try {
                VoiceItem item = VoicemailManager.getVoiceItemByMessage(mCtx, message);
                if (item == null)
                    continue;

                doNeetUpdate = true;
                if (index != 0)
                    b.append(",");
                b.append(item.getId());

                // type 1 (personal recording) -> remote mark 1, type 0 (voicemail) -> remote mark 2
                if (type == 1)
                    UCDBRemoteMark.addRemoteMark(mCtx, 1, item.getId());
                else if (type == 0)
                    UCDBRemoteMark.addRemoteMark(mCtx, 2, item.getId());

                UCDBVoiceMsg.updateVoiceMsgReadStatus(mCtx, item.getId());

                index++;
            } catch (Throwable t) {

            }

        }

        if (doNeetUpdate)
            return b.toString();
        else
            return null;
    }


    public String toString() {
        return "MarkRemoteReadTask" + " - " + super.toString();
    }
}
