/*
 * Turns chat-room broadcast events into UI actions. The constructor registers one receiver on
 * UCChatClient.context for four action strings. The receiver dispatches each action to a chat_
 * handler: a creation success opens the room in the main panel, creation or exit failures show
 * error toasts, and an info update refreshes an already open multi-user room. Handlers that touch
 * the main panel post their work to the Swing event thread, while the toast handlers run on
 * whichever thread delivered the broadcast.
 */
package com.torbeto.ezuc.client;

import com.torbeto.ezuc.client.chat.IChatroom;
import com.torbeto.ezuc.client.chat.IMultiUserChatroom;
import com.torbeto.ezuc.client.main.MainPanel;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.BroadcastReceiver;
import com.torbeto.ezuc.client.util.simulate.Bundle;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.IntentFilter;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.util.JidUtil;

import javax.swing.SwingUtilities;

/**
 * UIController是一個controller，主要用來接收event指令並執行 <br>
 * chat_xx 都是用來控制chat模組的
 */
public class UIController {
    /**
     * Both fields are set once by initReceiver and keep references to what was registered.
     */
    BroadcastReceiver receiver = null;
    IntentFilter filter = null;

    /**
     * Each instance registers its own receiver at construction, so creating two controllers
     * delivers every event twice.
     */
    public UIController() {
        initReceiver();
    }

    private void initReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any Throwable, including a NullPointerException from a missing action or extras
                // bundle, is logged here instead of reaching the broadcaster.
                try {
                    String action = intent.getAction();
                    Bundle bundle = intent.getExtras();
                    // The two creation events carry the room id under the key "chatId", while the
                    // update and exit events use "roomJID".
                    if (action.equals("ezuc.intent.action.event.CHAT_ROOM_CREATED_SUCCEED")) {
                        // 建立群聊successfully
                        String roomJID = bundle.getString("chatId");
                        chat_createRoomSucceed(roomJID);
                    } else if (action.equals("ezuc.intent.action.event.CHAT_ROOM_CREATED_FAILED")) {
                        // 建立群聊failed
                        String roomJID = bundle.getString("chatId");
                        String errorMessage = bundle.getString("errorMsg");
                        chat_createRoomFailed(roomJID, errorMessage);
                    } else if (action.equals("ezuc.intent.action.event.CHAT_ROOM_INFO_UPDATE")) {
                        // 群聊群組資訊有所變動
                        String roomJID = bundle.getString("roomJID");
                        chat_roomInfoUpdated(roomJID);
                    } else if (action.equals("ezuc.intent.action.event.CHAT_ROOM_EXITED_FAILED")) {
                        String roomJID = bundle.getString("roomJID");
                        String errorMsg = bundle.getString("errorMsg");
                        chat_exitRoomFailed(roomJID, errorMsg);
                    }
                } catch (Throwable t) {
                    Log.e(UIController.class.getSimpleName(), "ERROR:" + t.getMessage(), t);
                }
            }
        };
        // Lists the same four actions that the if-chain handles; a new event needs an entry in
        // both places to be delivered and acted on.
        filter = new IntentFilter();
        filter.addAction("ezuc.intent.action.event.CHAT_ROOM_CREATED_SUCCEED");
        filter.addAction("ezuc.intent.action.event.CHAT_ROOM_CREATED_FAILED");
        filter.addAction("ezuc.intent.action.event.CHAT_ROOM_INFO_UPDATE");
        filter.addAction("ezuc.intent.action.event.CHAT_ROOM_EXITED_FAILED");
        // Uses the static UCChatClient.context, so that context must exist before a controller is
        // constructed.
        UCChatClient.context.registerReceiver(receiver, filter);
    }

    /**
     * 群聊或會議建立成功，開啟此群聊
     * 
     * @param roomJID
     */
    private void chat_createRoomSucceed(final String roomJID) {
        // Runs the main-panel change on the Swing event thread, whatever thread delivered the
        // broadcast.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                MainPanel mainPanel = UCChatClient.getInstance().getMainPanel();
                // Only ids accepted by JidUtil.isChatConfJid are opened; any other id is silently
                // ignored.
                if (JidUtil.isChatConfJid(roomJID)) {
                    mainPanel.showChatroom(roomJID);
                }
            }
        });
    }

    /**
     * 群聊或會議列表建立failed，通知使用者
     * 
     * @param roomJID
     */
    private void chat_createRoomFailed(String roomJID, String errorMsg) {
        // Chooses the chatroom or conference message by id type. An id that is neither produces no
        // toast at all.
        if (JidUtil.isChatJid(roomJID)) {
            ToastUtil.showErrorLong(String.format(I18NUtil.getString("chatroom_notice_create_failed"), roomJID, errorMsg));
        } else if (JidUtil.isConfJid(roomJID)) {
            ToastUtil.showErrorLong(String.format(I18NUtil.getString("conference_notice_create_failed"), roomJID, errorMsg));
        }
    }
    
    /**
     * 群聊或會議退出failed，通知使用者
     * 
     * @param roomJID
     */
    private void chat_exitRoomFailed(String roomJID, String errorMsg) {
        if (JidUtil.isChatJid(roomJID)) {
            ToastUtil.showErrorLong(String.format(I18NUtil.getString("chatroom_notice_exit_failed"), roomJID, errorMsg));
        } else if (JidUtil.isConfJid(roomJID)) {
            // The conference exit message is formatted with errorMsg alone, whereas the chatroom
            // exit and both creation messages receive roomJID and errorMsg.
            ToastUtil.showErrorLong(String.format(I18NUtil.getString("conference_notice_exit_failed"), errorMsg));
        }
    }

    /**
     * 群組資訊有所更動，針對群組畫面呼叫UI去更新群組資訊
     * 
     * @param roomJID
     */
    private void chat_roomInfoUpdated(final String roomJID) {

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                MainPanel mainPanel = UCChatClient.getInstance().getMainPanel();
                // Rooms that are not currently open are skipped; they are not opened just to be
                // refreshed. Only rooms implementing IMultiUserChatroom receive updateRoom.
                boolean opened = mainPanel.isChatroomOpened(roomJID);
                if (opened) {
                    IChatroom room = mainPanel.getChatroom(roomJID);
                    if(room != null && room instanceof IMultiUserChatroom) {
                        ((IMultiUserChatroom) room).updateRoom();
                    }
                }
            }
        });
    }
}
