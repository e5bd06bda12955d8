/*
 * Turns application events into broadcasts sent through the given Context. Nearly every method
 * builds an Intent with a fixed "ezuc.intent.action.event..." action, attaches its arguments as
 * named extras, and calls ctx.sendBroadcast. Receivers match on the action and read extras by key,
 * so action strings and extra keys are the contract between sender and receiver. Several actions
 * are shared by overloads or sibling methods that differ only in which extras they attach, so
 * receivers must allow for missing keys. sendNotificationPopupEvent is the one method with real
 * logic: it reads the message, the mention count, the show-content setting and the unread count
 * from the database and preferences before building the popup text. No state is kept between
 * calls, and the methods can be called in any order.
 */
package com.torbeto.mobile.ezuc.util;

import com.torbeto.ezuc.client.emoticons.EmoticonUtils;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UserDatabase;
import com.torbeto.mobile.ezuc.manager.PhotoType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless holder of static broadcast helpers. A method that reads the database or preferences
 * does so through the Context it is given, so callers must pass a Context that can reach the
 * user's database.
 */
public class BroadcastUtil {

	/**
	 * Same as the four-argument form with unreadCountApply set to true, so when content is shown
	 * the unread-count text is prefixed whenever more than one message is unread.
	 */
	public static void sendNotificationPopupEvent(Context ctx, String roomJID, String newChatPktId) {
		sendNotificationPopupEvent(ctx, roomJID, newChatPktId, true);
	}

	/**
	 * Builds the popup text in this order: the mention prefix first, then the unread-count text if
	 * applied, then the message text. Example: 2 mentions of the user, content shown, plain text
	 * "hi", 3 unread gives content "[<at label>] <unread text for 3> hi". When the database says
	 * content is hidden, a generic title and text are sent instead, and unreadCountApply has no
	 * effect.
	 */
	public static void sendNotificationPopupEvent(Context ctx, String roomJID, String newChatPktId, boolean unreadCountApply) {
		// When the message cannot be turned into a popup, nothing is broadcast at all.
		PopupMsg msg = PopupMsgUtil.convertPopupMsg(ctx, roomJID, newChatPktId);
		if (msg == null) {
			return;
		}

		String myJid = PreferencesUtil.getUserJid(ctx);
		// The count query takes a set of rooms and returns a map keyed by room JID, so a
		// one-element set is built and the result is read back with the same JID.
		HashSet<String> jidsSet = new HashSet<String>();
		jidsSet.add(roomJID);

		Map<String, Integer> hasMeCountMap = UCDBMessage.hasMeCountForAllRooms(ctx, jidsSet, myJid);
		// Can be null when the map has no entry for this room. The null is kept and still put as
		// the hasMeCount extra below, so receivers must handle a missing count.
		Integer hasMeCount = hasMeCountMap.get(roomJID);

		String hasMePrefix = "";
		// Both null and zero leave the prefix empty. Only a positive count adds the bracketed
		// localized label and a trailing space.
		if (hasMeCount != null && hasMeCount > 0) {
			hasMePrefix = "[" + I18NUtil.getString("chat_label_at_by_others") + "] ";
		}

		UserDatabase database = UserDatabase.getDB(ctx);

		// This per-user setting picks between showing the real message text and a generic unread
		// notice.
		if (database.isShowContent()) {
			String finalDisp;
			// Sticker content is never shown raw. It is replaced by the bracketed localized
			// sticker label.
			if (EmoticonUtils.isStickerContent(msg.getContent())) {
				finalDisp = "[" + I18NUtil.getString("chat_msg_type_sticker") + "]";
			} else {
				String newStr = EmoticonUtils.getEmotionsTextOnly(msg.getContent());
				// If removing emoticon markup yields null, the raw content is shown unchanged.
				finalDisp = (newStr == null) ? msg.getContent() : newStr;
			}

			if (unreadCountApply) {

				// Counted from the database at call time, so a message already stored and still
				// unread is included.
				int notReadSize = UCDBMessage.countNotReadMsg(ctx, roomJID, myJid);
				// A single unread message shows just its text. With 5 unread, the template is
				// formatted with 5 and placed before the text, separated by one space.
				if (notReadSize > 1) {
					String orgTxt = I18NUtil.getString("notification_chat_unread_content");
					// The localized template gets the count as its only format argument.
					String txt = String.format(orgTxt, notReadSize);
					finalDisp = txt + " " + finalDisp;
				}
			}

			// The shown-content popup carries jid, title, the prefixed display text, the possibly
			// null mention count, and the raw content under orgContent.
			Intent intent = new Intent("ezuc.intent.action.event.NOTIFICATION_POPUP");
			intent.putExtra("jid", roomJID);
			intent.putExtra("title", msg.getTitle());
			intent.putExtra("content", hasMePrefix + finalDisp);
			intent.putExtra("hasMeCount", hasMeCount);
			intent.putExtra("orgContent", msg.getContent());
			ctx.sendBroadcast(intent);
		} else {
			// Hidden-content branch: the title names the product, read from the PRODUCTTYPE
			// preference with 0 as the default, and no jid extra is attached. Receivers therefore
			// cannot tell which room caused this popup.
			int productType = PreferencesUtil.getInt(ctx, "PRODUCTTYPE", 0);
			String appTypeName = I18NUtil.getProductName(productType);
			String title = String.format(I18NUtil.getString("notification_unread_title"), appTypeName);
			Intent intent = new Intent("ezuc.intent.action.event.NOTIFICATION_POPUP");
			intent.putExtra("title", title);
			String content = I18NUtil.getString("notification_chat_unread_amount");
			intent.putExtra("content", hasMePrefix + content);
			intent.putExtra("hasMeCount", hasMeCount);
			// Here orgContent is the localized notice, not the message, so no message text leaves
			// this branch.
			intent.putExtra("orgContent", content);
			ctx.sendBroadcast(intent);
		}
	}

	/**
	 * The count is passed unchanged, and receivers get it as an int under "count".
	 */
	public static void sendNewFaxNoticeEvent(Context ctx, int count) {
		Intent intent = new Intent("ezuc.intent.action.event.FAX_INCOMING_NOTICE");
		intent.putExtra("count", count);
		ctx.sendBroadcast(intent);        
	}

	/**
	 * Signal-only broadcast with no extras. Receivers must re-read the agent state themselves.
	 */
	public static void sendAgentStateChangedEvent(Context ctx){
		Intent intent = new Intent("ezuc.intent.action.event.AGENT_STATE_CHANGED");
		ctx.sendBroadcast(intent);
	}

	/**
	 * Signal-only broadcast. The new role must be fetched by the receiver.
	 */
	public static void sendAgentRoleChangedEvent(Context ctx){
		Intent intent = new Intent("ezuc.intent.action.event.AGENT_ROLE_CHANGED");
		ctx.sendBroadcast(intent);
	}

