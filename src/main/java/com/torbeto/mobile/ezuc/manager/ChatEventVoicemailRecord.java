/*
 * Stores a message for event types 1005, 1006, 12 and 13, keeping the incoming type as the message
 * type, and broadcasts it. For a jid that JidUtil.isAPI000001UserJid accepts, the room is resolved
 * by matching the phone number, with the external phone room as fallback. Any other jid becomes
 * its own room. VoicemailManager.parseMessageProps supplies the message time, duration and
 * outbound-trunk flag. The method returns false once a message is stored and true when it skips
 * the event.
 */
package com.torbeto.mobile.ezuc.manager;

import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.bean.MsgBean;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatEventVoicemailRecord {

    @SuppressWarnings("deprecation")
    public static boolean handleMsg(Context context, int msgType, long chatEventId, JSONObject data, boolean isRead, boolean isPlayed, boolean isOldEvent) throws JSONException {
        // Other types return before data is read, so their payload is never validated.
        if (!(msgType == 1005 || msgType == 1006 || msgType == 12 || msgType == 13)) {
            return true;
        }

        String packetId = data.getString("packetId");
        String fromJid = data.getString("fromJid");
        String phoneNumber = data.getString("text");
        long serverReceiveTime = data.getLong("timestamp");

        JSONObject props = data.getJSONObject("props");

        String myJid = PreferencesUtil.getUserJid(context);

        if (TextUtils.isBlank(phoneNumber)) {
            return true;
        }

        String chatRoomId = null;
        if (JidUtil.isAPI000001UserJid(fromJid)) {
            // Matching always treats the call as inbound here.
            PhoneMatcherResult result = PhoneMatcher.match(context, phoneNumber, false);
            if (result != null) {
                fromJid = result.getTargetJid();
                chatRoomId = result.getTargetJid();
                // Passes isOldEvent through, unlike the call-log handler, which passes false.
                ChatRoomManager.checkAndGenerateChatRoomData(context, result.getTargetJid(), result.getTargetName(), isOldEvent, true);
            } else {
                fromJid = phoneNumber;
                chatRoomId = ChatRoomManager.prepareExternalPhoneRoom(context);
            }
        } else {
            // There is no ring-group or conference check here, so any other jid becomes the room
            // as-is.
            ChatRoomManager.checkAndGenerateChatRoomData(context, fromJid, null, isOldEvent, true);
            chatRoomId = fromJid;
        }

        // These defaults (server time, zero duration, not outbound trunk) stand when the props
        // cannot be parsed into a VoiceItem.
        long startTime = serverReceiveTime;
        long duration = 0;
        boolean outboundTrunk = false;
        VoiceItem voiceMail = VoicemailManager.parseMessageProps(context, props);
        if(voiceMail != null) {
        	// The item's end time, not its start, orders the stored message.
        	startTime = voiceMail.getEndTime();
        	duration = voiceMail.getDuration();
        	outboundTrunk = voiceMail.isOutboundTrunk();
        }
        
        MsgBean msg = new MsgBean();
        msg.setChatEventId(chatEventId);
        msg.setSyncEventId(-1L);
        msg.setChatRoomId(chatRoomId);
        msg.setPacketId(packetId);
        msg.setStatus("R");
        msg.setFromJid(fromJid);
        msg.setToJid(myJid);
        // The content is null; details travel only in the props string.
        msg.setContent(null);
        msg.setMsgType(msgType);
        msg.setDuration(duration);
        msg.setRead(isRead);
        msg.setPlayed(isPlayed);
        msg.setReadCount(0);
        msg.setReaderList(null);
        msg.setProps(props != null ? props.toString() : null);
        msg.setLazy(false);
        msg.setPhoneNumber(phoneNumber);
        msg.setOutboundTrunk(outboundTrunk);

        UCDBMessage.addMessage(context, msg, startTime, isOldEvent);

        if (!isOldEvent ) {
            BroadcastUtil.sendContactHistoryChangedEvent(context);
            BroadcastUtil.sendMsgChangedEvent(context, chatRoomId);

        }

        // The popup needs a live event, notifications enabled for the room and an unread message.
        if(!isOldEvent && ChatRoomManager.isNotificationEnabled(context, chatRoomId) && !isRead) {
            BroadcastUtil.sendNotificationPopupEvent(context, chatRoomId, packetId);
        }

        return false;
    }

}
