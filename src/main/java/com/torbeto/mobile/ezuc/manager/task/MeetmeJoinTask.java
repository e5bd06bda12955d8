/*
 * Handles a conference join event received as JSON. doAction reads the room id, caller type and
 * chat room JID, and gives up when the JID is blank. Otherwise it prepares the chat room, records
 * the joined user and may post a join message through processMeemeJoinData. It then asks the
 * server for the room's user list and, when the joining channel belongs to this client's SIP
 * account, notifies PhoneAgent of a three-way call invitation.
 */
package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.bean.web.LiteConferenceUserStatus;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.MsgBean;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBConf;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.PhoneMatcher;
import com.torbeto.mobile.ezuc.manager.PhoneMatcherResult;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeetmeJoinTask extends ExThread {

    private static final Logger logger = LoggerFactory.getLogger(MeetmeJoinTask.class);

    private JSONObject mDataObj;

    public MeetmeJoinTask(Context ctx, JSONObject object) {
        super(ctx, "MeetmeJoinTask");
        mDataObj = object;
    }

    @Override
    public void run() {
        // doAction catches every Throwable, so cleanUp always runs and deregisters the task.
        doAction();
        cleanUp();
    }

    private void doAction() {

        try {
            logger.info("received meetMe join event: " + mDataObj);
            // "meetMe" must be present and numeric; otherwise an exception is thrown, caught
            // below, and the whole event is dropped.
            long roomId = Long.parseLong(mDataObj.getString("meetMe"));
            String callerType = mDataObj.getString("callerType");

            // chatRoomId is optional in the JSON, but without a non-blank value the event is
            // ignored; roomNo defaults to "".
            String chatroomJid = mDataObj.has("chatRoomId") ? mDataObj.getString("chatRoomId") : null;
            String roomNo= mDataObj.has("roomNo") ? mDataObj.getString("roomNo") : "";

            if (chatroomJid == null || "".equals(chatroomJid.trim())) {
                return;
            }

            if (callerType == null)
                return;

            // When prepareChatRoom reports a newly added room, its details are fetched
            // synchronously before the join is processed.
            boolean newAdd = ChatRoomManager.prepareChatRoom(mCtx, chatroomJid);
            if (newAdd)
                WebAgent.getInstance().getOneRoomSync(chatroomJid);

            processMeemeJoinData(roomId, callerType, chatroomJid);

            WebAgent.getInstance().queryMeetMeListUser(roomId);


            if (mDataObj.has("channel") && mDataObj.has("roomName")) {
                String sipUsername = PreferencesUtil.getSipUserName(mCtx);
                String channel = mDataObj.getString("channel");
                String roomName = mDataObj.getString("roomName");

                String sipCallId = null;

                if (mDataObj.has("sipCallId")) {
                    sipCallId = mDataObj.getString("sipCallId");
                }

                // Only a channel of this client's own SIP user, such as "SIP/1001-0000a" for user
                // 1001, triggers the three-way calling callback.
                if (channel.startsWith("SIP/" + sipUsername + "-")) {
                    PhoneAgent.getInstance().onInviteThreeWayCalling(mCtx, String.valueOf(roomId), roomName, roomNo, chatroomJid, sipCallId);
                }
            }

        } catch (Throwable t) {
            Log.e(MeetmeJoinTask.class.getSimpleName(), "ERROR:" + t.getLocalizedMessage(), t);
        }
    }

    /**
     * Requests the room info if it is missing locally and maps the whole event JSON into a
     * LiteConferenceUserStatus through Gson field names. It adds that user to the room, and only
     * if the chat room has participants does it resolve the caller to a JID by caller type and
     * post a join message.
     */
    private void processMeemeJoinData(long roomId, String callerType, String chatroomJid) throws JSONException {

        // check room info
        LiteConferenceRoom confRoom = UCDBConf.getConfRoom(mCtx, roomId);
        if (confRoom == null) {
            WebAgent.getInstance().getOneMeetMe(roomId);
        }

        Gson gson = new Gson();
        LiteConferenceUserStatus newUser = gson.fromJson(mDataObj.toString(), new TypeToken<LiteConferenceUserStatus>() {
        }.getType());

        if (newUser == null) {
            Log.e(MeetmeJoinTask.class.getSimpleName(), "ERROR: new user is null");
            return;
        }


        MeetmeManager.addConfRoomUser(mCtx, roomId, newUser);

        if (!UCDBChatRoom.hasParticipants(mCtx, chatroomJid))
            return;

        // With a caller JID the contact is queued for fetching, with no scope check when it is
        // unknown locally, and the message is posted at once. Without a JID, callerDbId is parsed
        // as a long, and an unknown id only triggers an employee query, so no message is posted
        // for this event.
        if (callerType.equals("EMPLOYEE")) {
            String callerJid = newUser.getCallerJid();
            if (TextUtils.isNotBlank(callerJid)) {
                LiteContact contact = ContactManager.getContact(mCtx, callerJid);
                if (contact == null) {
                    FetchEmpTaskController.getInstance(mCtx).addTaskNoScopeCheck(callerJid);
                } else {
                    FetchEmpTaskController.getInstance(mCtx).addTask(contact);
                }

                newMeetmeJoinMsg(chatroomJid, callerJid, newUser.getCallerIdNumber());
            } else {
                long callerDbId = Long.parseLong(newUser.getCallerDbId().trim());
                LiteContact contact = ContactManager.getContact(mCtx, Long.valueOf(callerDbId));
                if (contact != null) {
                    FetchEmpTaskController.getInstance(mCtx).addTask(contact);
                    newMeetmeJoinMsg(chatroomJid, contact.getJid(), newUser.getCallerIdNumber());
                } else {
                    HashSet<Long> idSet = new HashSet<Long>();
                    idSet.add(callerDbId);
                    WebAgent.getInstance().queryEmployeeListByIds(idSet);
                }
            }
        } else if (callerType.equals("LOCATION")) {
            // Location callers are looked up by site and number; no message is posted when no JID
            // matches.
            String callerJid = ContactManager.getJidByLocId(mCtx, newUser.getCallerIdNumberSite(), newUser.getCallerIdNumber());
            if (callerJid != null)
                newMeetmeJoinMsg(chatroomJid, callerJid, newUser.getCallerIdNumber());
        } else {
            // Other callers are matched by phone number; with no match the JID becomes the number
            // plus "@phonenumber", e.g. "5551234@phonenumber".
            PhoneMatcherResult result = PhoneMatcher.match(mCtx, newUser.getCallerIdNumber(), true);
            if (result != null)
                newMeetmeJoinMsg(chatroomJid, result.getTargetJid(), newUser.getCallerIdNumber());
            else
                newMeetmeJoinMsg(chatroomJid, newUser.getCallerIdNumber() + "@phonenumber", newUser.getCallerIdNumber());
        }
    }

    /**
     * Builds a local message with chat and sync event ids of -1, already read and played, that
     * carries the caller's number, and stores it with ChatRoomManager.newChatMsg.
     */
    private void newMeetmeJoinMsg(String chatroomJid, String callerJid, String number) {
        String userJid = PreferencesUtil.getUserJid(mCtx);
        String packetId = ChatRoomManager.genNewPacketId();

        MsgBean bean = new MsgBean();
        bean.setChatEventId(-1L);
        bean.setSyncEventId(-1L);
        bean.setChatRoomId(chatroomJid);
        bean.setPacketId(packetId);
        bean.setStatus("R");
        bean.setFromJid(callerJid);
        bean.setToJid(userJid);
        bean.setContent(number);
        // 231 when the caller is the current user, 232 otherwise
        bean.setMsgType(callerJid.equals(userJid) ? 231 : 232);
        bean.setDuration(0L);
        bean.setRead(true);
        bean.setPlayed(true);
        bean.setReadCount(0);
        bean.setReaderList(null);
        bean.setLazy(false);

        ChatRoomManager.newChatMsg(mCtx, chatroomJid, bean, false);

        // Change broadcasts are sent only after the old chat event sync has finished.
        if (PreferencesUtil.isSyncOldChatEventDone(mCtx)) {
            BroadcastUtil.sendContactHistoryChangedEvent(mCtx);
            BroadcastUtil.sendMsgChangedEvent(UCChatClient.context, chatroomJid);
        }
    }

    private void cleanUp() {
        TaskController.getInstance().removeTask(this);
    }
}
