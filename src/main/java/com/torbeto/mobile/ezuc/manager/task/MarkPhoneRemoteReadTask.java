/*
 * Marks every unread phone message of the current user as read, locally and on the server. Under a
 * lock on the context it looks up unread message id pairs. For each valid chat event id it records
 * a remote mark and updates the local read status, then sends one broadcast if any pairs came
 * back. The server is told with one comma-joined request when ApiVersion.isApi1Later() is true,
 * otherwise with one request per id. The task removes itself from TaskController afterwards.
 */
package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.annotation.MigratedFromMobileApp;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.util.ApiVersion;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.List;

@MigratedFromMobileApp
public class MarkPhoneRemoteReadTask extends ExThread {

    public MarkPhoneRemoteReadTask(Context ctx) {
        super(ctx, "MarkPhoneRemoteReadTask");

    }

    @Override
    public void run() {
        synchronized (mCtx) {
            String myJid = PreferencesUtil.getUserJid(UCChatClient.context);

            List<Long[]> msgIdList = ChatRoomManager.findUnreadPhoneMsgIds(mCtx, myJid);

            for (int i = 0; msgIdList != null && i < msgIdList.size(); i++) {
                Long[] ids = msgIdList.get(i);
                // Index 1 of each pair holds the chat event id; null, -1 and 0 mean there is no
                // server-side event, and such entries are skipped here and in both server paths.
                if (ids[1] == null || ids[1] == -1L || ids[1] == 0L) {
                    continue;
                }
                // 3: remote mark type for chat events
                UCDBRemoteMark.addRemoteMark(mCtx, 3, ids[1]);
                UCDBMessage.updateChatRoomMsgReadStatusByChatEventId(mCtx, ids[1]);
            }

            // The broadcast depends only on the list being non-empty, so it fires even when every
            // entry was skipped as invalid.
            if (msgIdList != null && msgIdList.size() != 0)
                BroadcastUtil.sendMsgReadStatusChangedEvent(mCtx, "__EXTERNAL_TRUNK_CALL_GROUP__");


            if (ApiVersion.isApi1Later()) {
                String chatEventIdStr = getUpdateChatEventIdList(msgIdList);

                if (chatEventIdStr != null)
                    WebAgent.getInstance().markChatEventAsRead(chatEventIdStr);
            } else {
                for (int i = 0; msgIdList != null && i < msgIdList.size(); i++) {
                    Long[] ids = msgIdList.get(i);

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
     * Joins the valid chat event ids with commas; for example ids 5, null, 7 give "5,7". It
     * returns null when no id is valid, so the caller sends no request at all.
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

    public String toString() {
        return "MarkRemoteReadTask" + " - " + super.toString();
    }
}