	public static void sendQueueStateChangedEvent(Context ctx){
		Intent intent = new Intent("ezuc.intent.action.event.QUEUE_STATE_CHANGED");
		ctx.sendBroadcast(intent);
	}

	/**
	 * No extras. Only the action tells the receiver to reconnect after wakeup.
	 */
	public static void sendWakeupReconnectEvent(Context ctx){
		Intent intent = new Intent("ezuc.intent.action.event.WAKEUP_RECONNECT_EVENT");
		ctx.sendBroadcast(intent);
	}

	/**
	 * Signal-only request. Whatever listens on this action performs the login.
	 */
	public static void sendUcrmLoginRequestEvent(Context ctx){
		Intent intent = new Intent("ezuc.intent.action.event.UCRM_LOGIN_REQUEST");
		ctx.sendBroadcast(intent);
	}

	/**
	 * Signal-only request. The receiver opens the connection.
	 */
	public static void sendUcrmConnectionRequestEvent(Context ctx){
		Intent intent = new Intent("ezuc.intent.action.event.UCRM_CONNECTION_REQUEST");
		ctx.sendBroadcast(intent);
	}

	public static void sendStatusBarUpdateEvent(Context ctx){
		Intent intent = new Intent("ezuc.intent.action.event.UPDATE_STATUS_BAR");
		ctx.sendBroadcast(intent);
	}

	public static void sendStatusButtonUpdateEvent(Context ctx){
		Intent intent = new Intent("ezuc.intent.action.event.UPDATE_STATUS_BUTTON");
		ctx.sendBroadcast(intent);
	}

	/**
	 * Lost, open, timeout and exception are four separate actions with no extras, so a receiver
	 * tracking connection state must register for each one it cares about.
	 */
	public static void sendUcrmConnectionLostEvent(Context ctx){
		Intent intent = new Intent("ezuc.intent.action.event.UCRM_CONNECTION_LOST");
		ctx.sendBroadcast(intent);
	}

	public static void sendUcrmConnectionOpenEvent(Context ctx){
		Intent intent = new Intent("ezuc.intent.action.event.UCRM_CONNECTION_OPEN");
		ctx.sendBroadcast(intent);
	}

	public static void sendUcrmConnectionTimeoutEvent(Context ctx){
		Intent intent = new Intent("ezuc.intent.action.event.UCRM_CONNECTION_TIMEOUT");
		ctx.sendBroadcast(intent);
	}

	public static void sendUcrmConnectionExceptionEvent(Context ctx){
		Intent intent = new Intent("ezuc.intent.action.event.UCRM_CONNECTION_EXCEPTION");
		ctx.sendBroadcast(intent);
	}

	/**
	 * Sent with no extras. It only tells receivers that the phone service is bound.
	 */
	public static void sendPhoneServiceBoundedEvent(Context ctx){
		Intent intent = new Intent("ezuc.intent.action.event.PHONE_SERVICE_BOUNDED");
		ctx.sendBroadcast(intent);
	}

	/**
	 * The caller-supplied place string goes under "PLACE". The stop, restart and reload requests
	 * below use the same key, so one receiver can read it the same way for all four.
	 */
	public static void sendStartPhoneAfterWebLoginRequestEvent(Context ctx, String place){
		Intent intent = new Intent("ezuc.intent.action.event.PHONE_SERVICE_START_AFTER_LOGIN");
		intent.putExtra("PLACE", place);
		ctx.sendBroadcast(intent);
	}

	/**
	 * Carries the same "PLACE" extra as the other phone-service requests.
	 */
	public static void sendStopPhoneServiceRequestEvent(Context ctx, String place){
		Intent intent = new Intent("ezuc.intent.action.event.PHONE_SERVICE_STOP_REQUEST");
		intent.putExtra("PLACE", place);
		ctx.sendBroadcast(intent);
	}

	/**
	 * Same "PLACE" extra, with the restart action.
	 */
	public static void sendRestartPhoneServiceRequestEvent(Context ctx, String place){
		Intent intent = new Intent("ezuc.intent.action.event.PHONE_SERVICE_RESTART_REQUEST");
		intent.putExtra("PLACE", place);
		ctx.sendBroadcast(intent);
	}

	/**
	 * Same "PLACE" extra, with the reload action.
	 */
	public static void sendReloadPhoneServiceRequestEvent(Context ctx, String place){
		Intent intent = new Intent("ezuc.intent.action.event.PHONE_SERVICE_RELOAD_REQUEST");
		intent.putExtra("PLACE", place);
		ctx.sendBroadcast(intent);
	}

	/**
	 * Unlike the other phone-service requests, this one carries no PLACE extra.
	 */
	public static void sendPhoneRegistrationRequestEvent(Context ctx){
		Intent intent = new Intent("ezuc.intent.action.event.PHONE_SERVICE_REGISTRATION_REQUEST");
		ctx.sendBroadcast(intent);
	}

	public static void sendPersonalInfoChanged(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.PERSONAL_INFO_CHANGED");
		ctx.sendBroadcast(intent);
	}

	/**
	 * The device count is attached as an int under "deviceCount".
	 */
	public static void sendMultiLoginDeviceFlashEvent(Context ctx, int deviceCount) {
		Intent intent = new Intent("ezuc.intent.action.event.WEB_MULTI_LOGIN_FLASH");
		intent.putExtra("deviceCount", deviceCount);
		ctx.sendBroadcast(intent);
	}

