/*
 * Dials a chat room's dynamic conference in two steps. First, doDial asks the server through
 * WebAgent for the conference room bound to the chat id. Then the inner receiver places the call
 * when the FIND_DYNC_CONF_ROOM broadcast arrives. The constructor registers that receiver, so each
 * instance listens until destroy is called. The receiver reads the room from the local conference
 * database rather than from the broadcast, and dials the meetme prefix plus the room number using
 * the line info given at construction.
 */
package com.torbeto.mobile.ezuc.agent;

import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.main.MainPanel;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.BroadcastReceiver;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.IntentFilter;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBConf;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import org.apache.commons.lang3.StringUtils;

public class MultiDialDirectHelper {
    private final Context mCtx;
    private final String mChatId;

    private EventBroadcastReceiver mEventReceiver;
    private IntentFilter mIntentFilter;

    /**
     * Passed unchanged to PhoneAgent.callChatRoomDir once a room number is known.
     */
    private PhoneLineInfo mLineInfoForMeetmeDial = null;

    public MultiDialDirectHelper(Context ctx, String chatId, PhoneLineInfo lineInfoForMeetmeDial) {
        mChatId = chatId;
        mCtx = ctx;
        mLineInfoForMeetmeDial = lineInfoForMeetmeDial;
        mEventReceiver = new EventBroadcastReceiver();
        mIntentFilter = new IntentFilter("ezuc.intent.action.event.FIND_DYNC_CONF_ROOM");
        mCtx.registerReceiver(mEventReceiver, mIntentFilter);
    }

    /**
     * Synchronized and guarded by the null check, so repeated calls unregister the receiver only
     * once.
     */
    public synchronized void destroy() {
        if (mEventReceiver != null) {
            mCtx.unregisterReceiver(mEventReceiver);
            mEventReceiver = null;
        }
    }

    /**
     * Shows a dialing toast, which the receiver later hides, then picks a room name. It uses the
     * meetme's name, else the chat room subject when ChatRoomManager.nameExist accepts it, else
     * the localized chat-room label.
     */
    public void doDial() {
        ToastUtil.show(mCtx, I18NUtil.getString("call_label_dialing"), 30);
        LiteConferenceRoom confRoom = MeetmeManager.getMeetme(mCtx, mChatId);
        String roomName = null;
        if (confRoom != null) {
            roomName = confRoom.getName();
        } else {
            ChatRoomInfo chatRoom = UCDBChatRoom.getChatRoom(mCtx, mChatId);
            if (chatRoom != null) {
                if (ChatRoomManager.nameExist(chatRoom)) {
                    roomName = chatRoom.getSubject();
                }
            }
            if (roomName == null) {
                roomName = I18NUtil.getString("chatroom_label");
            }
        }
        WebAgent.getInstance().findDyncConfRoom(
                PreferencesUtil.getSipUsePbxSite(mCtx), mChatId, roomName);
    }

    private class EventBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(EventBroadcastReceiver.this.getClass().getSimpleName(), "onReceive：" + action);
            // Any broadcast with this action triggers the lookup, and the chat id used is this
            // helper's own, not one read from the intent.
            if ("ezuc.intent.action.event.FIND_DYNC_CONF_ROOM".equals(action)) {
                ToastUtil.hide();
                LiteConferenceRoom confRoom = UCDBConf.getConfRoomByChatRoomId(mCtx, mChatId);
                String exten = null;
                if (confRoom != null) {
                    String meetmePrefix = OutboundPrefixManager.getMeetmePrefix(mCtx);
                    exten = meetmePrefix + confRoom.getRoomNo();
                }
                // Without a conference room for the chat id there is nothing to dial, so the call
                // is abandoned after logging, with the toast already hidden.
                if (StringUtils.isEmpty(exten)) {
                    Log.e(MultiDialDirectHelper.class.getSimpleName(),
                            "findDyncRoomNoResultBack exten is still null");
                    return;
                }
                int lineId = PhoneAgent.getInstance().callChatRoomDir(exten, mLineInfoForMeetmeDial);
                // A line id of -1 means no call was placed, which is shown to the user as already
                // being in a call.
                if (lineId != -1) {
                    MainPanel mainPanel = UCChatClient.getInstance().getMainPanel();
                    mainPanel.getViewContainer().showPhonePanel(lineId);
                } else {
                    ToastUtil.show(mCtx, I18NUtil.getString("phone_notice_in_call_now"), 10);
                }
            }
        }
    }

}
