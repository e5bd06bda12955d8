/*
 * Turns each JSON text message the server sends into a call on a WebCallBack. Every message is an
 * object with a string "type", an optional "data" payload, an optional "para" object and an
 * optional "rc" object. The method first reads rc into a return code, a return info string and a
 * timestamp. It then chooses one branch by matching the type against fixed strings and hands the
 * callback the pieces that branch needs. Server heartbeats are answered through the
 * WebConnectionImpl instead. Failures are logged under the WebConnectionImpl tag rather than
 * thrown, so a bad message is dropped and the caller carries on.
 */
package com.torbeto.mobile.ezuc.connection.web;

import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.callback.WebCallBack;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-message state; its only fields are the two references set in the constructor, so a
 * single instance can handle any number of messages.
 */
public class CommandResultHandler {
	/**
	 * Receives every decoded result or event; each recognised message type maps to one method
	 * here, or to none for types that are only logged or ignored.
	 */
	private final WebCallBack callback;
	/**
	 * Used only to answer the server heartbeat "shb" with "shbr".
	 */
	private final WebConnectionImpl webConnection;

	/**
	 * Both references are stored as given and used later without null checks, so both must be
	 * non-null before the first message is processed.
	 */
	public CommandResultHandler(WebConnectionImpl webConnection, WebCallBack callBack) {
		this.webConnection = webConnection;
		this.callback = callBack;
	}

