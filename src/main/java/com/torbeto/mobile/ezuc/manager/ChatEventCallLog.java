/*
 * Turns a call-log chat event of type 1001 to 1004 into a stored MsgBean in a chat room and
 * broadcasts the change. The room comes from fromJid. For a jid that JidUtil.isAPI000001UserJid
 * accepts, the phone number is matched through PhoneMatcher, falling back to the shared external
 * phone room. Ring-group jids go to the external phone room, and any other jid is its own room.
 * Conference rooms are skipped. Each type builds a content string of fields joined by "_@@_" and
 * stores it via UCDBMessage.addMessage.
 */
package com.torbeto.mobile.ezuc.manager;

import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.bean.MsgBean;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatEventCallLog {
	@SuppressWarnings("deprecation")
	public static boolean handleCallLogEvent(Context context, int msgType, long chatEventId, JSONObject data, boolean isRead, boolean isListen, boolean isOldEvent) throws JSONException {
		if(!data.has("text"))
			return true;

		String packetId = data.getString("packetId");
		String fromJid = data.getString("fromJid");
		String phoneNumber = data.getString("text");
		long serverReceiveTime = data.getLong("timestamp");
		
		JSONObject props = data.getJSONObject("props");
		
		String myJid = PreferencesUtil.getUserJid(context);

		if(TextUtils.isBlank(phoneNumber))
			return true;

		String chatRoomId = null;
		Long targetSiteId = null;
		if(JidUtil.isAPI000001UserJid(fromJid)) {
			// Only 1003 and 1004 are matched as outbound.
			boolean isOutbound =  (msgType == 1003 || msgType == 1004);
			
			PhoneMatcherResult matcherResult = PhoneMatcher.match(context, phoneNumber, isOutbound);
			if (matcherResult != null) {
				// On a match, both the sender and the room become the target jid, and the
				// matcher's site ID is kept unless props supply one below.
				fromJid = matcherResult.getTargetJid();
				chatRoomId = matcherResult.getTargetJid();
				targetSiteId = matcherResult.getTargetSiteId();
				if(JidUtil.isChatConfJid(chatRoomId)) {
					return true;
				}
				
				ChatRoomManager.checkAndGenerateChatRoomData(context, matcherResult.getTargetJid(), matcherResult.getTargetName(), false, true);
			} else {
				// With no match, the raw phone number stands as the sender in the shared external
				// phone room.
				fromJid = phoneNumber;
				chatRoomId = ChatRoomManager.prepareExternalPhoneRoom(context);
			}

		} else if(JidUtil.isRingGroupJid(fromJid)) {
			fromJid = phoneNumber;
			chatRoomId =  ChatRoomManager.prepareExternalPhoneRoom(context);
		} else {
			chatRoomId = fromJid;
			if(JidUtil.isChatConfJid(chatRoomId)) {
				return true;
			}
			
			ChatRoomManager.checkAndGenerateChatRoomData(context, chatRoomId, null, false, true);
		}


		// Prefers the call's own start time from props and falls back to the server receive time.
		long startTime = 0;
		if(props != null && props.has("start")) {
			startTime = props.getLong("start");
		} else {
			startTime = serverReceiveTime;
		}

		long contactRecordId = 0;
		if(props != null && props.has("contactRecordId")) {
			contactRecordId = props.getLong("contactRecordId");
		}

		// Example: with a null site ID and phone "100", the content is "[PHONE_CANCEL_IN2]_@@_
		// _@@_100".
		if(msgType == 1001) {
			String content;
			// Inbound types take "srcSiteId", while 1003 and 1004 take "dstSiteId"; either
			// overrides the matcher's site.
			if(props != null && props.has("srcSiteId")) {
				targetSiteId = props.getLong("srcSiteId");
			}
			content = "[PHONE_CANCEL_IN2]" + "_@@_" + toParam(targetSiteId) + "_@@_" + toParam(phoneNumber);

			final MsgBean msg = new MsgBean();
			msg.setChatEventId(chatEventId);
			msg.setSyncEventId(-1L);
			msg.setChatRoomId(chatRoomId);
			msg.setPacketId(packetId);
			msg.setStatus("R");
			msg.setFromJid(fromJid);
			msg.setToJid(myJid);
			msg.setContent(content);
			msg.setMsgType(225);
			msg.setDuration(0);
			// Type 1001 keeps the caller's read and listen flags. The other types force read and
			// played to true, so only 1001 can raise a popup.
			msg.setRead(isRead);
			msg.setPlayed(isListen);
			msg.setReadCount(0);
			msg.setReaderList(null);
			msg.setLazy(false);
			msg.setPhoneNumber(phoneNumber);
			msg.setContactLogId(contactRecordId);
			msg.setProps(props != null ? props.toString() : null);

			UCDBMessage.addMessage(context, msg, startTime, isOldEvent);

			if(!isOldEvent) {
				BroadcastUtil.sendContactHistoryChangedEvent(context);
				BroadcastUtil.sendMsgChangedEvent(context, chatRoomId);
			}

			// The popup fires only for a live, unread event in a room with notifications enabled.
			if(!isOldEvent && ChatRoomManager.isNotificationEnabled(context, chatRoomId)) {
				if (!isRead) {
					BroadcastUtil.sendNotificationPopupEvent(context, chatRoomId, packetId);
				}
			}
		} else if(msgType == 1002) {
			int duration = 0; 
			if(props != null && props.has("duration")) {
				duration = props.getInt("duration");
			}
			if(props != null && props.has("srcSiteId")) {
				targetSiteId = props.getLong("srcSiteId");
			}

			// The duration from props is appended as the fourth field after conversion by
			// CommonUtil.getDurationSeconds.
			String content = "[PHONE_TALKING]" + "_@@_" + toParam(targetSiteId) + "_@@_" + toParam(phoneNumber) + "_@@_" + CommonUtil.getDurationSeconds(duration);

			final MsgBean msg = new MsgBean();
			msg.setChatEventId(chatEventId);
			msg.setSyncEventId(-1L);
			msg.setChatRoomId(chatRoomId);
			msg.setPacketId(packetId);
			msg.setStatus("R");
			msg.setFromJid(fromJid);
			msg.setToJid(myJid);
			msg.setContent(content);
			msg.setMsgType(223);
			msg.setDuration(duration);
			msg.setRead(true);
			msg.setPlayed(true);
			msg.setReadCount(0);
			msg.setReaderList(null);
			msg.setLazy(false);
			msg.setPhoneNumber(phoneNumber);
			msg.setContactLogId(contactRecordId);
			msg.setProps(props != null ? props.toString() : null);

			UCDBMessage.addMessage(context, msg, startTime, isOldEvent);

			if(!isOldEvent) {
				BroadcastUtil.sendContactHistoryChangedEvent(context);
				BroadcastUtil.sendMsgChangedEvent(context, chatRoomId);
			}

		} else if(msgType == 1003) {   // outgoing canceled
			if(props != null && props.has("dstSiteId")) {
				targetSiteId = props.getLong("dstSiteId");
			}
			String content = "[PHONE_CANCEL_OUT]" + "_@@_" + toParam(targetSiteId) + "_@@_" + toParam(phoneNumber);

			final MsgBean msg = new MsgBean();
			msg.setChatEventId(chatEventId);
			msg.setSyncEventId(-1L);
			msg.setChatRoomId(chatRoomId);
			msg.setPacketId(packetId);
			msg.setStatus("R");
			// For outbound types, sender and recipient swap: my jid sends to the resolved party or
			// phone number.
			msg.setFromJid(myJid);
			msg.setToJid(fromJid);
			msg.setContent(content);
			msg.setMsgType(222);
			msg.setDuration(0);
			msg.setRead(true);
			msg.setPlayed(true);
			msg.setReadCount(0);
			msg.setReaderList(null);
			msg.setLazy(false);
			msg.setPhoneNumber(phoneNumber);
			msg.setContactLogId(contactRecordId);
			msg.setProps(props != null ? props.toString() : null);

			UCDBMessage.addMessage(context, msg, startTime, isOldEvent);

			if(!isOldEvent) {
				BroadcastUtil.sendContactHistoryChangedEvent(context);
				BroadcastUtil.sendMsgChangedEvent(context, chatRoomId);
			}

		} else if(msgType == 1004) {  // outgoing call
			int duration = 0; 
			if(props != null && props.has("duration")) {
				duration = props.getInt("duration");
			}
			if(props != null && props.has("dstSiteId")) {
				targetSiteId = props.getLong("dstSiteId");
			}

			String content = "[PHONE_TALKING]" + "_@@_" + toParam(targetSiteId) + "_@@_" + toParam(phoneNumber) + "_@@_" + CommonUtil.getDurationSeconds(duration);

			final MsgBean msg = new MsgBean();
			msg.setChatEventId(chatEventId);
			msg.setSyncEventId(-1L);
			msg.setChatRoomId(chatRoomId);
			msg.setPacketId(packetId);
			msg.setStatus("R");
			msg.setFromJid(myJid);  //outbound call remember from who.
			msg.setToJid(fromJid);  
			msg.setContent(content);
			msg.setMsgType(221);
			msg.setDuration(duration);
			msg.setRead(true);
			msg.setPlayed(true);
			msg.setReadCount(0);
			msg.setReaderList(null);
			msg.setLazy(false);
			msg.setPhoneNumber(phoneNumber);
			msg.setContactLogId(contactRecordId);
			msg.setProps(props != null ? props.toString() : null);

			UCDBMessage.addMessage(context, msg, startTime, isOldEvent);

			if(!isOldEvent) {
				BroadcastUtil.sendContactHistoryChangedEvent(context);
				BroadcastUtil.sendMsgChangedEvent(context, chatRoomId);
			}

		} 

		return (msgType == 1001) ? false : true;
	}

	private static String toParam(Long siteId) {
		return (siteId == null) ?  " " : siteId.toString();
	}

	private static String toParam(String s) {
		return TextUtils.isBlank(s) ? " " : s; 
	}

	
}