	/**
	 * Sends the participant-changed action with no chatId. The overload below attaches one, so
	 * receivers must treat a missing chatId as "any room".
	 */
	public static void sendParticipantChangedEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.CHAT_PARTICIPANT_CHANGED");
		ctx.sendBroadcast(intent);
	}

	public static void sendUpgradeRequiredEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.UPGRADE_REQUIRED");
		ctx.sendBroadcast(intent);
	}

	/**
	 * Same action as the no-argument overload, plus the room under "chatId".
	 */
	public static void sendParticipantChangedEvent(Context ctx, String roomJid) {
		Intent intent = new Intent("ezuc.intent.action.event.CHAT_PARTICIPANT_CHANGED");
		intent.putExtra("chatId", roomJid);
		ctx.sendBroadcast(intent);
	}

	/**
	 * Room is keyed as "chatId", the key most chat events here use. Room-level events further down
	 * use "roomJID" instead.
	 */
	public static void sendMsgReadStatusChangedEvent(Context ctx, String roomJid) {
		Intent intent = new Intent("ezuc.intent.action.event.CHAT_MSG_READ_STATUS_CHANGED");
		intent.putExtra("chatId", roomJid);
		ctx.sendBroadcast(intent);
	}

	/**
	 * Identifies the recalled message only by packet id under "chatPacketId". No room is attached.
	 */
	public static void sendMsgRecalledEvent(Context ctx, String packetId) {
		Intent intent = new Intent("ezuc.intent.action.event.CHAT_MSG_RECALLED");
		intent.putExtra("chatPacketId", packetId);
		ctx.sendBroadcast(intent);
	}

	/**
	 * The upload progress percent is passed through unchanged; no range is checked here. Room,
	 * packet and file name let the receiver find the row to update.
	 */
	public static void sendMsgProgressingEvent(Context ctx, String roomJid, String packetId, String fileName, int percent) {
		Intent intent = new Intent("ezuc.intent.action.event.FILE_UPLOAD_PROGRESSING");
		intent.putExtra("chatId", roomJid);
		intent.putExtra("chatPacketId", packetId);
		intent.putExtra("chatFileName", fileName);
		intent.putExtra("percent", percent);
		ctx.sendBroadcast(intent);
	}

	/**
	 * One of three CHAT_MSG_CHANGED senders. This one attaches the JSONArray object itself under
	 * "chatAry", not its string form, plus the selfSendOut flag.
	 */
	public static void sendMsgChangedEvent(Context ctx, JSONArray roomJidAry, boolean sendOutChat) {
		Intent intent = new Intent("ezuc.intent.action.event.CHAT_MSG_CHANGED");
		intent.putExtra("chatAry", roomJidAry);
		intent.putExtra("selfSendOut", sendOutChat);
		ctx.sendBroadcast(intent);
	}

	/**
	 * Same CHAT_MSG_CHANGED action, with a single room under "chatId" and no chatAry or
	 * selfSendOut extras.
	 */
	public static void sendMsgChangedEvent(Context ctx, String roomJid) {
		Intent intent = new Intent("ezuc.intent.action.event.CHAT_MSG_CHANGED");
		intent.putExtra("chatId", roomJid);
		ctx.sendBroadcast(intent);
	}

	/**
	 * Same action with no extras at all, which receivers must treat as a change in any room.
	 */
	public static void sendMsgChangedEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.CHAT_MSG_CHANGED");
		ctx.sendBroadcast(intent);
	}

	/**
	 * Read receipts are keyed only by packet id.
	 */
	public static void sendMsgReadedEvent(Context ctx, String packetId) {
		Intent intent = new Intent("ezuc.intent.action.event.CHAT_MSG_READED_BY");
		intent.putExtra("chatPacketId", packetId);
		ctx.sendBroadcast(intent);
	}

	/**
	 * Deletion is keyed only by packet id, not room.
	 */
	public static void sendMsgDeletedEvent(Context ctx, String packetId) {
		Intent intent = new Intent("ezuc.intent.action.event.CHAT_MSG_DELETED");
		intent.putExtra("chatPacketId", packetId);
		ctx.sendBroadcast(intent);
	}

	public static void sendUpdateActionMapEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.UPDATE_ACTION_MAP");
		ctx.sendBroadcast(intent);
	}

	/**
	 * Played marker keyed by packet id.
	 */
	public static void sendMsgPlayedEvent(Context ctx, String packetId) {
		Intent intent = new Intent("ezuc.intent.action.event.CHAT_MSG_PLAYED");
		intent.putExtra("chatPacketId", packetId);
		ctx.sendBroadcast(intent);
	}

	/**
	 * Uses a separate CONTENT_CHANGED action, not CHAT_MSG_CHANGED, and carries both room and
	 * packet id so a single message can be refreshed.
	 */
	public static void sendMsgChangedEventByPacketId(Context ctx, String roomJid, String packetId) {
		Intent intent = new Intent("ezuc.intent.action.event.CHAT_MSG_CONTENT_CHANGED");
		intent.putExtra("chatId", roomJid);
		intent.putExtra("chatPacketId", packetId);
		ctx.sendBroadcast(intent);
	}

	public static void sendContactHistoryChangedEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.CONTACT_HISTORY_CHANGED");
		ctx.sendBroadcast(intent);
	}

	/**
	 * Room-level events use the "roomJID" key, not "chatId".
	 */
	public static void sendChatRoomMsgDeletedEvent(Context ctx, String roomJid) {
		Intent intent = new Intent("ezuc.intent.action.event.CHAT_ROOM_MSG_DELETED");
		intent.putExtra("roomJID", roomJid);
		ctx.sendBroadcast(intent);
	}

	/**
	 * Same "roomJID" key as the room-deleted event.
	 */
	public static void sendChatRoomInfoUpdateEvent(Context ctx, String roomJid) {
		Intent intent = new Intent("ezuc.intent.action.event.CHAT_ROOM_INFO_UPDATE");
		intent.putExtra("roomJID", roomJid);
		ctx.sendBroadcast(intent);
	}

	/**
	 * The four data-download actions (ready, start, progress, end) carry no extras. Progress
	 * values must be read elsewhere.
	 */
	public static void sendDataDownloadDataReadyEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.NOTIFY_DATA_DOWNLOAD_DATA_READY");
		ctx.sendBroadcast(intent);
	}

	public static void sendDataDownloadStartEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.NOTIFY_DATA_DOWNLOAD_START");
		ctx.sendBroadcast(intent);
	}

	public static void sendDataDownloadProgressEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.NOTIFY_DATA_DOWNLOAD_PROGRESS");
		ctx.sendBroadcast(intent);
	}

	public static void sendDataDownloadEndEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.NOTIFY_DATA_DOWNLOAD_END");
		ctx.sendBroadcast(intent);
	}

	/**
	 * Keyed by the numeric employee key under "id", with the photo type fixed to the string form
	 * of PhotoType.SMALL.
	 */
	public static void sendExternalPhotoChangedEvent(Context ctx, Long empKey) {
		Intent intent = new Intent("ezuc.intent.action.event.EXTERNAL_PHOTO_CHANGED");
		intent.putExtra("id", empKey);
		intent.putExtra("type", PhotoType.SMALL.toString());
		ctx.sendBroadcast(intent);
	}

	/**
	 * Same fixed SMALL type as the external photo event, but the contact is given by JID under
	 * "jid".
	 */
	public static void sendContactPhotoChangedEvent(Context ctx, String empJid) {
		Intent intent = new Intent("ezuc.intent.action.event.CONTACT_PHOTO_CHANGED");
		intent.putExtra("jid", empJid);
		intent.putExtra("type", PhotoType.SMALL.toString());
		ctx.sendBroadcast(intent);
	}

	/**
	 * Carries the join result code and info text unchanged.
	 */
	public static void sendJoinConfDoneEvent(Context ctx, int returnCode, String returnInfo) {
		Intent intent = new Intent("ezuc.intent.action.event.EXE_JOIN_CONFERENCE_DONE");
		intent.putExtra("returnCode", returnCode);
		intent.putExtra("returnInfo", returnInfo);
		ctx.sendBroadcast(intent);
	}

	public static void sendDyncConfRoomFoundEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.FIND_DYNC_CONF_ROOM");
		ctx.sendBroadcast(intent);
	}

	/**
	 * paraObj must hold a numeric "roomId". If it is missing or not numeric, getLong throws
	 * JSONException before sendBroadcast, so nothing is sent. dataObj goes out as its JSON string
	 * under "jsonData".
	 */
	public static void sendVerifyPinCodeResultEvent(Context ctx, int returnCode, String returnInfo, JSONObject dataObj, JSONObject paraObj) throws JSONException{
		Intent intent = new Intent("ezuc.intent.action.event.VERIFY_CONFERENCE_PIN_CODE_RESULT");
		intent.putExtra("returnCode", returnCode);
		intent.putExtra("returnInfo", returnInfo);
		intent.putExtra("roomId", paraObj.getLong("roomId"));
		intent.putExtra("jsonData", dataObj.toString());
		ctx.sendBroadcast(intent);
	}

	/**
	 * Same contract as the PIN-code result: "roomId" is read from paraObj and may throw before
	 * anything is sent, and the member array is sent as a JSON string.
	 */
	public static void sendFetchConfRoomMemberListEvent(Context ctx, int returnCode, String returnInfo, JSONArray dataArray, JSONObject paraObj)  throws JSONException{
		Intent intent = new Intent("ezuc.intent.action.event.FETCH_CONFERENCE_ROOM_MEMBER_LIST");
		intent.putExtra("returnCode", returnCode);
		intent.putExtra("returnInfo", returnInfo);
		intent.putExtra("roomId", paraObj.getLong("roomId"));
		intent.putExtra("jsonData", dataArray.toString());
		ctx.sendBroadcast(intent);
	}

	/**
	 * roomId is a boxed Long, passed as given.
	 */
	public static void sendMeetmeMuteEvent(Context ctx, Long roomId) {
		Intent intent = new Intent("ezuc.intent.action.event.MEET_ME_MUTE");
		intent.putExtra("roomId", roomId);
		ctx.sendBroadcast(intent);
	}

	/**
	 * Carries roomId like the mute event.
	 */
	public static void sendMeetmeUnmuteEvent(Context ctx, Long roomId) {
		Intent intent = new Intent("ezuc.intent.action.event.MEET_ME_UNMUTE ");
		intent.putExtra("roomId", roomId);
		ctx.sendBroadcast(intent);
	}

	/**
	 * List-level change with no room id.
	 */
	public static void sendMeetmeListChangedEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.MEETME_LIST_CHANGED");
		ctx.sendBroadcast(intent);
	}

	/**
	 * Carries the room whose user list changed.
	 */
	public static void sendMeetmeUserListChangedEvent(Context ctx, Long roomId) {
		Intent intent = new Intent("ezuc.intent.action.event.MEETME_USER_LIST_CHANGED");
		intent.putExtra("roomId", roomId);
		ctx.sendBroadcast(intent);
	}

	/**
	 * "roomId" is always put. "roomJID" is added only when non-null, so receivers must check for
	 * it.
	 */
	public static void sendMeetmeChangedEvent(Context ctx, Long roomId, String roomJid) {
		Intent intent = new Intent("ezuc.intent.action.event.MEETME_CHANGED");
		intent.putExtra("roomId", roomId);
		if (roomJid != null) {
			intent.putExtra("roomJID", roomJid);
		}
		ctx.sendBroadcast(intent);
	}

	/**
	 * Lock and unlock carry the room id only.
	 */
	public static void sendMeetmeLockEvent(Context ctx, Long roomId) {
		Intent intent = new Intent("ezuc.intent.action.event.MEET_ME_LOCK");
		intent.putExtra("roomId", roomId);
		ctx.sendBroadcast(intent);
	}

	public static void sendMeetmeUnlockEvent(Context ctx, Long roomId) {
		Intent intent = new Intent("ezuc.intent.action.event.MEET_ME_UNLOCK");
		intent.putExtra("roomId", roomId);
		ctx.sendBroadcast(intent);
	}

	/**
	 * Signal-only. Receivers re-read the prefix.
	 */
	public static void sendMeetmePrefixChangedEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.MEETME_PHONE_PREFIX_CHANGED");
		ctx.sendBroadcast(intent);
	}

	public static void sendVoiceRecordChangedEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.VOICE_AND_RECORD_MESSAGE_CHANGE");
		ctx.sendBroadcast(intent);
	}

	public static void sendCompanyLogoChangedEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.COMPANY_LOGO_CHANGE");
		ctx.sendBroadcast(intent);
	}

	public static void sendCompanyNameChangedEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.COMPANY_NAME_CHANGE");
		ctx.sendBroadcast(intent);
	}

	public static void sendGroupListChangedEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.GROUP_LIST_CHANGED");
		ctx.sendBroadcast(intent);
	}

	public static void sendExternalContactListChangedEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.EXTERNAL_CONTACT_LIST_CHANGED");
		ctx.sendBroadcast(intent);
	}

	/**
	 * The added contact data is sent as a JSON string under "jsonData".
	 */
	public static void sendExternalContactAddDoneEvent(Context ctx, JSONObject dataObj) {
		Intent intent = new Intent("ezuc.intent.action.event.EXE_EXTERNAL_CONTACT_ADD_DONE");
		intent.putExtra("jsonData", dataObj.toString());
		ctx.sendBroadcast(intent);
	}
	
	public static void sendCustomerLevelUpdateFailedEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.EXE_CUSTOMER_LEVEL_UPDATE_FAILED");
		ctx.sendBroadcast(intent);
	}

	public static void sendCustomerStatusChangedEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.CUSTOMER_STATUS_CHANGED");
		ctx.sendBroadcast(intent);
	}

	/**
	 * Unlike the jsonData events, "DATA" holds the JSONArray object itself, next to the session id
	 * under "SESSION_ID".
	 */
	public static void sendFetchCustomerHistoryLogEvent(Context ctx, String sessionId, JSONArray dataAry) {
		Intent intent = new Intent("ezuc.intent.action.event.FETCH_CUSTOMER_HISTORY_LOG");
		intent.putExtra("SESSION_ID", sessionId);
		intent.putExtra("DATA", dataAry);
		ctx.sendBroadcast(intent);
	}

	/**
	 * The int "type" tells receivers which contact list changed. The overload below omits it.
	 */
	public static void sendContactListChangedEvent(Context ctx, int type) {
		Intent intent = new Intent("ezuc.intent.action.event.CONTACT_LIST_CHANGED");
		intent.putExtra("type", type);
		ctx.sendBroadcast(intent);
	}

	//default contact fetch
	public static void sendContactListChangedEvent(Context ctx) {
		// Same action as the typed overload but with no "type" extra.
		Intent intent = new Intent("ezuc.intent.action.event.CONTACT_LIST_CHANGED");
		ctx.sendBroadcast(intent);
	}

	/**
	 * The room being left is sent as "chatId".
	 */
	public static void sendChatRoomRemovedEvent(Context ctx, String roomJid) {
		Intent intent = new Intent("ezuc.intent.action.event.CHAT_REMOVE_FROM_CHATROOM");
		intent.putExtra("chatId", roomJid);
		ctx.sendBroadcast(intent);
	}

	/**
	 * The caller's requestId is returned with the new room so the requester can match the result
	 * to its own creation request.
	 */
	public static void sendChatRoomCreateSucceedEvent(Context ctx, String roomJid, String requestId) {
		Intent intent = new Intent("ezuc.intent.action.event.CHAT_ROOM_CREATED_SUCCEED");
		intent.putExtra("chatId", roomJid);
		intent.putExtra("requestId", requestId);
		ctx.sendBroadcast(intent);
	}

	/**
	 * No requestId here, unlike the success event, so failures can be matched only by chatId.
	 */
	public static void sendChatRoomCreateFailedEvent(Context ctx, String roomJid) {
		Intent intent = new Intent("ezuc.intent.action.event.CHAT_ROOM_CREATED_FAILED");
		intent.putExtra("chatId", roomJid);
		ctx.sendBroadcast(intent);
	}

	/**
	 * Join completion keyed by "chatId".
	 */
	public static void sendChatRoomJoinOKEvent(Context ctx, String roomJid) {
		Intent intent = new Intent("ezuc.intent.action.event.EXE_CHATROOM_JOIN_DONE");
		intent.putExtra("chatId", roomJid);
		ctx.sendBroadcast(intent);
	}

	/**
	 * The ArrayList is attached as given under "employeeIdList".
	 */
	public static void sendEmpPhoneStatusChangedEvent(Context ctx, ArrayList<String> phoneStatusList) {
		Intent intent = new Intent("ezuc.intent.action.event.PHONE_EMP_STATUS_CHANGED");
		intent.putExtra("employeeIdList", phoneStatusList);
		ctx.sendBroadcast(intent);
	}

	/**
	 * The list is attached as given under "locationJidList".
	 */
	public static void sendLocPhoneStatusChangedEvent(Context ctx, ArrayList<String> locPhoneStatusList) {
		Intent intent = new Intent("ezuc.intent.action.event.PHONE_LOC_STATUS_CHANGED");
		intent.putExtra("locationJidList", locPhoneStatusList);
		ctx.sendBroadcast(intent);
	}

	/**
	 * Carries the affected line number. The overload below omits "line" for changes not tied to
	 * one line.
	 */
	public static void sendPhoneInfoChanged(Context ctx, int line) {
		Intent intent = new Intent("ezuc.intent.action.event.PHONE_INFO_CHANGED");
		intent.putExtra("line", line);
		ctx.sendBroadcast(intent);
	}

	/**
	 * Same action with no "line" extra.
	 */
	public static void sendPhoneInfoChanged(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.PHONE_INFO_CHANGED");
		ctx.sendBroadcast(intent);
	}

	/**
	 * State, mute and recording changes each carry the line number under "line".
	 */
	public static void sendPhoneStateChangedEvent(Context ctx, int line) {
		Intent intent = new Intent("ezuc.intent.action.event.PHONE_STATE_CHANGED");
		intent.putExtra("line", line);
		ctx.sendBroadcast(intent);
	}

	public static void sendPhoneMuteChangedEvent(Context ctx, int line) {
		Intent intent = new Intent("ezuc.intent.action.event.PHONE_MUTE_CHANGED");
		intent.putExtra("line", line);
		ctx.sendBroadcast(intent);
	}

	public static void sendPhoneRecordingChangedEvent(Context ctx, int line) {
		Intent intent = new Intent("ezuc.intent.action.event.PHONE_RECORDING_CHANGED");
		intent.putExtra("line", line);
		ctx.sendBroadcast(intent);
	}

	public static void sendPhoneRegistrationOKEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.PHONE_STATE_SIP_REGISTER_SUCCESS");
		ctx.sendBroadcast(intent);
	}

	/**
	 * The failure result string is passed as given.
	 */
	public static void sendPhoneRegistrationFailedEvent(Context ctx, String result) {
		Intent intent = new Intent("ezuc.intent.action.event.PHONE_STATE_SIP_REGISTER_FAIL");
		intent.putExtra("result", result);
		ctx.sendBroadcast(intent);
	}

	/**
	 * The unregister result is passed as given under "result".
	 */
	public static void sendPhoneUnregistrationDoneEvent(Context ctx, String result) {
		Intent intent = new Intent("ezuc.intent.action.event.PHONE_STATE_SIP_UNREGISTER_DONE");
		intent.putExtra("result", result);
		ctx.sendBroadcast(intent);
	}

	public static void sendPhoneConnectionFailedEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.PHONE_STATE_SIP_CONNECTION_FAIL");
		ctx.sendBroadcast(intent);
	}

	public static void sendPhoneCallBridgedEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.PHONE_CALL_BRIDGED");
		ctx.sendBroadcast(intent);
	}

	public static void sendPhoneTwoStepTransferEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.PHONE_TWO_STEP_TRANSFER");
		ctx.sendBroadcast(intent);
	}

	public static void sendPhoneInviteJoinMeetmeEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.PHONE_INVITE_JOIN_MEETME");
		ctx.sendBroadcast(intent);
	}

	/**
	 * Signal-only failure with no details.
	 */
	public static void sendPhoneTwoLineOperFailedEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.PHONE_TWO_LINE_OPER_FAILED");
		ctx.sendBroadcast(intent);
	}

	public static void sendLoginOKEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.WEB_LOGIN_DONE");
		ctx.sendBroadcast(intent);
	}

	/**
	 * Disconnect and connect-failure events both carry an int "code" and a "reason" string.
	 */
	public static void sendWebDisconnectdEvent(Context ctx, int code, String reason) {
		Intent intent = new Intent("ezuc.intent.action.event.WEB_DISCONNECTED");
		intent.putExtra("code", code);
		intent.putExtra("reason", reason);
		ctx.sendBroadcast(intent);
	}

	/**
	 * Same "code" and "reason" keys as the disconnect event.
	 */
	public static void sendWebTryConnectFailedEvent(Context ctx, int code, String reason) {
		Intent intent = new Intent("ezuc.intent.action.event.WEB_TRY_CONNECT_FAILED");
		intent.putExtra("code", code);
		intent.putExtra("reason", reason);
		ctx.sendBroadcast(intent);
	}

	/**
	 * Shares the PASSWORD_EXPIRED action with the method below. Only the extra differs:
	 * "expireindays" set to true here, with "expirednow" absent.
	 */
	public static void sendPasswordExpiredEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.PASSWORD_EXPIRED");
		intent.putExtra("expireindays", true);
		ctx.sendBroadcast(intent);
	}

	/**
	 * Same action as above with "expirednow" true and no "expireindays", so receivers branch on
	 * which key is present.
	 */
	public static void sendPasswordExpiredNowEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.PASSWORD_EXPIRED");
		intent.putExtra("expirednow", true);
		ctx.sendBroadcast(intent);
	}

	public static void sendFetchVoiceConfigOKEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.FETCH_VOICE_CONFIG");
		ctx.sendBroadcast(intent);
	}

	public static void sendFetchVoiceConfigUpdateDoneEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.EXE_VOICE_CONFIG_UPDATE_DONE");
		ctx.sendBroadcast(intent);
	}

	public static void sendFetchLoginDeviceOKEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.FETCH_LOGIN_DEVICE");
		ctx.sendBroadcast(intent);
	}

	public static void sendFetchDeviceInfoOKEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.FETCH_DEVICE_INFO");
		ctx.sendBroadcast(intent);
	}

	public static void sendDeviceInfoUpdateDoneEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.EXE_DEVICE_UPDATE_DONE");
		ctx.sendBroadcast(intent);
	}

	public static void sendDeviceDeleteDoneEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.EXE_DEVICE_DELETE_DONE");
		ctx.sendBroadcast(intent);
	}

	public static void sendChangePasswordDoneEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.EXE_CHANGE_PASSWORD_DONE");
		ctx.sendBroadcast(intent);
	}

	public static void sendChangePasswordFailedEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.EXE_CHANGE_PASSWORD_FAIL");
		ctx.sendBroadcast(intent);
	}

	public static void sendPersonalPhonesUpdateEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.EXE_PERSONAL_PHONES_UPDATE");
		ctx.sendBroadcast(intent);
	}

	public static void sendFetchLanguageListEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.FETCH_LANGUAGE_LIST");
		ctx.sendBroadcast(intent);
	}

	public static void sendCallEmployeeDoneEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.EXE_CALL_EMPLOYEE_DONE");
		ctx.sendBroadcast(intent);
	}

	public static void sendCallEmployeeFailedEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.EXE_CALL_EMPLOYEE_FAIL");
		ctx.sendBroadcast(intent);
	}

	/**
	 * Notification setting change for one room, keyed as "roomJID".
	 */
	public static void sendChatRoomNotificationUpdateEvent(Context ctx, String roomJid) {
		Intent intent = new Intent("ezuc.intent.action.event.CHAT_ROOM_NOTIFICATION_UPDATE");
		intent.putExtra("roomJID", roomJid);
		ctx.sendBroadcast(intent);
	}

	/**
	 * Exit failure carries the room and the error text.
	 */
	public static void sendChatRoomExitFailedEvent(Context ctx, String roomJid, String errorMsg) {
		Intent intent = new Intent("ezuc.intent.action.event.CHAT_ROOM_EXITED_FAILED");
		intent.putExtra("roomJID", roomJid);
		intent.putExtra("errorMsg", errorMsg);
		ctx.sendBroadcast(intent);
	}

	/**
	 * The message string is sent as given under "jsonData".
	 */
	public static void sendMsgGotEvent(Context ctx, String msg) {
		Intent intent = new Intent("ezuc.intent.action.event.GET_MESSAGE");
		intent.putExtra("jsonData", msg);
		ctx.sendBroadcast(intent);
	}

	public static void sendNewUcrmConfigEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.NEW_UCRM_CONFIG");
		ctx.sendBroadcast(intent);
	}

	/**
	 * Connect and changed events carry the network type as an int. Disconnect carries none.
	 */
	public static void sendNetworkConnectEvent(Context ctx, int type) {
		Intent intent = new Intent("ezuc.intent.action.event.UC_NETWORK_CONNECTED");
		intent.putExtra("type", type);
		ctx.sendBroadcast(intent);
	}

	public static void sendNetworkChangedEvent(Context ctx, int type) {
		Intent intent = new Intent("ezuc.intent.action.event.UC_NETWORK_CHANGED");
		intent.putExtra("type", type);
		ctx.sendBroadcast(intent);
	}

	public static void sendNetworkDisconnectEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.UC_NETWORK_DISCONNECTED");
		ctx.sendBroadcast(intent);
	}

	/**
	 * The clean flag and reason are always attached. "returnInfo" only when the result is
	 * non-null.
	 */
	public static void sendLogoutEvent(Context ctx, int logoutReason, boolean cleanFlagRequired, String result) {
		Intent intent = new Intent("ezuc.intent.action.event.WEB_LOGOUT_DONE");
		intent.putExtra("LOGOUTCLEANFLAG", cleanFlagRequired);
		intent.putExtra("LOGOUTREASON", logoutReason);
		if (result != null) {
			intent.putExtra("returnInfo", result);
		}
		ctx.sendBroadcast(intent);
	}

	/**
	 * Reuses the "LOGOUTREASON" key for the failure reason, and attaches "returnInfo" only when
	 * the result is non-null.
	 */
	public static void sendLoginFailedEvent(Context ctx, int logoutReason, String result) {
		Intent intent = new Intent("ezuc.intent.action.event.WEB_LOGIN_FAILED");
		intent.putExtra("LOGOUTREASON", logoutReason);
		if (result != null) {
			intent.putExtra("returnInfo", result);
		}
		ctx.sendBroadcast(intent);
	}

	/**
	 * SIP events use "KEY_SIP_*" keys instead of the short keys used by the phone events above.
	 */
	public static void sendSipUnregStateEvent(Context ctx, String reason) {
		Intent intent = new Intent("ezuc.intent.action.event.SIP_EVENT_UNREG_STATE");
		intent.putExtra("KEY_SIP_REASON", reason);
		ctx.sendBroadcast(intent);
	}

	/**
	 * Carries the reason together with the numeric status code.
	 */
	public static void sendSipRegStateEvent(Context ctx, String reason, int statuscode) {
		Intent intent = new Intent("ezuc.intent.action.event.SIP_EVENT_REG_STATE");
		intent.putExtra("KEY_SIP_REASON", reason);
		intent.putExtra("KEY_SIP_STATUS_CODE", statuscode);
		ctx.sendBroadcast(intent);
	}

	public static void sendSipConnectionFailedEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.SIP_EVENT_CONNECTION_FAILED");
		ctx.sendBroadcast(intent);
	}

	/**
	 * Line and recording flag under SIP keys.
	 */
	public static void sendSipRecordingEvent(Context ctx, int line, boolean isRecording) {
		Intent intent = new Intent("ezuc.intent.action.event.SIP_EVENT_RECORDING");
		intent.putExtra("KEY_SIP_LINE", line);
		intent.putExtra("KEY_SIP_IS_RECORDING", isRecording);
		ctx.sendBroadcast(intent);
	}

	/**
	 * Caller, reason and line describe the line that went idle.
	 */
	public static void sendSipIdleEvent(Context ctx, String caller, String reason, int myLine) {
		Intent intent = new Intent("ezuc.intent.action.event.SIP_EVENT_IDLE");
		intent.putExtra("KEY_SIP_CALLER", caller);
		intent.putExtra("KEY_SIP_REASON", reason);
		intent.putExtra("KEY_SIP_LINE", myLine);
		ctx.sendBroadcast(intent);
	}

	/**
	 * Caller, line, blinfo and call id are always attached. Rule info and pattern are added only
	 * when StringUtils.isNotBlank holds, so null, empty or whitespace-only values leave those keys
	 * absent.
	 */
	public static void sendSipIncomingEvent(Context ctx, String caller, int myLine, String blinfo, String ruleinfo,
	                                        String pattern, String sipCallId) {
		Intent intent = new Intent("ezuc.intent.action.event.SIP_EVENT_INCOMING_CALL");
		intent.putExtra("KEY_SIP_CALLER", caller);
		intent.putExtra("KEY_SIP_LINE", myLine);
		intent.putExtra("KEY_SIP_BL_INFO", blinfo);

		if (StringUtils.isNotBlank(ruleinfo)){
			intent.putExtra("KEY_SIP_BL_RULE_INFO", ruleinfo);
		}

		if (StringUtils.isNotBlank(pattern)){
			intent.putExtra("KEY_SIP_BL_PATTERN", pattern);
		}

		intent.putExtra("KEY_SIP_CALL_ID", sipCallId);
		ctx.sendBroadcast(intent);
	}

	/**
	 * Same caller, line and call-id keys as the incoming event, with no blacklist fields.
	 */
	public static void sendSipOutgoingEvent(Context ctx, String caller, int myLine, String callId) {
		Intent intent = new Intent("ezuc.intent.action.event.SIP_EVENT_OUTGOING_CALL");
		intent.putExtra("KEY_SIP_CALLER", caller);
		intent.putExtra("KEY_SIP_LINE", myLine);
		intent.putExtra("KEY_SIP_CALL_ID", callId);
		ctx.sendBroadcast(intent);
	}

	/**
	 * Talk and hold notifications carry only the line.
	 */
	public static void sendSipNotifyTalkEvent(Context ctx, int myLine) {
		Intent intent = new Intent("ezuc.intent.action.event.SIP_EVENT_NOTIFY_TALK");
		intent.putExtra("KEY_SIP_LINE", myLine);
		ctx.sendBroadcast(intent);
	}

	public static void sendSipNotifyHoldEvent(Context ctx, int myLine) {
		Intent intent = new Intent("ezuc.intent.action.event.SIP_EVENT_NOTIFY_HOLD");
		intent.putExtra("KEY_SIP_LINE", myLine);
		ctx.sendBroadcast(intent);
	}

	/**
	 * In-call and on-hold events carry both caller and line.
	 */
	public static void sendSipIncallEvent(Context ctx, String caller, int myLine) {
		Intent intent = new Intent("ezuc.intent.action.event.SIP_EVENT_INCALL");
		intent.putExtra("KEY_SIP_CALLER", caller);
		intent.putExtra("KEY_SIP_LINE", myLine);
		ctx.sendBroadcast(intent);
	}

	public static void sendSipOnHoldEvent(Context ctx, String caller, int myLine) {
		Intent intent = new Intent("ezuc.intent.action.event.SIP_EVENT_HOLD");
		intent.putExtra("KEY_SIP_CALLER", caller);
		intent.putExtra("KEY_SIP_LINE", myLine);
		ctx.sendBroadcast(intent);
	}

	/**
	 * Mute state travels with the line it belongs to.
	 */
	public static void sendSipMuteEvent(Context ctx, int myLine, boolean isMute) {
		Intent intent = new Intent("ezuc.intent.action.event.SIP_EVENT_MUTE");
		intent.putExtra("KEY_SIP_LINE", myLine);
		intent.putExtra("KEY_SIP_IS_MUTE", isMute);
		ctx.sendBroadcast(intent);
	}

	/**
	 * recordingFile must be non-null, since getAbsoluteFile is called on it. The File object, not
	 * a path string, goes under "KEY_RECORDING_FILE_PATH", and the PhoneLineInfo object is
	 * attached as given.
	 */
	public static void sendSipRecordingReadyEvent(Context ctx, String caller, int myLine, String reason,
	                                              long startTime, long endTimeInMills, File recordingFile, PhoneLineInfo pi) {
		Intent intent = new Intent("ezuc.intent.action.event.SIP_EVENT_RECORDING_READY");
		intent.putExtra("KEY_SIP_CALLER", caller);
		intent.putExtra("KEY_SIP_LINE", myLine);
		intent.putExtra("KEY_SIP_REASON", reason);
		intent.putExtra("KEY_REC_START_TIME", startTime);
		intent.putExtra("KEY_REC_END_TIME", endTimeInMills);
		intent.putExtra("KEY_RECORDING_FILE_PATH", recordingFile.getAbsoluteFile());
		intent.putExtra("KEY_SIP_LINE_INFO", pi);
		ctx.sendBroadcast(intent);
	}

	/**
	 * The failure result is an int under "KEY_SIP_CALL_FAILED_RESULT".
	 */
	public static void sendSipCallFailedEvent(Context ctx, int myLine, int result) {
		Intent intent = new Intent("ezuc.intent.action.event.SIP_EVENT_CALL_FAILED");
		intent.putExtra("KEY_SIP_LINE", myLine);
		intent.putExtra("KEY_SIP_CALL_FAILED_RESULT", result);
		ctx.sendBroadcast(intent);
	}

	public static void sendBulletinListChangedEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.BULLETIN_LIST_CHANGED");
		ctx.sendBroadcast(intent);
	}

	/**
	 * Count of added bulletins, under "count".
	 */
	public static void sendBulletinListAddEvent(Context ctx, int count) {
		Intent intent = new Intent("ezuc.intent.action.event.BULLETIN_LIST_ADDED");
		intent.putExtra("count", count);
		ctx.sendBroadcast(intent);
	}

	public static void sendApiListListChangedEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.MESSAGE_CHANNEL_LIST_CHANGED");
		ctx.sendBroadcast(intent);
	}

	/**
	 * Uses the same "id" key as the external photo event, with the channel id.
	 */
	public static void sendApiPhotoChangedEvent(Context ctx, Long channelId) {
		Intent intent = new Intent("ezuc.intent.action.event.MESSAGE_CHANNEL_PHOTO_CHANGED");
		intent.putExtra("id", channelId);
		ctx.sendBroadcast(intent);
	}

	/**
	 * Detail, status and subject-photo events each carry the bulletin id as a primitive long.
	 */
	public static void sendBulletinDetailReadyEvent(Context ctx, long bulletinId) {
		Intent intent = new Intent("ezuc.intent.action.event.BULLETIN_DETAIL_READY");
		intent.putExtra("bulletinId", bulletinId);
		ctx.sendBroadcast(intent);
	}

	public static void sendBulletinStatusChangedEvent(Context ctx, long bulletinId) {
		Intent intent = new Intent("ezuc.intent.action.event.BULLETIN_STATUS_CHANGED");
		intent.putExtra("bulletinId", bulletinId);
		ctx.sendBroadcast(intent);
	}

	public static void sendBulletinSubjectPhotoReadyEvent(Context ctx, long bulletinId) {
		Intent intent = new Intent("ezuc.intent.action.event.BULLETIN_SUBJECT_PHOTO_READY");
		intent.putExtra("bulletinId", bulletinId);
		ctx.sendBroadcast(intent);
	}

	public static void sendNewVersionReadyFlashEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.SETTING_NEW_VERSION_FLASH");
		ctx.sendBroadcast(intent);
	}

	public static void sendLoginUserSiteChangedEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.LOGIN_USER_SITE_CHANGED");
		ctx.sendBroadcast(intent);
	}

	public static void sendCurrentSiteChanged(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.CURRENT_SITE_CHANGED");
		ctx.sendBroadcast(intent);
	}

	public static void sendOutboundPrefixListChangedEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.OUTBOUND_REFIX_LIST_CHANGED");
		ctx.sendBroadcast(intent);
	}

	/**
	 * Reader list changes are keyed only by packet id.
	 */
	public static void sendChatMsgReaderListChanged(Context ctx, String packetId) {
		Intent intent = new Intent("ezuc.intent.action.event.CHAT_MSG_READER_LIST_CHANGED");
		intent.putExtra("chatPacketId", packetId);
		ctx.sendBroadcast(intent);
	}

	public static void sendEmpExtendedSysModeChanged(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.EMP_EXTENDED_SYS_MODE_CHANGE");
		ctx.sendBroadcast(intent);
	}

	public static void sendAuthOptionChanged(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.AUTH_OPTION_CHANGE");
		ctx.sendBroadcast(intent);
	}

	public static void sendChatSyncAfterwork(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.CHAT_SYNC_AFTERWORK");
		ctx.sendBroadcast(intent);
	}

	/**
	 * One of four senders of CHAT_MSG_STATUS_CHANGED. This one has no extras, so receivers must
	 * treat it as a general refresh.
	 */
	public static void sendMsgStatusChangedEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.CHAT_MSG_STATUS_CHANGED");
		ctx.sendBroadcast(intent);
	}

	/**
	 * Same action, naming one message by room and packet id, with no status.
	 */
	public static void sendMsgStatusChangedEvent(Context ctx, String roomJid, String packetId) {
		Intent intent = new Intent("ezuc.intent.action.event.CHAT_MSG_STATUS_CHANGED");
		intent.putExtra("chatId", roomJid);
		intent.putExtra("chatPacketId", packetId);
		ctx.sendBroadcast(intent);
	}

	/**
	 * Adds the status string. "errorMsg" is attached only when non-null.
	 */
	public static void sendMsgStatusChangedEvent(Context ctx, String roomJid, String packetId, String status, String errorMsg) {
		Intent intent = new Intent("ezuc.intent.action.event.CHAT_MSG_STATUS_CHANGED");
		intent.putExtra("chatId", roomJid);
		intent.putExtra("chatPacketId", packetId);
		intent.putExtra("chatMsgStatus", status);

		if (errorMsg != null) {
			intent.putExtra("errorMsg", errorMsg);
		}
		ctx.sendBroadcast(intent);
	}

	/**
	 * Same status action with the status fixed to "UPLOAD_SUCCEED", plus the file name, content
	 * and download URL the receiver needs to update the message.
	 */
	public static void sendMsgOKStatusEvent(Context ctx, String roomJid, String packetId, String fileName,
	                                        String fileContent, String fileDownloadURL) {
		Intent intent = new Intent("ezuc.intent.action.event.CHAT_MSG_STATUS_CHANGED");
		intent.putExtra("chatId", roomJid);
		intent.putExtra("chatPacketId", packetId);
		intent.putExtra("chatMsgStatus", "UPLOAD_SUCCEED");
		intent.putExtra("chatFileName", fileName);
		intent.putExtra("chatFileContent", fileContent);
		intent.putExtra("chatFileDownloadURL", fileDownloadURL);
		ctx.sendBroadcast(intent);
	}

	/**
	 * Fixed status "UPLOAD_FAILED" with the file name. "errorMsg" only when non-null.
	 */
	public static void sendMsgFailedEvent(Context ctx, String roomJid, String packetId, String fileName, String errorMsg) {
		Intent intent = new Intent("ezuc.intent.action.event.CHAT_MSG_STATUS_CHANGED");
		intent.putExtra("chatId", roomJid);
		intent.putExtra("chatPacketId", packetId);
		intent.putExtra("chatMsgStatus", "UPLOAD_FAILED");
		intent.putExtra("chatFileName", fileName);
		if (errorMsg != null) {
			intent.putExtra("errorMsg", errorMsg);
		}
		ctx.sendBroadcast(intent);
	}

	public static void sendSatisfactionSurveyListUpdateEvent(Context ctx) {
		Intent intent = new Intent("ezuc.intent.action.event.SATISFACTION_SURVEY_LIST_UPDATE");
		ctx.sendBroadcast(intent);
	}

	/**
	 * Cancel and request results each carry only the int return code.
	 */
	public static void sendCancelFreeSeatingResult(Context ctx, int returnCode) {
		Intent intent = new Intent("ezuc.intent.action.event.CANCEL_FREE_SEATING_RESULT");
		intent.putExtra("returnCode", returnCode);
		ctx.sendBroadcast(intent);
	}

	public static void sendRequestFreeSeatingResult(Context ctx, int returnCode) {
		Intent intent = new Intent("ezuc.intent.action.event.REQUEST_FREE_SEATING_RESULT");
		intent.putExtra("returnCode", returnCode);
		ctx.sendBroadcast(intent);
	}

	/**
	 * The mic level is passed through unchanged; no range is checked here.
	 */
	public static void sendMicLevel(Context ctx, int level) {
		Intent intent = new Intent("ezuc.intent.action.event.MIC_LEVEL_CHANGED");
		intent.putExtra("level", level);
		ctx.sendBroadcast(intent);
	}
}