	/**
	 * Decodes one message and dispatches it; returns nothing, and callers learn the outcome only
	 * through the callback methods or the log.
	 */
	protected void processMessagesReceived(String jsonStr) {
		try {
			// A null input is skipped silently, with no log entry and no callback.
			if (jsonStr == null)
				return;

			// Text that is not a JSON object throws here; the outer catch logs it and nothing is
			// dispatched.
			JSONObject jsonObj = new JSONObject(jsonStr);
			// A missing "type" key throws, and a non-string value fails the cast; both end in the
			// outer catch, so every branch below may assume msgType is non-null.
			String msgType = (String) jsonObj.get("type");
			// These three stay null when their key is absent, and the later type checks treat null
			// as "no value".
			Object data = null;
			Object para = null;
			Object rc = null;
			// Each optional key gets its own try block, and a failure in any of them logs and
			// returns before any callback runs.
			try {

				if (jsonObj.has("data")) {
					data = jsonObj.get("data");
				}
			} catch (Exception e) {
				Log.e(WebConnectionImpl.class.getSimpleName(), "ERROR:" + e.getLocalizedMessage());
				return;
			}

			try {

				if (jsonObj.has("para")) {
					para = jsonObj.get("para");
				}
			} catch (Exception e) {
				Log.e(WebConnectionImpl.class.getSimpleName(), "ERROR:" + e.getLocalizedMessage());
				return;
			}

			try {

				if (jsonObj.has("rc")) {
					rc = jsonObj.get("rc");
				}
			} catch (Exception e) {
				Log.e(WebConnectionImpl.class.getSimpleName(), "ERROR:" + e.getLocalizedMessage());
				return;
			}

			// The typed views below are filled only when the raw value has the matching JSON
			// shape; any other shape leaves them null.
			JSONObject dataObj = null;
			JSONObject paraObj = null;
			JSONObject rcObj = null;

			JSONArray dataArray = null;

			// Defaults used when rc is absent or lacks a field: a code of 0, which every success
			// check below treats as success, null info, and a timestamp of -1.
			int returnCode = 0;
			String returnInfo = null;
			Long returnTimeStamp = -1L;

			// A para that is not a JSON object is dropped, so paraObj is null for it; branches
			// that read para fields with no check of their own then throw into the outer catch.
			if (para != null) {
				if (para instanceof JSONObject) {
					paraObj = (JSONObject) para;
				}
			}

			// At most one of dataObj and dataArray is set. A scalar data value, such as a plain
			// number, leaves both null and is reached only through the raw data or jsonObj.
			if (data instanceof JSONObject) {
				dataObj = (JSONObject) data;
			} else if (data instanceof JSONArray) {
				dataArray = (JSONArray) data;
			}

			// Only an object-shaped rc is read. For example, rc {"returnCode":-1,"returnInfo":"x"}
			// gives returnCode -1, returnInfo "x" and the timestamp left at -1. A field of the
			// wrong type throws into the outer catch.
			if (rc != null) {
				if (rc instanceof JSONObject) {
					rcObj = (JSONObject) rc;
					if (rcObj.has("returnCode"))
						returnCode = rcObj.getInt("returnCode");
					if (rcObj.has("returnInfo"))
						returnInfo = rcObj.getString("returnInfo");
					if (rcObj.has("returnTimeStamp"))
						returnTimeStamp = rcObj.getLong("returnTimeStamp");
				}
			}

			// Start of the dispatch chain: exactly one branch runs per message, chosen by the
			// exact, case-sensitive type string; an unmatched type falls through to the final else
			// and is logged.
			if (msgType.equals("employee.getAllDepartmentList")) {
				callback.getAllDepartmentList(returnCode, returnInfo, dataArray);
			}

			else if (msgType.equals("employee.getAddressBookScope")) {
				// This branch ignores the return code; only the data object and the rc timestamp
				// are passed on.
				callback.changeAddressBookScope(dataObj, returnTimeStamp);
			}
			else if (msgType.equals("employee.matchEmployeeByOutgoingPhoneNo")
					|| msgType.equals("employee.matchEmployeeByIncomingPhoneNo")) {
				// The outgoing and incoming phone-number lookups share one callback; the para
				// object is passed along with the data.
				callback.matchEmplyeeByPhoneNumber(dataObj, paraObj);
			}

			else if (msgType.equals("employee.addExtraAddressBookByJids")) {
				callback.getAddExtraAddressBookByJidsReuslt(dataObj, returnTimeStamp);
			}

			else if (msgType.equals("employee.removeExtraAddressBookByJids")) {
				callback.getRemoveExtraAddressBookByJidsReuslt(dataObj, returnTimeStamp);
			}

			else if (msgType.equals("employee.getEmployeeListByIds")) {
				// The list arrives in data as a JSON array; if data is an object instead,
				// dataArray is null and the callback receives null.
				callback.changeEmployeeListByIds(dataArray, paraObj, returnTimeStamp);
			}

			else if (msgType.equals("employee.getEmployeeByJids")) {
				callback.changeEmployeeListByJids(dataObj, paraObj);
			}

			else if (msgType.equals("employee.getEmployeeListByPage")) {
				callback.changeEmployeeList(dataArray, paraObj, returnTimeStamp);
			}

			else if (msgType.equals("employee.getDeletedJidList")) {
				callback.deleteJidList(dataArray, returnTimeStamp);
			}

			else if (msgType.equals("employee.getPhoneStatusWithType")) {
				callback.getPhoneEmpStatusResult(returnCode, returnInfo, dataArray);
			}

			else if (msgType.equals("employee.getLocationPhoneStatusWithType")) {
				callback.getPhoneLocStatusResult(returnCode, returnInfo, dataArray);
			}

			else if (msgType.equals("contact.getMyContactList")) {
				// Gets the whole raw message text rather than the parsed data, so the callback
				// does its own parsing.
				callback.changeExternalContactList(returnCode, returnInfo, jsonStr, returnTimeStamp);
			}

			else if (msgType.equals("group.getMyGroupList")) {
				callback.changeGroupList(dataArray, returnTimeStamp);
			}

			else if (msgType.equals("employee.getLocation")) {
				// A throw from this callback is caught and logged here, so it never reaches the
				// outer catch.
				try {
					callback.changeLocationList(dataArray, returnTimeStamp);
				} catch (Throwable e) {
					Log.e(WebConnectionImpl.class.getSimpleName(), e.getLocalizedMessage(), e);
				}
			}

			else if (msgType.equals("login.auth")) {
				// Both stay null when data is not an object; a missing field throws in the try
				// below and leaves any later field null as well.
				String result = null;
				String sessionId = null;
				try {
					if (dataObj != null) {
						result = dataObj.getString("result");
						sessionId = dataObj.getString("sessionId");
					}
				} catch (Exception e) {
					Log.e(WebConnectionImpl.class.getSimpleName(), e.getLocalizedMessage(), e);
				}
				// Called even when extraction failed, so the callback must handle null result and
				// sessionId and can still inspect dataObj and the return code.
				callback.loginResult(returnCode, returnInfo, result, sessionId, dataObj);
			}

			else if (msgType.equals("logout.auth")) {

				// A missing data object or result field is reported as the literal string "null",
				// so logoutResult always receives a non-null value.
				if (dataObj != null && dataObj.has("result")) {
					String result = dataObj.getString("result");
					callback.logoutResult(result);
				} else {
					callback.logoutResult("null");
				}
			}

			else if (msgType.equals("meetme.listAllStaticConferenceRoom")) {
				callback.changeMeetMeList(dataObj);

			}

			else if (msgType.equals("meetme.getOneConferenceRoom")) {
				callback.changeOneMeetMe(dataObj);
			}

			else if (msgType.equals("meetme.listUserWs")) {
				callback.changeMeetMeListUser(dataObj);
			}

			else if (msgType.equals("MeetMeJoinEvent")) {
				callback.meetMeJoinEvent(dataObj);
			}

			else if (msgType.equals("MeetMeLeaveEvent")) {
				callback.meetMeLeaveEvent(dataObj);
			}

			else if (msgType.equals("MeetMeEndEvent")) {
				callback.meetMeEndEvent(dataObj);
			}

			else if (msgType.equals("MeetMeTalkingEvent")) {
				callback.meetMeTalkingEvent(dataObj);
			}

			else if (msgType.equals("MeetMeMuteEvent")) {
				callback.meetMeMuteEvent(dataObj);
			}

			else if (msgType.equals("MeetMeLockEvent")) {
				callback.meetMeLockEvent(dataObj);
			}

			else if (msgType.equals("meetme.lock")) {
				// The room id comes from para, not data; if para or its roomId is missing the
				// lookup throws, the outer catch logs it and the callback is not invoked. The four
				// meetme branches below follow the same pattern.
				callback.meetMeLockResult(returnCode, paraObj.getLong("roomId"));
			}

			else if (msgType.equals("meetme.unLock")) {
				callback.meetMeUnLockResult(returnCode, paraObj.getLong("roomId"));
			}

			else if (msgType.equals("meetme.muteAll")) {
				callback.meetMeMuteAllResult(returnCode, paraObj.getLong("roomId"));
			}

			else if (msgType.equals("meetme.unMuteAll")) {
				callback.meetMeUnMuteAllResult(returnCode, paraObj.getLong("roomId"));
			}

			else if (msgType.equals("meetme.kickAll")) {
				callback.meetMeKickAllResult(returnCode, paraObj.getLong("roomId"));
			}

			else if (msgType.equals("employee.getAllSiteList")) {
				callback.allSiteListResult(dataArray);
			}

			else if (msgType.equals("employee.getOutboundPrefixList")) {
				callback.allOutboundPrefixListResult(dataArray);
			}

			else if (msgType.equals("employee.updateOutboundPrefix")) {
				callback.updateOutboundPrefixResult(returnCode, returnInfo);
			}

			else if (msgType.equals("employee.getMySiteList")) {
				callback.mySiteListResult(dataArray);
			}

			else if (msgType.equals("employee.changePersonalPhoto")) {
				callback.changePersonalPhotoResult(dataObj);
			}

			else if (msgType.equals("SipAccountInfoEvent")) {
				callback.sipAccountResult(dataObj);
			}

			else if (msgType.equals("DataChangeEvent")) {
				Log.i(WebConnectionImpl.class.getSimpleName(), "DataChangeEvent " + data);
				callback.dataChange(dataObj);
			}

			else if (msgType.equals("ChatEvent")) {
				Log.i(WebConnectionImpl.class.getSimpleName(), "ChatEvent" + data);
				if (dataObj != null) {
					long id = dataObj.getLong("id");
					if (id == -1) {
						callback.processChatEvent(dataObj);
					} else {
						callback.receiveChatEvent(dataObj);
					}
				}
			}

			else if (msgType.equals("MessageEvent")) {
				Log.i(WebConnectionImpl.class.getSimpleName(), "MessageEvent " + data);
				callback.gotMessage(dataObj);
			}

			else if (msgType.equals("employee.makeCall")) {
				callback.makeCallResult(returnCode, returnInfo, dataObj);
			}

			else if (msgType.equals("conferenceRoom.joinConference")) {
				callback.joinConference(returnCode, returnInfo);
			}

			else if (msgType.equals("conferenceRoom.findDynamicConfRoom")) {
				callback.findDynamicConfRoom(returnCode, returnInfo, dataObj);
			}

			else if (msgType.equals("conferenceRoom.joinChatRoom")) {
				// The chat room id is read from para; the payload in data is not used.
				callback.joinChatRoomResult(returnCode, returnInfo, paraObj.getString("chatRoomId"));
			}

			else if (msgType.equals("record.deletePersonalRecord")) {
				// The deleted item's id comes from para; a missing para or id ends in the outer
				// catch with no callback.
				long itemId = paraObj.getLong("id");

				callback.deletePersonalRecordResult(returnCode, returnInfo, itemId);
			}

			else if (msgType.equals("record.deleteVoiceMessage")) {
				long itemId = paraObj.getLong("id");
				callback.deleteVoiceMessageResult(returnCode, returnInfo, itemId);
			}

			else if (msgType.equals("record.listVoiceMessageAndPersonalReocrd")) {
				callback.listVoiceAndRecordMessageResult(dataObj, returnTimeStamp);
			}

			else if (msgType.equals("record.getDeletedVMAndPRList")) {
				callback.listDeletedVoiceAndRecordMessageResult(dataObj, returnTimeStamp);
			}

			else if (msgType.equals("employee.updatePassword")) {
				callback.changePasswordResult(returnCode, returnInfo, paraObj);
			}

			else if (msgType.equals("employee.getCompanyName")) {
				callback.changeCompanyName(dataObj);
			}

			else if (msgType.equals("conferenceRoom.verifyConferenceRoomPinCode")) {
				callback.verifyPinCodeResult(returnCode, returnInfo, dataObj, paraObj);
			}

			else if (msgType.equals("conferenceRoom.getMemberList")) {
				callback.getConferenceRoomMemberListResult(returnCode, returnInfo, dataArray, paraObj);
			}

			else if (msgType.equals("employee.updatePersonalPhonesNew")) {
				callback.updatePersonalPhonesResult(returnCode, returnInfo);
			}

			else if (msgType.equals("employee.updatePersonalGender")) {
				callback.updatePersonalGenderResult(returnCode, returnInfo);
			}

			else if (msgType.equals("employee.updatePersonalBirthday")) {
				callback.updatePersonalBirthdayResult(returnCode, returnInfo);
			}

			else if (msgType.equals("employee.updatePersonalBirthdayHideType")) {
				callback.updatePersonalBirthdayHideTypeResult(returnCode, returnInfo);
			}

			else if (msgType.equals("employee.getDeviceInfosAllSite")) {
				callback.getDeviceInfoResult(returnCode, returnInfo, dataArray);
			}

			else if (msgType.equals("employee.updateDeviceInfosAllSite")) {
				callback.updateDeviceInfoResult(returnCode, returnInfo, paraObj);
			}

			else if (msgType.equals("conferenceRoom.leaveConference")) {
				callback.leaveConferenceResult(returnCode, returnInfo);
			}

			else if (msgType.equals("shb")) {
				// The server heartbeat gets an immediate "shbr" reply on the same connection; no
				// callback is invoked.
				Log.d(WebConnectionImpl.class.getSimpleName(), "received server heartbeat!");
				ActionObj action = new ActionObj("shbr");
				webConnection.sendTextMessage(action.toJSONString());
			}

			else if (msgType.equals("hbr")) {
				// A reply to a client heartbeat is only logged with its code and info.
				Log.d(WebConnectionImpl.class.getSimpleName(), "received client heartbeat:" + returnCode + " " + returnInfo);
			}

			else if (msgType.equals("employee.updateRingSite")) {
				callback.updateRingSiteResult(returnCode, returnInfo);
			}

			else if (msgType.equals("employee.getRingSite")) {
				callback.getRingSiteResult(returnCode, returnInfo, dataObj);
			}

			else if (msgType.equals("contact.addContactInfoNew")) {
				callback.addExternalContactResult(returnCode, returnInfo, dataObj);
			}

			else if (msgType.equals("contact.changePersonalPhoto")) {
				callback.changeExternalContactPhotoResult(returnCode, returnInfo, dataObj);
			}

			else if (msgType.equals("contact.modifyContactInfoNew")) {
				callback.modifyExternalContactResult(returnCode, returnInfo);
			}

			else if (msgType.equals("contact.deleteContactInfo")) {
				callback.deleteExternalContactResult(returnCode, returnInfo);
			}

			else if (msgType.equals("group.addGroupInfo")) {
				callback.addGroupInfoResult(returnCode, returnInfo);
			}

			else if (msgType.equals("group.modifyGroupInfo")) {
				callback.modifyGroupResult(returnCode, returnInfo);
			}

			else if (msgType.equals("group.deleteGroupInfo")) {
				callback.deleteGroupResult(returnCode, returnInfo);
			}

			else if (msgType.equals("employee.getVoiceConfig")) {
				callback.getVoiceConfigResult(returnCode, returnInfo, dataObj);
			}

			else if (msgType.equals("employee.updateVoiceConfigNew")) {
				callback.updateVoiceConfigResult(returnCode, returnInfo);
			}

			else if (msgType.equals("system.getVoiceLanguageList")) {
				callback.getLanguageListResult(returnCode, returnInfo, dataArray);
			}

			else if (msgType.equals("employee.setDNDFlagOn")) {
				// DND on and off share one callback and differ only in the boolean flag: true for
				// setDNDFlagOn, false for setDNDFlagOff.
				callback.setDNDFlagResult(returnCode, returnInfo, true);
			}

			else if (msgType.equals("employee.setDNDFlagOff")) {
				callback.setDNDFlagResult(returnCode, returnInfo, false);
			}

			else if (msgType.equals("employee.deleteDevice")) {
				callback.deleteDeviceResult(returnCode, returnInfo);
			}

			else if (msgType.equals("customer.getCustomerInfo")) {
				callback.getCustomerInfoResult(returnCode, returnInfo, dataObj);
			}

			else if (msgType.equals("customer.getCustomerInfoList")) {
				callback.getCustomerInfoListResult(returnCode, returnInfo, dataArray, returnTimeStamp);
			}

			else if (msgType.equals("customer.updateCustomerLevel")) {
				callback.updateCustomerLevelResult(returnCode, returnInfo, dataObj);
			}

			else if (msgType.equals("customer.getCustomerHistoryLog")) {
				callback.getCustomerHistoryLogResult(returnCode, returnInfo, dataArray, paraObj);
			}

			else if (msgType.equals("customer.getServiceCategory")) {
				callback.getCustomerServiceCategoryResult(returnCode, returnInfo, dataObj);
			}

			else if (msgType.equals("customer.serviceDone")) {
				callback.setCustomerServiceDoneResult(returnCode, returnInfo, paraObj);
			}

			else if (msgType.equals("customer.manualTransfer")) {
				callback.setCustomerManualTransferResult(returnCode, returnInfo, paraObj);
			}

			else if (msgType.equals("customer.getValidCustomers")) {
				callback.getValidCustomersResult(returnCode, returnInfo, dataObj);
			}

			else if (msgType.equals("employee.updateLoginSip")) {
				callback.updateLoginSipResult(returnCode, returnInfo);
			}

			else if ("presence.changePresence".equals(msgType)) {
				String presenceName = null;
				// presenceName is read only for logging; nothing is passed to the callback in
				// either outcome.
				if (paraObj != null) {
					presenceName = paraObj.getString("presenceName");
				}

				// Only a non-zero code leaves a trace in the log; a success is silent.
				if (returnCode != 0) {
					Log.e(WebConnectionImpl.class.getSimpleName(), "CMD_CHAT_GETOLDCHATEVENT error:" + returnInfo + " presenceName :" + presenceName);
				}
			}

			else if ("multiChat.getRoomMembersNew".equals(msgType)) {
				// no handling needed
			}

			else if ("chat.getUnreadChatEvenIdList".equals(msgType)) {
				callback.getUnreadChatEventIdList(returnCode, returnInfo, dataArray);
			}

			else if ("chat.getPlayedChatEvenIdList".equals(msgType)) {
				callback.getPlayedChatEventIdList(returnCode, returnInfo, dataArray, returnTimeStamp);
			}

			else if ("fax.listFaxDoc".equals(msgType)) {
				callback.getFaxDocList(returnCode, returnInfo, dataArray, returnTimeStamp);
			}

			else if ("fax.getDeletedFaxDocList".equals(msgType)) {
				callback.getFaxDocDeletedList(returnCode, returnInfo, dataArray, returnTimeStamp);
			}

			else if (msgType.equals("fax.updateReadStatus")) {
				// The fax branches read a comma-free "ids" string from para as is and pass it
				// through unparsed.
				String ids = paraObj.getString("ids");
				this.callback.faxUpdateReadStatus(returnCode, returnInfo, ids);
			}

			else if (msgType.equals("fax.deleteFaxDoc")) {
				String ids = paraObj.getString("ids");
				this.callback.faxDeleteFaxDoc(returnCode, returnInfo, ids);
			}

			else if (msgType.equals("fax.resendFaxDoc")) {
				String ids = paraObj.getString("ids");
				this.callback.faxResendFaxDoc(returnCode, returnInfo, ids);
			}

			else if (msgType.equals("fax.cancelFaxDoc")) {
				String ids = paraObj.getString("ids");
				this.callback.faxCancelFaxDoc(returnCode, returnInfo, ids);
			}

			else if ("personalCustomer.getSatisfactionSurveyList".equals(msgType)) {
				callback.getSatisfactionSurveyList(returnCode, returnInfo, dataObj);
			}

			else if ("multiChat.getOneRoomNew".equals(msgType)) {

				// A non-zero code drops the reply without logging or calling back.
				if (returnCode == 0) {
					callback.receiveOneRoomInfo(dataObj, paraObj);
				}

			}

			else if ("multiChat.getRooms".equals(msgType)) {
				// From here the chat-history branches call back only on code 0 and log the return
				// info otherwise.
				if (returnCode == 0) {
					callback.receiveRoomsUpdate(dataArray, returnTimeStamp);
				} else {
					Log.e(WebConnectionImpl.class.getSimpleName(), "CHAT_GET_ROOMS error:" + returnInfo);
				}
			}

			else if ("chat.getOldChatEventLite".equals(msgType)) {
				if (returnCode == 0) {
					callback.receiveOldChatEventByEventId(dataArray, returnTimeStamp);
				} else {
					Log.e(WebConnectionImpl.class.getSimpleName(), "CHAT_GET_OLD_CHAT_EVENT error:" + returnInfo);
				}
			}

			else if ("chat.getOldChatEvent".equals(msgType)) {
				if (returnCode == 0) {
					callback.receiveOldChatEventByEventId(dataArray, returnTimeStamp);
				} else {
					Log.e(WebConnectionImpl.class.getSimpleName(), "CHAT_GET_OLD_CHAT_EVENT_OLD error:" + returnInfo);
				}
			}

			else if ("chat.getChatEventList".equals(msgType)) {
				if (returnCode == 0) {
					callback.receiveChatEventDetailsByEventId(dataArray, returnTimeStamp);
				} else {
					Log.e(WebConnectionImpl.class.getSimpleName(), "CHAT_GET_CHAT_EVENT_LIST error:" + returnInfo);
				}
			}

			else if ("chat.getChatMessageReaderInfoByTimeStamp".equals(msgType)) {
				if (returnCode == 0) {
					// returnCode is always 0 at this point, because the other case goes to the
					// else branch.
					callback.getChatMessageReaderInfoByTimestamp(returnCode, dataArray, returnTimeStamp);
				} else {
					Log.e(WebConnectionImpl.class.getSimpleName(), "CMD_CHAT_GETOLDCHATEVENT error:" + returnInfo);
				}
			}

			else if ("chat.sendTextMsg".equals(msgType) || "chat.sendFileMsg".equals(msgType)) {
				// On success the new chat event id is the numeric top-level data value itself,
				// read from jsonObj because dataObj and dataArray are both null for a scalar.
				if (returnCode == 0) {
					try {
						// The success callback fires only when para carries the packetId and data
						// is present; otherwise nothing happens, and any parse error is logged
						// without reaching the outer catch.
						if (paraObj != null && paraObj.has("packetId") && jsonObj.has("data")) {
							String packetId = paraObj.getString("packetId");
							long chatEventId = jsonObj.getLong("data");
							callback.getSendMessageSucceed(packetId, chatEventId);
						}
					} catch (Throwable ex) {
						Log.e(WebConnectionImpl.class.getSimpleName(), ex.getLocalizedMessage());
					}
				} else if (returnCode == -1 && paraObj != null && paraObj.has("packetId") && paraObj.has("receiverJid")) {
					Log.e(WebConnectionImpl.class.getSimpleName(), msgType + " error:" + returnInfo);
					String packetId = paraObj.getString("packetId");
					String roomJid = paraObj.getString("receiverJid");
					callback.getSendMessageFailed(packetId, roomJid, returnInfo);
				}
			}

			else if ("chat.sendMultiTextMsg".equals(msgType) || "chat.sendMultiFileMsg".equals(msgType)) {
				// The multi-send success reply carries in data an array with one {packetId,
				// chatEventId} entry per receiver, and each entry gets its own success callback.
				if (returnCode == 0) {
					try {
						if (jsonObj != null && jsonObj.has("data")) {
							JSONArray resultAry = jsonObj.getJSONArray("data");
							// A bad entry throws out of the loop: entries before it have already
							// been reported, and those after it are skipped.
							for (int i = 0; i < resultAry.length(); i++) {

								JSONObject itemObj = resultAry.getJSONObject(i);
								String packetId = itemObj.getString("packetId");
								Long chatEventId = itemObj.getLong("chatEventId");
								callback.getSendRoomMessageSucceed(packetId, chatEventId);
							}

						}
					} catch (Throwable ex) {
						Log.e(WebConnectionImpl.class.getSimpleName(), ex.getLocalizedMessage());
					}
				} else {
					try {
						// On code -1 the failed receivers come from para's receiverInfo array,
						// with one failure callback per entry carrying the shared returnInfo.
						if (returnCode == -1 && paraObj != null && paraObj.has("receiverInfo")) {
							JSONArray resultAry = paraObj.getJSONArray("receiverInfo");
							for (int i = 0; i < resultAry.length(); i++) {
								JSONObject itemObj = resultAry.getJSONObject(i);
								String packetId = itemObj.getString("packetId");
								String receiverJid = itemObj.getString("receiverJid");
								callback.getSendMessageFailed(packetId, receiverJid, returnInfo);
							}
						}
					} catch (Throwable ex) {
						Log.e(WebConnectionImpl.class.getSimpleName(), ex.getLocalizedMessage());
					}
				}
			}

			else if ("multiChat.sendRoomTextMsg".equals(msgType) || "multiChat.sendRoomFileMsg".equals(msgType)) {
				if (returnCode == 0) {
					try {
						// Same guard as the single-chat send, but the room reply reads the success
						// id with a type check instead of getLong.
						if (paraObj != null && paraObj.has("packetId") && jsonObj.has("data")) {
							String packetId = paraObj.getString("packetId");
							Object obj = jsonObj.get("data");
							// A data value that is not numeric is skipped without a callback or a
							// log entry.
							if (obj instanceof Number) {
								long chatEventId = ((Number) obj).longValue();
								callback.getSendRoomMessageSucceed(packetId, chatEventId);
							}
						}
					} catch (Throwable ex) {
						Log.e(WebConnectionImpl.class.getSimpleName(), ex.getLocalizedMessage());
					}
				} else {
					try {
						// Room failures need packetId and roomJid in para; other codes, or a para
						// missing either key, produce no callback.
						if (returnCode == -1 && paraObj != null && paraObj.has("packetId") && paraObj.has("roomJid")) {
							Log.e(WebConnectionImpl.class.getSimpleName(), msgType + " error:" + returnInfo);
							String packetId = paraObj.getString("packetId");
							String roomJid = paraObj.getString("roomJid");
							callback.getSendMessageFailed(packetId, roomJid, returnInfo);
						}
					} catch (Throwable ex) {
						Log.e(WebConnectionImpl.class.getSimpleName(), ex.getLocalizedMessage());
					}
				}
			}

			else if ("employee.updateLoginSite".equals(msgType)) {
				// These types are acknowledged only in the info log with their code and info.
				Log.i(WebConnectionImpl.class.getSimpleName(), "event type: " + msgType + " resultCode: " + returnCode + " resultInfo:" + returnInfo);
			}

			else if ("multiChat.removeRoomMembers".equals(msgType) || "multiChat.inviteRoomParticipants".equals(msgType)
					|| "employee.releaseSipAccount".equals(msgType) || "employee.getSipAccount".equals(msgType)
					|| "system.changeLocale".equals(msgType)) {
				Log.i(WebConnectionImpl.class.getSimpleName(), "event type: " + msgType + " resultCode: " + returnCode + " resultInfo:" + returnInfo);
			}

			else if (msgType.equals("chat.getRefChatEventList")) {
				if (returnCode == 0) {
					callback.receiveRefChatEventDetailsByPacketId(dataArray, returnTimeStamp);
				} else {
					Log.e(WebConnectionImpl.class.getSimpleName(), "CHAT_GET_REF_CHAT_EVENT_LIST error:" + returnInfo);
				}
			}

			else if (msgType.equals("employee.getLoginDeviceList")) {
				callback.getLoginDeviceListResult(returnCode, returnInfo, dataArray);
			}

			else if (msgType.equals("employee.removeLoginDeviceList")) {
				callback.updateRemoveLoginDeviceResult(returnCode, returnInfo);
			}

			else if (msgType.equals("multiChat.changeRoomSubject")) {
				// The room jid is echoed from para; the subject itself is not passed.
				callback.changeRoomSubjectResult(returnCode, paraObj.getString("roomJid"));

			}

			else if (msgType.equals("chat.addChatRoomFilter")) {
				// The para key here is "Jid" with a capital J, exactly as it is read.
				callback.disableChatRoomNoticeResult(returnCode, paraObj.getString("Jid"));
			}

			else if (msgType.equals("chat.removeChatRoomFilter")) {
				// Only the presence of the key matters, not its value: a para holding
				// noPromptResult gives the callback false, and a para without it gives true.
				boolean noPromptResult = paraObj.has("noPromptResult") ? true : false;
				callback.enableChatRoomNoticeResult(returnCode, paraObj.getString("Jid"), !noPromptResult);
			}

			else if (msgType.equals("chat.getChatRoomFilterList")) {
				callback.getDisableChatRoomNoticeListResult(returnCode, dataArray);
			}
			else if (msgType.equals("conferenceRoom.modifyConferenceRoomName")) {
				// no handling needed
			}

			else if (msgType.equals("chat.makeChatEventRead")) {
				// Either id form may be absent, and the callback receives null for it; para itself
				// must be an object or has() throws into the outer catch.
				String ids = null;
				if (paraObj.has("chatEventIds")) {
					ids = paraObj.getString("chatEventIds");
				}
				Long chatEventId = null;
				if (paraObj.has("chatEventId")) {
					chatEventId = paraObj.getLong("chatEventId");
				}

				callback.markChatEventRead(returnCode, returnInfo, ids, chatEventId);

			}

			else if (msgType.equals("chat.makeChatEventPlayed")) {
				// Same optional pair as the read marker above, forwarded to the played callback.
				String ids = null;
				if (paraObj.has("chatEventIds")) {
					ids = paraObj.getString("chatEventIds");
				}

				Long chatEventId = null;
				if (paraObj.has("chatEventId")) {
					chatEventId = paraObj.getLong("chatEventId");
				}
				callback.markChatEventPlayed(returnCode, returnInfo, ids, chatEventId);
			}

			else if (msgType.equals("record.updateReadStatusForVoiceMessage")) {
				String ids = paraObj.getString("ids");
				this.callback.recordUpdateReadStatusForVoiceMessage(returnCode, returnInfo, ids);
			}

			else if (msgType.equals("record.updateReadStatusForPersonalRecord")) {
				String ids = paraObj.getString("ids");
				this.callback.recordUpdateReadStatusForPersonalRecord(returnCode, returnInfo, ids);
			}

			else if (msgType.equals("phone.makeTwoStepTransfer")) {
				callback.makeTwoStepTransferResult(returnCode, returnInfo);

			}

			else if (msgType.equals("phone.makeThreeWayCalling")) {
				callback.makeThreeWayCallingResult(returnCode, returnInfo);

			}

			else if (msgType.equals("phone.makeInviteConference")) {
				callback.makeInviteConferenceResult(returnCode, returnInfo);
			}

			else if (msgType.equals("phone.addPhoneNumToOutboundBlackList")) {
				// The number from para is a fallback that the server's blockNumber replaces when
				// data is an object containing it, so a normalised number reaches the callback.
				String phoneNum = paraObj.getString("phoneNum");
				if (dataObj != null && dataObj.has("blockNumber")) {
					phoneNum = dataObj.getString("blockNumber");
				}
				callback.addPhoneNumToOutboundBlackList(returnCode, returnInfo, phoneNum);

			}

			else if (msgType.equals("phone.addPhoneNumToBlackList")) {
				String phoneNum = paraObj.getString("phoneNum");
				if (dataObj != null && dataObj.has("blockNumber")) {
					phoneNum = dataObj.getString("blockNumber");
				}
				callback.addPhoneNumToInboundBlackList(returnCode, returnInfo, phoneNum);
			}

			else if (msgType.equals("phone.checkRecentCallRecords")) {
				callback.checkRecentCallRecords(returnCode, returnInfo, dataObj, paraObj);
			}

			else if (msgType.equals("device.fetchFreeSeatingList")) {
				callback.fetchFreeSeatingList(returnCode, returnInfo, dataObj, paraObj);
			}

			else if (msgType.equals("group.getDeletedGroupList")) {
				callback.getDeletedGroupListResult(returnCode, dataArray, returnTimeStamp);
			}

			else if (msgType.equals("contact.getDeletedContactList")) {
				callback.getDeletedContactListResult(returnCode, dataArray, returnTimeStamp);
			}

			else if (msgType.equals("multiChat.createChatRoom") || msgType.equals("system.setDataChangeEventFilter")
					|| msgType.equals("employee.updateOldestChatEventId") || msgType.equals("employee.updateNsCode")) {
				// no handling needed
			}

			else if (msgType.equals("bulletin.getPublishBulletinList")) {
				callback.getPublishBulletinListResult(returnCode, returnInfo, dataArray, returnTimeStamp);
			}

			else if (msgType.equals("bulletin.getSuppressBulletinList")) {
				callback.getSuppressBulletinListResult(returnCode, returnInfo, dataArray, returnTimeStamp);
			}

			else if (msgType.equals("bulletin.getBulletinInfo")) {
				callback.getBulletinInfoResult(returnCode, returnInfo, dataObj, returnTimeStamp);
			}

			else if (msgType.equals("bulletin.makeBulletinAsRead")) {
				// The bulletin id, and for marking also the boolean state, come from para.
				long bulletinId = paraObj.getLong("bulletinId");
				callback.markBulletinAsRead(returnCode, returnInfo, bulletinId);
			}

			else if (msgType.equals("bulletin.makeBulletinAsMark")) {
				long bulletinId = paraObj.getLong("bulletinId");
				boolean marked = paraObj.getBoolean("marked");
				callback.markBulletinAsMark(returnCode, returnInfo, bulletinId, marked);
			}

			else if (msgType.equals("bulletin.getReadCountList")) {
				callback.getBulletinReadCountListResult(returnCode, returnInfo, dataArray, returnTimeStamp);
			}

			else if (msgType.equals("apiUser.getApiUserList")) {
				callback.getApiUserListResult(returnCode, returnInfo, dataArray, returnTimeStamp);
			}

			else if (msgType.equals("apiUser.getDeletedApiUserList")) {
				callback.getDeletedApiUserListResult(returnCode, returnInfo, dataArray, returnTimeStamp);
			}

			else if (msgType.equals("chat.getChatEventBeginTime")) {
				// Here data is a scalar, so its text form is parsed: a data value of 12345 gives
				// beginTime 12345. Missing or non-numeric data throws into the outer catch.
				long beginTime = Long.parseLong(data.toString());
				callback.getChatEventBeginTime(returnCode, returnInfo, beginTime, returnTimeStamp);
			}

			else if (msgType.equals("employee.calculateOldestChatEventId")) {
				// The days value in para chooses the callback while data holds the id either way:
				// days 30 reports an oldest event id and days 0 reports the current one.
				long days = paraObj.getLong("days");
				// non-zero days: oldest event id
				if (days != 0) {
					long eventId = Long.parseLong(data.toString());
					callback.getCalculateOldestChatEventId(returnCode, returnInfo, eventId, returnTimeStamp);
				}
				// 0 days: current event id
				else {
					long eventId = Long.parseLong(data.toString());
					callback.getCalculateCurrentChatEventId(returnCode, returnInfo, eventId, returnTimeStamp);
				}
			}

			else if (msgType.equals("chat.deleteChatEvent")) {
				String eventIdStr = paraObj.getString("chatEventIds");
				ArrayList<Long> eventIds = new ArrayList<Long>();
				// The para list is comma-separated; entries that do not parse are dropped, so
				// "12,ab,34" yields [12, 34], and the callback still runs even if the list ends up
				// empty.
				String[] idAry = eventIdStr.split(",");
				for (String id : idAry) {
					try {
						eventIds.add(Long.valueOf(Long.parseLong(id)));
					} catch (Throwable e) {
						// id is not numeric, ignore it.
					}
				}
				callback.deleteChatEventByEventIdsResult(returnCode, returnInfo, eventIds);
			}

			else if (msgType.equals("chat.getReaderTime")) {
				callback.getReaderTimeListResult(returnCode, returnInfo, dataArray, paraObj);
			}

			else if (msgType.equals("chat.deleteChatEventByRoomJid")) {
				String roomJid = paraObj.getString("roomJid");
				callback.deleteChatEventByRoomJidResult(returnCode, returnInfo, roomJid);
			}

			else if (msgType.equals("chat.deleteChatEventByUserJid")) {
				String userJid = paraObj.getString("userJid");
				callback.deleteChatEventByUserJidResult(returnCode, returnInfo, userJid);
			}

			else if (msgType.equals("chat.recallChatMsg")) {
				// A missing packetId is passed on as null rather than skipping the callback.
				String packetId = null;
				if (paraObj.has("packetId")) {
					packetId = paraObj.getString("packetId");
				}

				callback.markChatMsgRecalled(returnCode, returnInfo, packetId);
			}

			else if ("chat.getRecallInfoByTimeStamp".equals(msgType)) {
				// Recall info is forwarded only on success; a failure is logged with the return
				// info.
				if (returnCode == 0) {
					callback.getRecallInfoByTimestamp(returnCode, dataArray, returnTimeStamp);
				} else {
					Log.e(WebConnectionImpl.class.getSimpleName(), "CHAT_GET_RECALL_INFO_BY_TIMESTAMP error:" + returnInfo);
				}
			}

			else if (msgType.equals("agent.login")) {
				callback.agentLoginResult(returnCode, returnInfo);
			}

			else if (msgType.equals("agent.logout")) {
				callback.agentLogoutResult(returnCode, returnInfo);
			}

			else if (msgType.equals("agent.changeState")) {
				// The agent state change passes para through whole so the callback can see the
				// requested state.
				callback.agentChangeStateResult(returnCode, returnInfo, paraObj);
			}

			else if (msgType.equals("contactRecord.getEmpContactRecords")) {
				callback.getEmpContactRecordsResult(returnCode, returnInfo, dataArray, paraObj);
			}

			else if (msgType.equals("phone.parkCall")) {
				callback.parkCall(returnCode, returnInfo);
			}

			else if (msgType.equals("device.cancelFreeSeating")) {
				callback.cancelFreeSeating(returnCode, returnInfo);
			}

			else if (msgType.equals("device.requestFreeSeating")) {
				callback.requestFreeSeating(returnCode, returnInfo);
			}

			else {
				// The full message text is logged so an unrecognised type can be studied later.
				Log.e(WebConnectionImpl.class.getSimpleName(), "**** Unknown result type:" + msgType + "  jsonStr:" + jsonStr);
			}

		} catch (Exception e) {
			Log.e(WebConnectionImpl.class.getSimpleName(), "ERROR: " + e.getLocalizedMessage(), e);
		}
	}
}
