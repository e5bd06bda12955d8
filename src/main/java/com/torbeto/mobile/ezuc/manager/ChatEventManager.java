/*
 * Turns server chat-event JSON records into local message-store changes and UI broadcasts.
 * processChatEventLocal first moves the stored last-event id forward, then dispatches on the
 * "source" string. Its helpers build MsgBean, FileBean or NoticeBean records for ChatRoomManager,
 * update message status through UCDBMessage, or clean rooms. Each branch sets a flag that decides
 * whether the event is marked read on the server, and isOldEvent turns off broadcasts and popups
 * while old events are replayed. A caller-owned map keyed "roomJid_packetId" carries reader counts
 * from room sync-sent events to the room-received events that later store those packets.
 * processChatEventDetails is a separate entry point that rewrites the content of messages already
 * stored.
 */
package com.torbeto.mobile.ezuc.manager;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.client.bean.ReaderCountBean;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Base64;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.FileBean;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.MsgBean;
import com.torbeto.mobile.ezuc.bean.NoticeBean;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.manager.task.TaskController;
import com.torbeto.mobile.ezuc.manager.task.UpdateSingleChatRoomMembersTask;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static methods and no fields, so all shared state lives in preferences, the message
 * database, ChatRoomManager and the map the caller passes in.
 */
public class ChatEventManager {

	/**
	 * Patches an already-stored row identified by the event's "id" and does not insert anything.
	 * The room JID is worked out per source: the raw sender for announcer JIDs, the translated
	 * sender or receiver for one-to-one events, and "roomJid" as given for room events. Any
	 * missing required key throws a JSONException, which is caught and logged, so the whole event
	 * is skipped, broadcast included.
	 */
	public static void processChatEventDetails(Context context, JSONObject dataObj) {
		try {
			String roomJid = null;
			
			long id = dataObj.getLong("id");			
			String source = dataObj.getString("source");
			JSONObject chatdata = dataObj.getJSONObject("data");
			
			// packetId is read before the source is checked, so every source must carry it;
			// without it nothing is updated or broadcast.
			String packetId = chatdata.getString("packetId");
			
			if ("notifyTextMsgReceived".equals(source)) {
				String fromJID = chatdata.getString("fromJid");
				JSONObject props = chatdata.getJSONObject("props");
				
				roomJid = fromJID;
				if (JidUtil.isBcAnnouncerJid(fromJID)) {
					String thumbnail = null;
					// For announcer senders only the thumbnail is refreshed, and only from the
					// first attachment. The inner catch means a malformed attachment list leaves
					// the thumbnail null instead of aborting the broadcast.
					if (props.has("attachementList")) {
						try {
							JSONArray ary = props.getJSONArray("attachementList");
							if (ary != null && ary.length() > 0) {
								JSONObject item = ary.getJSONObject(0);
								if (item.has("thumbnail")) {
									thumbnail = item.getString("thumbnail");
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					if (thumbnail != null) {
						UCDBMessage.updateNoticeThumbnail(context, id, thumbnail);
					}
				
				} else {
					roomJid = JidUtil.jidTranslate(fromJID);
					
					String content = chatdata.getString("text");					
					// Blank text returns before any update and before the broadcast at the end.
					if (content == null || TextUtils.isEmpty(content.trim())) return;
	
					int type = props.optInt("message_type", 0);	
					// Only message_type 1 or 6 has its stored content rewritten. A missing type
					// defaults to 0, which changes nothing in the database but still reaches the
					// broadcast.
					if (type == 1 || type == 6) {
						UCDBMessage.updateMessageContent(context, id, content);
					}
				}
			
			} else if ("syncTextMsgSent".equals(source) || "notifyRoomTextMsgReceived".equals(source)) {
				String content = null;
				// Sent-sync events carry the body under "content"; room receipts carry it under
				// "text".
				if ("syncTextMsgSent".equals(source)) {
					content = chatdata.getString("content");
				} else {
					content = chatdata.getString("text");
				}
				
				JSONObject props = chatdata.getJSONObject("props");
				
				// props is read before the blank check, so a missing "props" throws even when the
				// body is blank.
				if (content == null || TextUtils.isEmpty(content.trim())) return;
				
				if ("syncTextMsgSent".equals(source)) {
					String receiverJID = chatdata.getString("receiverJid");
					roomJid = JidUtil.jidTranslate(receiverJID);
				} else {
					roomJid = chatdata.getString("roomJid");
				}
			
				int type = props.optInt("message_type", 0);	
				if (type == 1 || type == 6) {
					UCDBMessage.updateMessageContent(context, id, content);
				}				
			
			} else if ("notifyFileMsgReceived".equals(source) || "syncFileMsgSent".equals(source) || "notifyRoomFileMsgReceived".equals(source)) {
				
				if ("notifyFileMsgReceived".equals(source)) {
					String fromJID = chatdata.getString("fromJid");
					roomJid = JidUtil.jidTranslate(fromJID);
				} else if ("syncFileMsgSent".equals(source)) {
					String receiverJID = chatdata.getString("receiverJid");
					roomJid = JidUtil.jidTranslate(receiverJID);
				} else {
					roomJid = chatdata.getString("roomJid");
				}
				
				// File events overwrite the content without any message_type filter, and
				// "fileContent" is required.
				String fileContent = chatdata.getString("fileContent");
				UCDBMessage.updateMessageContent(context, id, fileContent);				
			}
			
			// The change broadcast goes out only once the initial old-event sync is recorded as
			// done in preferences; before that the database is updated silently.
			if (PreferencesUtil.isSyncOldChatEventDone(context)) {
				BroadcastUtil.sendMsgChangedEventByPacketId(context, roomJid, packetId);
			}
			
		} catch (JSONException e) {
			Log.e(ChatEventManager.class.getSimpleName(), "chatevent:"+e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Main entry for one chat event. It reads id, source and the read/played flags, runs the
	 * branch for the source, and finally marks the event read remotely if that branch asked for
	 * it. Branches that store a new incoming message return false, which leaves the event unread
	 * on the server. Duplicates, ignored payloads and status updates set the flag to true. Early
	 * returns skip marking entirely.
	 */
	public static void processChatEventLocal(Context context, 
            JSONObject dataObj, 
            boolean isOldEvent, 
            ConcurrentHashMap<String, ReaderCountBean> downloadFileTaskMap) {
		
		try {
			long id = dataObj.getLong("id");
			// The stored id only moves forward: with 50 stored, event 42 leaves 50 and event 60
			// stores 60. Negative ids are never saved or marked.
			if (id > -1) {
				long lastChatEventId = PreferencesUtil.getLastChatEventId(context);
				if (id > lastChatEventId) {
					PreferencesUtil.setLastChatEventId(context, id);
				}
			}
			
			String source = dataObj.getString("source");
			
			boolean isRead = false;
			boolean isPlayed = false;
			
			if (dataObj.has("read")) {
				isRead = dataObj.getBoolean("read");
			}
			// When "played" is absent it follows "read", so read=true with no played key gives
			// played=true. Otherwise played stays false unless the event says so.
			if (dataObj.has("played")) {
				isPlayed = dataObj.getBoolean("played");
			} else {
				if (isRead) {
					isPlayed = true;
				}
			}
			
			JSONObject chatdata = dataObj.getJSONObject("data");
			
			boolean showMarkRead = false;
			
			// Three delete forms are checked in order ("roomJid", then "userJid", then
			// "chatEventIds"), and only the first key present is acted on. Every form ends with
			// the mark flag set.
			if ("deleteChatEvent".equals(source)) {
				if (chatdata.has("roomJid")) {
					String roomJid = chatdata.getString("roomJid");
					// Only conference-room JIDs are cleared; any other roomJid falls through with
					// nothing deleted but the event is still marked.
					if (JidUtil.isChatConfJid(roomJid)) {
						ChatRoomManager.clearChatMsg(context, roomJid);
						
						if (!isOldEvent) {
							BroadcastUtil.sendChatRoomMsgDeletedEvent(context, roomJid);
							BroadcastUtil.sendContactHistoryChangedEvent(context);
							BroadcastUtil.sendMsgChangedEvent(context);
						}
					}					
				} else if (chatdata.has("userJid")) {
					String userJid = chatdata.getString("userJid");
					if (JidUtil.isEmployeeJid(userJid)) {
						// A user delete clears that user's messages by the event's timestamp, and
						// "timestamp" is required.
						long timestamp = chatdata.getLong("timestamp");
						ChatRoomManager.clearChatMsgByTimestamp(context, userJid, timestamp);
						
						if (!isOldEvent) {
							BroadcastUtil.sendChatRoomMsgDeletedEvent(context, userJid);
							BroadcastUtil.sendContactHistoryChangedEvent(context);
							BroadcastUtil.sendMsgChangedEvent(context);
						}
					}
				} else if (chatdata.has("chatEventIds")) {
					String chatEventIds = chatdata.getString("chatEventIds");
					if (TextUtils.isNotBlank(chatEventIds)) {
						// The list is comma separated. For "12,0,abc,15", 12 and 15 are looked up
						// and deleted, 0 is skipped by the >0 test, and "abc" throws
						// NumberFormatException, which the catch swallows. The per-message delete
						// broadcast is sent even for old events; only the summary broadcasts below
						// are gated.
						String[] eventIds = chatEventIds.split(",");
						for (int i=0; eventIds != null && i<eventIds.length; i++) {
							String chatEventIdStr = eventIds[i];
							try {
								long eventId = Long.parseLong(chatEventIdStr);
								if (eventId > 0) {
									Message msg = UCDBMessage.findMsgByEventId(context, eventId);
									if (msg != null) {
										ChatRoomManager.clearSpecificChatMsg(context, msg.getId());
										BroadcastUtil.sendMsgDeletedEvent(context, msg.getPacketId());
									}
								}
							} catch (Throwable t) {
								
							}
						}
						
						if (!isOldEvent) {
							BroadcastUtil.sendContactHistoryChangedEvent(context);
							BroadcastUtil.sendMsgChangedEvent(context);
						}
					}
				}
				
				showMarkRead = true;
				
			} else if ("getRoomMembersSucceedNew".equals(source)) {
				// The task is registered with the shared TaskController before it is started.
				UpdateSingleChatRoomMembersTask task = new UpdateSingleChatRoomMembersTask(context, chatdata);
				TaskController.getInstance().addTask(task);
				task.start();
				showMarkRead = true;
				
			} else if ("getRoomMembersFailedNew".equals(source)) {
				// Without "roomJid" the method returns at once, so this event is not marked read.
				if (chatdata != null && chatdata.has("roomJid")) {
					String chatRoomJid = chatdata.getString("roomJid");
					ChatRoomManager.cleanChatRoom(context, chatRoomJid, false);
					showMarkRead = true;
				} else {
					return;
				}
				
			} else if ("changeRoomSubjectFailed".equals(source)) {
				showMarkRead = true;
				
			} else if ("changeRoomSubjectSucceed".equals(source)) {
				String subject = chatdata.getString("subject");
				String roomJid = chatdata.getString("roomJid");
				String myJid = PreferencesUtil.getUserJid(context);
				ChatRoomManager.updateChatSubject(context, roomJid, subject, myJid);
				if (!isOldEvent) {
					BroadcastUtil.sendChatRoomInfoUpdateEvent(context, roomJid);
				}		
				showMarkRead = true;
				
			} else if ("notifyRoomSubjectUpdated".equals(source)) {
				// Old subject notifications return before the flag is set, so they are neither
				// applied nor marked.
				if (isOldEvent) {
					return;
				}
				
				String subject = chatdata.getString("subject");
				String roomJid = chatdata.getString("roomJid");
				String byParticipantJid = chatdata.getString("byParticipantJid");
				Log.i(ChatEventManager.class.getSimpleName(), "notifyRoomSubjectUpdated roomJID:" + roomJid + ", subject:" + subject+", byParticipantJid:"+byParticipantJid);
				ChatRoomManager.updateChatSubject(context, roomJid, subject, byParticipantJid);	
				if (!isOldEvent) {
					BroadcastUtil.sendChatRoomInfoUpdateEvent(context, roomJid);
				}
				showMarkRead = true;
				
			} else if ("sendTextMsgSucceed".equals(source)) {
				// The eight send-result branches differ only in the JID key ("receiverJid" or
				// "roomJid") and the status: "S" with no error on success, "E" with the errorMsg
				// fallback on failure. isOldEvent is passed through so ChatRoomManager can decide
				// about broadcasting.
				String receiverJID = chatdata.getString("receiverJid");
				String packetId = chatdata.getString("packetId");
				ChatRoomManager.updateMessageStatusWithEvent(context, receiverJID, packetId, null, "S", isOldEvent);
				showMarkRead = true;
				
			} else if ("sendTextMsgFailed".equals(source)) {
				String receiverJID = chatdata.getString("receiverJid");
				String packetId = chatdata.getString("packetId");
				String errorMsg = errorMsg(chatdata);
				ChatRoomManager.updateMessageStatusWithEvent(context, receiverJID, packetId, errorMsg, "E", isOldEvent);
				showMarkRead = true;
				
			} else if ("sendFileMsgSucceed".equals(source)) {
				String receiverJID = chatdata.getString("receiverJid");
				String packetId = chatdata.getString("packetId");				
				ChatRoomManager.updateMessageStatusWithEvent(context, receiverJID, packetId, null, "S", isOldEvent);
				showMarkRead = true;
				
			} else if ("sendFileMsgFailed".equals(source)) {
				String receiverJID = chatdata.getString("receiverJid");
				String packetId = chatdata.getString("packetId");			
				String errorMsg = errorMsg(chatdata);			
				ChatRoomManager.updateMessageStatusWithEvent(context, receiverJID, packetId, errorMsg, "E", isOldEvent);
				showMarkRead = true;
				
			} else if ("sendRoomTextMsgSucceed".equals(source)) {
				String roomJID = chatdata.getString("roomJid");
				String packetId = chatdata.getString("packetId");			
				ChatRoomManager.updateMessageStatusWithEvent(context, roomJID, packetId, null, "S", isOldEvent);
				showMarkRead = true;
				
			} else if ("sendRoomTextMsgFailed".equals(source)) {
				String roomJID = chatdata.getString("roomJid");
				String packetId = chatdata.getString("packetId");				
				String errorMsg = errorMsg(chatdata);				
				ChatRoomManager.updateMessageStatusWithEvent(context, roomJID, packetId, errorMsg, "E", isOldEvent);
				showMarkRead = true;
				
			} else if ("sendRoomFileMsgSucceed".equals(source)) {
				String roomJID = chatdata.getString("roomJid");
				String packetId = chatdata.getString("packetId");				
				ChatRoomManager.updateMessageStatusWithEvent(context, roomJID, packetId, null, "S", isOldEvent);
				showMarkRead = true;
				
			} else if ("sendRoomFMsgFailed".equals(source)) {
				String roomJID = chatdata.getString("roomJid");
				String packetId = chatdata.getString("packetId");				
				String errorMsg = errorMsg(chatdata);				
				ChatRoomManager.updateMessageStatusWithEvent(context, roomJID, packetId, errorMsg, "E", isOldEvent);
				showMarkRead = true;
				
			} else if ("notifyMsgProcessed".equals(source)) {
				processNotifyMessageProcessed(context, chatdata, isOldEvent);
				showMarkRead = true;
				
			} else if ("notifyMsgDelivered".equals(source)) {
				processNotifyMessageDelivered(context, chatdata, isOldEvent);		
				showMarkRead = true;
				
			} else if ("notifyMsgDisplayed".equals(source)) {
				processNotifyMessageDisplayed(context, chatdata, isOldEvent);		
				showMarkRead = true;
				
			} else if ("notifyTextMsgReceived".equals(source)) {
				// Receipt handlers return false after storing a new message, so these events stay
				// unread remotely until marked elsewhere. They return true when the message is a
				// duplicate or is dropped.
				showMarkRead = processMessageReceived(context, id, chatdata, isRead, isPlayed, isOldEvent);	
				
			} else if ("notifyFileMsgReceived".equals(source)) {
				showMarkRead = processFileReceived(context, id, chatdata, isRead, isPlayed, isOldEvent);	
				
			} else if ("syncTextMsgSent".equals(source)) {
				if (chatdata != null) {
					int readerCount = 0;
					String readerList = null;
					// Reader count and list come from the outer event object, not from "data", and
					// default to 0 and null.
					if (dataObj.has("readerCount")) {
						readerCount = dataObj.getInt("readerCount");
					}
					if (dataObj.has("readerList")) {
						readerList = dataObj.getString("readerList");
					}
					processSyncMessageReceived(context, id, chatdata, readerCount, readerList, isOldEvent);
				}
				
				showMarkRead = true;
				
			} else if ("syncFileMsgSent".equals(source)) {
				if (chatdata != null) {
					int readerCount = 0;
					String readerList = null;
					if (dataObj.has("readerCount")) {
						readerCount = dataObj.getInt("readerCount");
					}
					if (dataObj.has("readerList")) {
						readerList = dataObj.getString("readerList");
					}
					processSyncFileReceived(context, id, chatdata, readerCount, readerList, isOldEvent);
				}
					
				showMarkRead = true;
				
			} else if ("syncRoomTextMsgSent".equals(source)) {							
				// Room sync-sent events are only handled during old-event replay. If the packet is
				// already stored, its sync id and, when non-zero, its reader info are updated.
				// Otherwise the values are stashed under a key such as "room1_p7" so that a later
				// room receipt for that packet can apply them when it stores the row.
				if (isOldEvent) {
					if (chatdata != null && chatdata.has("packetId")) {
						String roomJID = chatdata.getString("roomJid");
						String packetId = chatdata.getString("packetId");
						int readerCount = 0;
						String readerList = null;
						long sycnEventId = -1;						
						if (dataObj.has("readerCount")) {
							readerCount = dataObj.getInt("readerCount");								
						}
						if (dataObj.has("readerList")) {
							readerList = dataObj.getString("readerList");								
						}
						if (dataObj.has("chatEventId")) {
							sycnEventId = dataObj.getLong("chatEventId");
						}
						
						if (UCDBMessage.isMessageExist(context, packetId)) {
							UCDBMessage.updateSyncEventId(context, packetId, sycnEventId);
							// A reader count of 0 leaves the stored reader info as it is.
							if (readerCount != 0) {
								UCDBMessage.updateChatMsgReadCountInfo(context, packetId, readerCount, readerList);
							}
						} else {
							downloadFileTaskMap.put(roomJID+"_"+packetId, new ReaderCountBean(readerCount, readerList, sycnEventId));							
						}
					}								
				}
					
				showMarkRead = true;
				
			} else if ("syncRoomFileMsgSent".equals(source)) {
				// Same stash-or-update logic as the text branch above, sharing the same map and
				// key format.
				if (isOldEvent) {
					if (chatdata != null && chatdata.has("packetId")) {
						String roomJID = chatdata.getString("roomJid");
						String packetId = chatdata.getString("packetId");
						int readerCount = 0;
						String readerList = null;
						long sycnEventId = -1;
						if (dataObj.has("readerCount")) {
							readerCount = dataObj.getInt("readerCount");								
						}
						if (dataObj.has("readerList")) {
							readerList = dataObj.getString("readerList");								
						}
						if (dataObj.has("chatEventId")) {
							sycnEventId = dataObj.getLong("chatEventId");
						}
						
						if (UCDBMessage.isMessageExist(context, packetId)) {
							UCDBMessage.updateSyncEventId(context, packetId, sycnEventId);
							if (readerCount != 0) {
								UCDBMessage.updateChatMsgReadCountInfo(context, packetId, readerCount, readerList);
							}
						} else {
							downloadFileTaskMap.put(roomJID+"_"+packetId, new ReaderCountBean(readerCount, readerList, sycnEventId));							
						}
					}
				}
					
				showMarkRead = true;
				
			} else if ("notifyRoomParticipantJoined".equals(source)) {
				showMarkRead = true;
				
			} else if ("notifyRoomParticipantLeft".equals(source)) {
				
				showMarkRead = true;
				
			} else if ("notifyRoomUserAdded".equals(source)) {
				showMarkRead = processRoomUserAdded(context, id, chatdata, isRead, isPlayed, isOldEvent);
				
			} else if ("notifyRoomMemberAdded".equals(source)) {
				showMarkRead = processRoomMemberAdded(context, id, chatdata, isRead, isPlayed, isOldEvent);
				
			} else if ("notifyRoomUserRemoved".equals(source)) {
				showMarkRead = processRoomUserRemoved(context, id, chatdata, isRead, isPlayed, isOldEvent);
				
			} else if ("notifyRoomMemberRemoved".equals(source)) {
				showMarkRead = processRoomMemberRemoved(context, id, chatdata, isRead, isPlayed, isOldEvent);
				
			} else if ("notifyRoomMsgProcessed".equals(source)) {
				processNotifyRoomMsgProcessed(context, chatdata, isOldEvent);
				
				showMarkRead = true;
				
			} else if ("notifyRoomTextMsgReceived".equals(source)) {				
				showMarkRead = processRoomMessageReceived(context, id, chatdata, isRead, isPlayed, isOldEvent, downloadFileTaskMap);
				
			} else if ("notifyRoomFileMsgReceived".equals(source)) {				
				showMarkRead = processRoomFileReceived(context, id, chatdata, isRead, isPlayed, isOldEvent, downloadFileTaskMap);
			
			} else if ("removeRoomMembersSucceed".equals(source)) {
				showMarkRead = true;
			} else if ("removeRoomMembersFailed".equals(source)) {
				showMarkRead = true;
			} else if ("inviteRoomParticipantsSucceed".equals(source)) {
				inviteRoomParticipantsSucceed(context, chatdata);				
				showMarkRead = true;
				
			} else if ("inviteRoomParticipantsFailed".equals(source)) {
				inviteRoomParticipantsFailed(context, chatdata);				
				showMarkRead = true;
				
			} else if ("enterRoomSucceed".equals(source)) {				
				processEnterRoomSucceed(context, chatdata, isOldEvent);		
				showMarkRead = true;
				
			} else if ("enterRoomFailed".equals(source)) {				
				processEnterRoomFailed(context, chatdata, isOldEvent);		
				showMarkRead = true;
				
			} else if ("exitRoomSucceed".equals(source)) {				
				processExitRoomSucceed(context, chatdata, isOldEvent);	
				showMarkRead = true;
				
			} else if ("exitRoomNotExist".equals(source)) {				
				processExitRoomNotExist(context, chatdata, isOldEvent);						
				showMarkRead = true;
				
			} else if ("exitChatRoomFailed".equals(source)) {				
				processExitRoomFailed(context, chatdata, isOldEvent);						
				showMarkRead = true;
				
			} else if ("createChatRoomSucceed".equals(source)) {				
				processCreateChatRoomSucceed(context, chatdata);				
				showMarkRead = true;
				
			} else if ("createChatRoomFailed".equals(source)) {				
				processCreateChatRoomFailed(context, chatdata);				
				showMarkRead = true;
				
			} else if ("notifyPromptMessageReceived".equals(source)) {
				showMarkRead = notifyPromptMessageReceived(context, id, chatdata, isRead, isPlayed, isOldEvent);
				
			} else if ("changePresenceSucceed".equals(source)) {
				showMarkRead = true;
				
			} else {
				// 其他不認識的 ChatEvent 類型也都要做 mark remote
				showMarkRead = true;
			}
			
			// An event already read on the server, or one whose branch left the flag false, or one
			// with a negative id, gets no mark. Otherwise the mark is recorded locally before
			// WebAgent is asked to mark the event read.
			if (!isRead && showMarkRead && id > -1) {
				UCDBRemoteMark.addRemoteMark(context, 3, id);
				WebAgent.getInstance().markChatEventAsRead(id);
			}
		} catch (JSONException e) {
			Log.e(ChatEventManager.class.getSimpleName(), "chatevent:"+e.getLocalizedMessage(), e);
		}
	}	
	
	
	/**
	 * If props has "org_msg", its Base64-decoded bytes replace the given text entirely; they are
	 * decoded as UTF-8. Otherwise the text goes through trimQuote. Null props return the text
	 * unchanged and untrimmed.
	 */
	private static String handleEncodedMsg(JSONObject props, String decodedMsg) throws JSONException {
		if (props == null) return decodedMsg;
		
		if (props.has("org_msg")) {
			String originalEncodedMsg = props.getString("org_msg");
			return new String(Base64.decode(originalEncodedMsg, 0), StandardCharsets.UTF_8);
		} else {
			return trimQuote(decodedMsg);
		}
	}
	
	/**
	 * Returns null for blank input. Otherwise it trims the text and strips one outer quote pair
	 * only when it wraps a bracketed body: `  "[a,b]"  ` becomes `[a,b]`, while `"abc"` is
	 * returned trimmed but with its quotes kept.
	 */
	public static String trimQuote(String str) {
		if (TextUtils.isBlank(str)) return null;
		String ret = str.trim();
		if (ret.startsWith("\"[") && ret.endsWith("]\"")) {
			return ret.substring(1, ret.length() - 1);
		} else {
			return ret;
		}
	}
	
	
	/**
	 * Never returns blank: a missing, unreadable or blank "errorMsg" becomes "UnknownError".
	 */
	private static String errorMsg(JSONObject data) {
		String errorMsg = null;
		if (data.has("errorMsg")) {
			try {
				errorMsg = data.getString("errorMsg");	
			} catch (JSONException e) {
				Log.e(ChatEventManager.class.getSimpleName(), "errorMsg:"+e.getLocalizedMessage(), e);
			}
		}
		if (TextUtils.isBlank(errorMsg)) {
			errorMsg = "UnknownError";
		}
		return errorMsg;
	}
		
	/**
	 * Without "packetId" the method returns quietly; with it, "receiverJid" becomes required. The
	 * database status is always written, but the status broadcast only goes out for live events.
	 * The delivered and displayed handlers below follow the same pattern with "D" and "V".
	 */
	private static void processNotifyMessageProcessed(Context context, JSONObject data, boolean isOldEvent) throws JSONException {
		if (!data.has("packetId")) {
			return;
		}		
		String receiverJID = data.getString("receiverJid");
		String packetId = data.getString("packetId");
		
		UCDBMessage.updateChatMsgStatus(context, packetId, "PROCESSED");
		if (!isOldEvent) {
			BroadcastUtil.sendMsgStatusChangedEvent(context, receiverJID, packetId, "PROCESSED", null);
		}
	}
	
	private static void processNotifyMessageDelivered(Context context, JSONObject data, boolean isOldEvent) throws JSONException {
		if (!data.has("packetId")) {
			return;
		}
		String receiverJID = data.getString("receiverJid");
		String packetId = data.getString("packetId");
		
		UCDBMessage.updateChatMsgStatus(context, packetId, "D");
		if (!isOldEvent) {
			BroadcastUtil.sendMsgStatusChangedEvent(context, receiverJID, packetId, "D", null);
		}
	}
	
	private static void processNotifyMessageDisplayed(Context context, JSONObject data, boolean isOldEvent) throws JSONException {
		if (!data.has("packetId")) {
			return;
		}
		String receiverJID = data.getString("receiverJid");
		String packetId = data.getString("packetId");
		// "timestamp" is required here although it is only logged, so a displayed event without it
		// throws and is not marked.
		long serverReceiveTime = data.getLong("timestamp");
		Log.d(ChatEventManager.class.getSimpleName(), "notifyMessageDisplayed receiverJID:"+receiverJID+", packetId:"+packetId+", serverReceiveTime:"+serverReceiveTime);
		
		UCDBMessage.updateChatMsgStatus(context, packetId, "V");
		if (!isOldEvent) {
			BroadcastUtil.sendMsgStatusChangedEvent(context, receiverJID, packetId, "V", null);
		}
	}
	
	/**
	 * Routes on props.message_type, which is -1 when absent: 1001–1004 go to ChatEventCallLog,
	 * 1005 and 1006 to ChatEventVoicemailRecord, and everything else to the normal text path. The
	 * chosen handler's return value becomes the mark flag.
	 */
	private static boolean processMessageReceived(Context context, long chatEventId, JSONObject data, 
			boolean isRead, boolean isPlayed, boolean isOldEvent) throws JSONException {
		JSONObject props = data.getJSONObject("props");
		int msgType = -1;
		if (props != null && props.has("message_type")) {
			msgType = props.getInt("message_type");
		}
		
		if (	msgType == 1001 ||
				msgType == 1002 ||
				msgType == 1003 ||
				msgType == 1004) {
			
			return ChatEventCallLog.handleCallLogEvent(context, msgType, chatEventId, data, isRead, isPlayed, isOldEvent);
		
		} else if (msgType == 1005 || msgType == 1006) {
			return ChatEventVoicemailRecord.handleMsg(context, msgType, chatEventId, data, isRead, isPlayed, isOldEvent);
		}
		
		return handleNormalChatEvent(context, chatEventId, data, isRead, isPlayed, isOldEvent);
	}
	
	/**
	 * Two paths. Announcer senders become NoticeBean notices; everyone else becomes a one-to-one
	 * MsgBean. Both return false after storing so the event stays unread remotely. The normal path
	 * returns true for duplicates and for blank plain-text messages.
	 */
	private static boolean handleNormalChatEvent(Context context, long chatEventId, 
			JSONObject data, boolean isRead, boolean isPlayed, boolean isOldEvent) throws JSONException {
		String fromJID = data.getString("fromJid");
		String packetId = data.getString("packetId");
		String text = null;
		if (data.has("text")) {
			text = data.getString("text");
		}
		long serverReceiveTime = data.getLong("timestamp");
		JSONObject props = data.getJSONObject("props");
		
		if (JidUtil.isBcAnnouncerJid(fromJID)) {
			// Announcer text is decoded and stored as the notice subject. The body comes from
			// props.content and the file fields from the first attachment; each lookup has its own
			// catch so a bad field only leaves that value empty.
			text = handleEncodedMsg(props, text);
			String content = null;
			long fileSize = 0;
			String fileName = null;
			String fileDownloadURL = null;
			String thumbnail = null;
			
			if (props.has("content")) {
				try {
					content = props.getString("content");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}			
			
			if (props.has("attachementList")) {
				try {
					JSONArray ary = props.getJSONArray("attachementList");
					if (ary != null && ary.length() > 0) {
						JSONObject item = ary.getJSONObject(0);
						if (item.has("content")) {
							fileDownloadURL = item.getString("content");
						}
						if (item.has("thumbnail")) {
							thumbnail = item.getString("thumbnail");
						}
						if (item.has("fileName")) {
							fileName = item.getString("fileName");
						}
						if (item.has("fileSize")) {
							fileSize = item.getLong("fileSize");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			NoticeBean bean = new NoticeBean();			
			bean.setChatEventId(chatEventId);
			bean.setPacketId(packetId);
			bean.setStatus("R");
			bean.setSubject(text);
			bean.setContent(content);
			bean.setFileSize(fileSize);
			bean.setFileName(fileName);
			bean.setFileDownloadURL(fileDownloadURL);
			bean.setThumbnail(thumbnail);
			bean.setRead(isRead);
			bean.setPlayed(isPlayed);
			// A notice is lazy only when its thumbnail is exactly "<LAZY>".
			bean.setLazy(thumbnail != null && "<LAZY>".equals(thumbnail));
			
			ChatRoomManager.newNoticeMsg(context, bean, serverReceiveTime, isOldEvent);			
			if (!isOldEvent) {
				BroadcastUtil.sendContactHistoryChangedEvent(context);
				BroadcastUtil.sendMsgChangedEvent(context, fromJID);
			}
			
			if (!isOldEvent && ChatRoomManager.isNotificationEnabled(context, fromJID) && !isRead) {
				BroadcastUtil.sendNotificationPopupEvent(context, fromJID, packetId);
			}
			
			return false;
			
		} else {			
			// The duplicate check by packetId comes first on this path, so a replayed message is
			// marked and not inserted again.
			if (UCDBMessage.isMessageExist(context, packetId)) {
				return true;
			}
			
			boolean isLazy = false;
			String targetJid = JidUtil.jidTranslate(fromJID);
			
			int type = props.optInt("message_type", 0);
			long duration = props.optLong("duration", 0);
			
			String title = null;
			
			// Types 0, 8 and 9 go through handleEncodedMsg, and 8 and 9 also take "title" from
			// props (optString gives "" when it is absent). Other types keep the raw text.
			if (type == 0) {
				text = handleEncodedMsg(props, text);
				
			} else if (type == 8) {
				text = handleEncodedMsg(props, text);
				title = props.optString("title");
				
			} else if (type == 9) {
				text = handleEncodedMsg(props, text);
				title = props.optString("title");			

			} 
			
			// Customer handling runs before the blank check, so it still happens for a blank
			// type-0 message that is then dropped.
			if (JidUtil.isCustomerJid(targetJid)) {
				CustomerManager.handleCustomer(context, targetJid, props, isOldEvent);
			}				
			
			// A blank type-0 message is dropped but marked. A blank type 1 or 6 is stored as lazy,
			// and processChatEventDetails later writes content for those two types.
			if (type == 0 && (text == null || TextUtils.isEmpty(text.trim()))) {
				return true;
				
			} else if ((type == 1 || type == 6) && (text == null || TextUtils.isEmpty(text.trim()))) {
				isLazy = true;
			} 

			MsgBean bean = new MsgBean();			
			bean.setChatEventId(chatEventId);
			bean.setSyncEventId(-1);
			// Room id and sender are both the translated sender JID, and the receiver is the
			// user's own JID.
			bean.setChatRoomId(targetJid);
			bean.setPacketId(packetId);
			bean.setStatus("R");
			bean.setFromJid(targetJid);
			bean.setToJid(PreferencesUtil.getUserJid(context));
			bean.setContent(text);
			bean.setMsgType(type);
			bean.setDuration(duration);
			bean.setRead(isRead);
			bean.setPlayed(isPlayed);
			bean.setReadCount(0);
			bean.setReaderList(null);
			bean.setAtMe(isAtMe(context, text));
			bean.setLazy(isLazy);
			bean.setTitle(title);
			bean.setProps(props != null ? props.toString() : null);

			ChatRoomManager.newIncomingChatMsg(context, targetJid, bean, serverReceiveTime, isOldEvent);						
			
			if (!isOldEvent) {
				BroadcastUtil.sendContactHistoryChangedEvent(context);
				BroadcastUtil.sendMsgChangedEvent(context, targetJid);
			}
			
			// Popups require a live event, notifications enabled for that chat, and an unread
			// event; replayed history never pops up.
			if (!isOldEvent && ChatRoomManager.isNotificationEnabled(context, targetJid) && !isRead) {
				BroadcastUtil.sendNotificationPopupEvent(context, targetJid, packetId);
			}
			
			return false;
		}
	}
	
	private static boolean isAtMe(Context ctx, String content) {
		LiteContact self = PreferencesUtil.getUserInfo(ctx);
		
		if (content == null || self == null) return false;
		
		String cName = ContactManager.getContactShortName(ctx, self, Locale.TAIWAN); // 中文
		String eName = ContactManager.getContactShortName(ctx, self, Locale.ENGLISH); // English
		
		if (content.contains("@" + cName) || 
			content.contains("@" + eName) ||
			content.contains("＠" + cName) ||
			content.contains("＠" + eName) || 
			content.toLowerCase().contains("@all") ||
			content.toLowerCase().contains("＠all")) {
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Stores an incoming one-to-one file. "fileName" and "timestamp" are required, size defaults
	 * to -1 and message_type to 2. The record is lazy when "fileContent" is absent.
	 */
	private static boolean processFileReceived(Context context, long chatEventId, JSONObject data, 
			boolean isRead, boolean isPlayed, boolean isOldEvent) throws JSONException {
		String fromJID = data.getString("fromJid");
		String packetId = data.getString("packetId");
		String fileName = data.getString("fileName");
		long fileSize = data.optLong("fileSize", -1);
		String fileContent = data.optString("fileContent", null);
		String fileDownloadURL = data.optString("fileDownloadURL", null);
		long serverReceiveTime = data.getLong("timestamp");
		JSONObject props = data.getJSONObject("props");
		String mimeType = props.optString("mimeType", null);
		String extraText = data.optString("text", null);
		
		// The duplicate check runs after parsing, so a duplicate missing a required field still
		// throws instead of returning true.
		if (UCDBMessage.isMessageExist(context, packetId)) {
			return true;
		}
		
		String targetJid = JidUtil.jidTranslate(fromJID);
		
		int type = props.optInt("message_type", 2);
		long duration = props.optLong("duration", 0);
		
		if (JidUtil.isCustomerJid(targetJid)) {
			CustomerManager.handleCustomer(context, targetJid, props, isOldEvent);
		}	
		
		FileBean bean = new FileBean();			
		bean.setChatEventId(chatEventId);
		bean.setSyncEventId(-1);
		bean.setChatRoomId(targetJid);
		bean.setPacketId(packetId);
		bean.setStatus("R");
		bean.setFromJid(targetJid);
		bean.setToJid(PreferencesUtil.getUserJid(context));
		bean.setFileContent(fileContent);
		bean.setFileName(fileName);
		bean.setFileSize(fileSize);
		bean.setFileDownloadURL(fileDownloadURL);
		bean.setMsgType(type);
		bean.setDuration(duration);
		bean.setRead(isRead);
		bean.setPlayed(isPlayed);
		bean.setReadCount(0);
		bean.setReaderList(null);
		bean.setLazy(fileContent == null);
		bean.setMimeType(mimeType);
		bean.setExtraText(extraText);

		ChatRoomManager.newIncomingChatFile(context, targetJid, bean, serverReceiveTime, isOldEvent);	
		
		if (!isOldEvent) {
			BroadcastUtil.sendContactHistoryChangedEvent(context);
			BroadcastUtil.sendMsgChangedEvent(context, targetJid);
		}
		
		if (!isOldEvent && ChatRoomManager.isNotificationEnabled(context, targetJid) && !isRead) {
			BroadcastUtil.sendNotificationPopupEvent(context, targetJid, packetId);
		}
		
		return false;		
	}
	
	
	/**
	 * Records a message the user sent: the sender is the user's own JID, the status is "Y", it is
	 * read and played, and it takes the reader count passed in. A missing packetId or receiverJid,
	 * a duplicate, or a blank type-0 body returns without storing anything. No popup is raised and
	 * nothing is returned, so the dispatcher always marks these events.
	 */
	private static void processSyncMessageReceived(Context context, long chatEventId, JSONObject data, 
			int readCount, String readerList, boolean isOldEvent) throws JSONException {
		if (!data.has("packetId")) {
			return;
		}
		if (!data.has("receiverJid")) {
			return;
		}
		String packetId = data.getString("packetId");
		if (UCDBMessage.isMessageExist(context, packetId)) {
			return;
		}
		
		boolean isLazy = false;
		String receiverJID = data.getString("receiverJid");
		String content = null;
		if (data.has("content")) {
			content = data.getString("content");
		}
		long serverReceiveTime = data.getLong("timestamp");
		JSONObject props = data.getJSONObject("props");		
		
		int type = props.optInt("message_type", 0);	
		long duration = props.optLong("duration", 0);
		
		String title = null;
		
		if (type == 0) {
			content = handleEncodedMsg(props, content);
			
		} else if (type == 8) {
			content = handleEncodedMsg(props, content);
			title = props.optString("title");
			
		} else if (type == 9) {
			content = handleEncodedMsg(props, content);
			title = props.optString("title");			

		}
		
		if (type == 0 && (content == null || TextUtils.isEmpty(content.trim()))) {
			return;
			
		} else if ((type == 1 || type == 6) && (content == null || TextUtils.isEmpty(content.trim()))) {
			isLazy = true;
		}
		
		// For a customer target whose info is not cached, a fetch is requested from WebAgent; the
		// message is stored either way.
		String targetJid = JidUtil.jidTranslate(receiverJID);
		if (JidUtil.isCustomerJid(targetJid)) {
			String account = JidUtil.convertKey(targetJid);
			if (CustomerManager.getCustomerInfo(context, account) == null) {
				WebAgent.getInstance().getCustomerInfo(account);
			}
		}		
		
		MsgBean bean = new MsgBean();			
		bean.setChatEventId(chatEventId);
		bean.setSyncEventId(-1);
		bean.setChatRoomId(targetJid);
		bean.setPacketId(packetId);
		bean.setStatus("Y");
		bean.setFromJid(PreferencesUtil.getUserJid(context));
		bean.setToJid(targetJid);
		bean.setContent(content);
		bean.setMsgType(type);
		bean.setDuration(duration);
		bean.setRead(true);
		bean.setPlayed(true);
		bean.setReadCount(readCount);
		bean.setReaderList(readerList);
		bean.setLazy(isLazy);
		bean.setTitle(title);
		bean.setProps(props != null ? props.toString() : null);
		
		ChatRoomManager.newChatMsg(context, targetJid, bean, serverReceiveTime, isOldEvent);
		
		if (!isOldEvent) {
			BroadcastUtil.sendContactHistoryChangedEvent(context);
			BroadcastUtil.sendMsgChangedEvent(context, targetJid);
		}
	}
	
	
	/**
	 * File counterpart of the sync-sent text handler: the same guards and the same outgoing
	 * orientation, with lazy set when "fileContent" is absent and message_type defaulting to 2.
	 */
	private static void processSyncFileReceived(Context context, long chatEventId, JSONObject data, 
			int readCount, String readerList, boolean isOldEvent) throws JSONException {
		if (!data.has("packetId")) {
			return;
		}
		if (!data.has("receiverJid")) {
			return;
		}
		String packetId = data.getString("packetId");
		if (UCDBMessage.isMessageExist(context, packetId)) {
			return;
		}
		
		String receiverJID = data.getString("receiverJid");
		String fileName = data.getString("fileName");
		long fileSize = data.optLong("fileSize", -1);
		String fileDownloadURL = data.optString("fileDownloadURL", null);
		String fileContent = data.optString("fileContent", null);
		
		long serverReceiveTime = data.getLong("timestamp");
		JSONObject props = data.getJSONObject("props");
		String mimeType = props.optString("mimeType", null);
		String extraText = data.optString("text", null);
		
		String targetJid = JidUtil.jidTranslate(receiverJID);
		
		int type = props.optInt("message_type", 2);
		long duration = props.optLong("duration", 0);
		
		if (JidUtil.isCustomerJid(targetJid)) {
			String account = JidUtil.convertKey(targetJid);
			if (CustomerManager.getCustomerInfo(context, account) == null) {
				WebAgent.getInstance().getCustomerInfo(account);
			}
		}
		
		FileBean bean = new FileBean();
		bean.setChatEventId(chatEventId);
		bean.setSyncEventId(-1);
		bean.setChatRoomId(targetJid);
		bean.setPacketId(packetId);
		bean.setStatus("Y");
		bean.setFromJid(PreferencesUtil.getUserJid(context));
		bean.setToJid(targetJid);
		bean.setFileContent(fileContent);
		bean.setFileName(fileName);
		bean.setFileSize(fileSize);
		bean.setFileDownloadURL(fileDownloadURL);
		bean.setMsgType(type);
		bean.setDuration(duration);
		bean.setRead(true);
		bean.setPlayed(true);
		bean.setMimeType(mimeType);
		bean.setExtraText(extraText);
		bean.setReadCount(readCount);
		bean.setReaderList(readerList);
		bean.setLazy(fileContent == null);

		ChatRoomManager.newChatFile(context, targetJid, bean, serverReceiveTime, isOldEvent);
		
		if (!isOldEvent) {
			BroadcastUtil.sendContactHistoryChangedEvent(context);
			BroadcastUtil.sendMsgChangedEvent(context, targetJid);
		}
	}	

	
	private static boolean processRoomUserAdded(Context context, long chatEventId, JSONObject data, 
			boolean isRead, boolean isPlayed, boolean isOldEvent) throws JSONException {
		return ChatRoomManager.userAdd(context, chatEventId, data, isRead, isPlayed, isOldEvent);
	}
	
	private static boolean processRoomMemberAdded(Context context, long chatEventId, JSONObject data, 
			boolean isRead, boolean isPlayed, boolean isOldEvent) throws JSONException {
		return ChatRoomManager.memberAdd(context, chatEventId, data, isRead, isPlayed, isOldEvent);
	}
	
	private static boolean processRoomUserRemoved(Context context, long chatEventId, JSONObject data, 
			boolean isRead, boolean isPlayed, boolean isOldEvent) throws JSONException {
		// "history" is required. When it is true the removal is skipped but the event is still
		// marked.
		boolean history = data.getBoolean("history");
		
		if (history) return true; // 不處理 history 這種異動
		return ChatRoomManager.userRemoved(context, chatEventId, data, isRead, isPlayed, isOldEvent);
	}
	
	private static boolean processRoomMemberRemoved(Context context, long chatEventId, JSONObject data, 
			boolean isRead, boolean isPlayed, boolean isOldEvent) throws JSONException {
		return ChatRoomManager.memberRemoved(context, chatEventId, data, isRead, isPlayed, isOldEvent);
	}	
	
	/**
	 * Four required keys; missing any of them drops the event and marks it. Messages from the
	 * user's own JID either confirm an existing row or insert it with cached reader data, and
	 * always return true. Other senders' messages are inserted unread and return false.
	 */
	private static boolean processRoomMessageReceived(Context context, long chatEventId, JSONObject data, 
			boolean isRead, boolean isPlayed, boolean isOldEvent, ConcurrentHashMap<String, ReaderCountBean> downloadFileTaskMap) throws JSONException {
		if (!data.has("roomJid")) {
			return true;
		}
		
		if (!data.has("packetId")) {
			return true;
		}
		
		if (!data.has("timestamp")) {
			return true;
		}
		
		if (!data.has("participantJid")) {
			return true;
		}
		
		String roomJID = data.getString("roomJid");
		String packetId = data.getString("packetId");
		long serverReceiveTime = data.getLong("timestamp");
		String participantJid = data.getString("participantJid");
		
		boolean isLazy = false;
		String text = null;
		if (data.has("text")) {
			text = data.getString("text");
		}
		
		JSONObject props = data.getJSONObject("props");
		
		// An already-stored own message is only moved to status "D" and given this event's id, so
		// later lookups by event id find it.
		if (participantJid.equals(PreferencesUtil.getUserJid(context))) {
			// 自己發表的訊息便處理方式
			
			if (ChatRoomManager.isMessageExist(context, roomJID, packetId, participantJid, roomJID)) {
				UCDBMessage.updateChatMsgStatus(context, packetId, "D");
				UCDBMessage.updateChatEventId(context, packetId, chatEventId);
				
				if (!isOldEvent) {
					BroadcastUtil.sendContactHistoryChangedEvent(context);
					BroadcastUtil.sendMsgStatusChangedEvent(context, roomJID, packetId);
				}				
				
			} else {
				
				int type = props.optInt("message_type", 0);	
				long duration = props.optLong("duration", 0);
				
				String title = null;
				
				if (type == 0) {
					text = handleEncodedMsg(props, text);
					
				} else if (type == 8) {
					text = handleEncodedMsg(props, text);
					title = props.optString("title");
					
				} else if (type == 9) {
					text = handleEncodedMsg(props, text);
					title = props.optString("title");			
		
				}
				
				if (type == 0 && (text == null || TextUtils.isEmpty(text.trim()))) {
					return true;
					
				} else if ((type == 1 || type == 6) && (text == null || TextUtils.isEmpty(text.trim()))) {
					isLazy = true;
				}				
				
				// The cached sync data is removed as it is read, so each entry is applied to one
				// insert only. For room "r1" and packet "p9" the key is "r1_p9", as written by the
				// syncRoomTextMsgSent branch.
				String key = roomJID+"_"+packetId;
				ReaderCountBean cacheReaderData = null;
				
				if (downloadFileTaskMap.containsKey(key)) {
					cacheReaderData = downloadFileTaskMap.get(roomJID+"_"+packetId);
					downloadFileTaskMap.remove(key);				
				}
				
				MsgBean bean = new MsgBean();			
				bean.setChatEventId(chatEventId);
				if (cacheReaderData != null) {
					bean.setSyncEventId(cacheReaderData.getSyncEventId());
				} else {
					bean.setSyncEventId(-1);
				}
				bean.setChatRoomId(roomJID);
				bean.setPacketId(packetId);
				bean.setStatus("D");
				bean.setFromJid(participantJid);
				bean.setToJid(roomJID);
				bean.setContent(text);
				bean.setMsgType(type);
				bean.setDuration(duration);
				bean.setRead(true);
				bean.setPlayed(true);
				
				// The cached sync id is always applied, but the reader info only when its count is
				// non-zero; otherwise the count is reset to 0.
				if (cacheReaderData != null && cacheReaderData.getReaderCount() != 0) {
					bean.setReadCount(cacheReaderData.getReaderCount());
					bean.setReaderList(cacheReaderData.getReaderList());
				} else {
					bean.setReadCount(0);
					bean.setReaderList(null);
				}
				
				bean.setAtMe(isAtMe(context, text));
				bean.setLazy(isLazy);
				bean.setTitle(title);
				bean.setProps(props != null ? props.toString() : null);
				
				ChatRoomManager.newIncomingChatMsg(context, roomJID, bean, serverReceiveTime, isOldEvent);					
				
				if (!isOldEvent) {
					BroadcastUtil.sendContactHistoryChangedEvent(context);
					BroadcastUtil.sendMsgChangedEvent(context, roomJID);
				}
			}
			
			return true;
		}
		
		int type = props.optInt("message_type", 0);	
		long duration = props.optLong("duration", 0);
		
		String title = null;
		
		if (type == 0) {
			text = handleEncodedMsg(props, text);
			
		} else if (type == 8) {
			text = handleEncodedMsg(props, text);
			title = props.optString("title");
			
		} else if (type == 9) {
			text = handleEncodedMsg(props, text);
			title = props.optString("title");			

		}
		
		if (type == 0 && (text == null || TextUtils.isEmpty(text.trim()))) {
			return true;
			
		} else if ((type == 1 || type == 6) && (text == null || TextUtils.isEmpty(text.trim()))) {
			isLazy = true;
		}
		
		MsgBean bean = new MsgBean();			
		bean.setChatEventId(chatEventId);
		bean.setSyncEventId(-1);
		bean.setChatRoomId(roomJID);
		bean.setPacketId(packetId);
		// Other senders' messages keep the event's read and played flags and status "R", and only
		// these can raise a popup.
		bean.setStatus("R");
		bean.setFromJid(participantJid);
		bean.setToJid(PreferencesUtil.getUserJid(context));
		bean.setContent(text);
		bean.setMsgType(type);
		bean.setDuration(duration);
		bean.setRead(isRead);
		bean.setPlayed(isPlayed);
		bean.setReadCount(0);
		bean.setReaderList(null);
		bean.setAtMe(isAtMe(context, text));
		bean.setLazy(isLazy);
		bean.setTitle(title);
		bean.setProps(props != null ? props.toString() : null);
		
		ChatRoomManager.newIncomingChatMsg(context, roomJID, bean, serverReceiveTime, isOldEvent);		
		
		if (!isOldEvent) {
			BroadcastUtil.sendContactHistoryChangedEvent(context);
			BroadcastUtil.sendMsgChangedEvent(context, roomJID);
		}
		
		if (!isOldEvent && ChatRoomManager.isNotificationEnabled(context, roomJID) && !isRead) {
			BroadcastUtil.sendNotificationPopupEvent(context, roomJID, packetId);
		}
		
		return false;
	}	
	
	
	/**
	 * Same structure as the room text handler, plus a non-blank "fileName" requirement; a missing
	 * or blank name drops the event and marks it. Files from other senders are stored with status
	 * "D", and lazy is set when "fileContent" is absent.
	 */
	private static boolean processRoomFileReceived(Context context, long chatEventId, JSONObject data, 
			boolean isRead, boolean isPlayed, boolean isOldEvent, ConcurrentHashMap<String, ReaderCountBean> downloadFileTaskMap) throws JSONException {
		if (!data.has("roomJid")) {
			return true;
		}
		
		if (!data.has("packetId")) {
			return true;
		}
		
		if (!data.has("timestamp")) {
			return true;
		}
		
		if (!data.has("participantJid")) {
			return true;
		}
		
		String roomJID = data.getString("roomJid");
		String packetId = data.getString("packetId");
		long serverReceiveTime = data.getLong("timestamp");
		String participantJid = data.getString("participantJid");
		String fileName = null;
		if (data.has("fileName")) {
			fileName = data.getString("fileName");
		}
		
		if (fileName == null || "".equals(fileName.trim())) {
			return true;
		}
		
		String fileContent = data.optString("fileContent", null);
		long fileSize = data.optLong("fileSize", -1);
		String fileDownloadURL = data.optString("fileDownloadURL", null);
		
		JSONObject props = data.getJSONObject("props");
		
		if (participantJid.equals(PreferencesUtil.getUserJid(context))) {
			// 自己發表的訊息便處理方式
			
			if (ChatRoomManager.isMessageExist(context, roomJID, packetId, participantJid, roomJID)) {
				UCDBMessage.updateChatMsgStatus(context, packetId, "D");
				UCDBMessage.updateChatEventId(context, packetId, chatEventId);
				
				if (!isOldEvent) {
					BroadcastUtil.sendContactHistoryChangedEvent(context);
					BroadcastUtil.sendMsgStatusChangedEvent(context, roomJID, packetId);
				}
				
			} else {
				int type = props.optInt("message_type", 2);	
				long duration = props.optLong("duration", 0);
				String mimeType = props.optString("mimeType", null);
				String extraText = data.optString("text", null);
				
				String key = roomJID+"_"+packetId;
				ReaderCountBean cacheReaderData = null;
				
				if (downloadFileTaskMap.containsKey(key)) {
					cacheReaderData = downloadFileTaskMap.get(roomJID+"_"+packetId);
					downloadFileTaskMap.remove(key);				
				}
				
				FileBean bean = new FileBean();
				bean.setChatEventId(chatEventId);
				if (cacheReaderData != null) {
					bean.setSyncEventId(cacheReaderData.getSyncEventId());
				} else {
					bean.setSyncEventId(-1);
				}
				bean.setChatRoomId(roomJID);
				bean.setPacketId(packetId);
				bean.setStatus("D");
				bean.setFromJid(participantJid);
				bean.setToJid(roomJID);
				bean.setFileContent(fileContent);
				bean.setFileName(fileName);
				bean.setFileSize(fileSize);
				bean.setFileDownloadURL(fileDownloadURL);
				bean.setMsgType(type);
				bean.setDuration(duration);
				// Unlike own room text, which is forced to read and played, own files take the
				// read and played flags from the event.
				bean.setRead(isRead);
				bean.setPlayed(isPlayed);
				bean.setMimeType(mimeType);
				bean.setExtraText(extraText);
				if (cacheReaderData != null && cacheReaderData.getReaderCount() != 0) {
					bean.setReadCount(cacheReaderData.getReaderCount());
					bean.setReaderList(cacheReaderData.getReaderList());
				} else {
					bean.setReadCount(0);
					bean.setReaderList(null);
				}
				
				bean.setLazy(fileContent == null);
				
				ChatRoomManager.newIncomingChatFile(context, roomJID, bean, serverReceiveTime, isOldEvent);	
				
				if (!isOldEvent) {
					BroadcastUtil.sendContactHistoryChangedEvent(context);	
					BroadcastUtil.sendMsgChangedEvent(context, roomJID);
				}
			}
			
			return true;
		}
		
		int type = props.optInt("message_type", 2);	
		long duration = props.optLong("duration", 0);	
		String mimeType = props.optString("mimeType", null);
		String extraText = data.optString("text", null);
		
		FileBean bean = new FileBean();
		bean.setChatEventId(chatEventId);
		bean.setSyncEventId(-1);
		bean.setChatRoomId(roomJID);
		bean.setPacketId(packetId);
		bean.setStatus("D");
		bean.setFromJid(participantJid);
		bean.setToJid(PreferencesUtil.getUserJid(context));
		bean.setFileContent(fileContent);
		bean.setFileName(fileName);
		bean.setFileSize(fileSize);
		bean.setFileDownloadURL(fileDownloadURL);
		bean.setMsgType(type);
		bean.setDuration(duration);
		bean.setRead(isRead);
		bean.setPlayed(isPlayed);
		bean.setMimeType(mimeType);
		bean.setExtraText(extraText);
		bean.setReadCount(0);
		bean.setReaderList(null);
		
		bean.setLazy(fileContent == null);

		ChatRoomManager.newIncomingChatFile(context, roomJID, bean, serverReceiveTime, isOldEvent);		
		
		if (!isOldEvent) {
			BroadcastUtil.sendContactHistoryChangedEvent(context);
			BroadcastUtil.sendMsgChangedEvent(context, roomJID);
		}
		
		if (!isOldEvent && ChatRoomManager.isNotificationEnabled(context, roomJID) && !isRead) {
			BroadcastUtil.sendNotificationPopupEvent(context, roomJID, packetId);
		}
		
		return false;
	}	
	
	
	
	/**
	 * Unlike the one-to-one variant there is no packetId guard: "roomJid", "packetId" and
	 * "timestamp" are all required or the event throws and is not marked.
	 */
	private static void processNotifyRoomMsgProcessed(Context context, JSONObject data, boolean isOldEvent) throws JSONException {
		String roomJID = data.getString("roomJid");
		String packetId = data.getString("packetId");
		long serverReceiveTime = data.getLong("timestamp");
		Log.d(ChatEventManager.class.getSimpleName(), "notifyRoomMessageProcessed roomJID:"+roomJID+", packetId:"+packetId+", time:"+serverReceiveTime);
		
		UCDBMessage.updateChatMsgStatus(context, packetId, "PROCESSED");
		if (!isOldEvent) {
			BroadcastUtil.sendMsgStatusChangedEvent(context, roomJID, packetId, "PROCESSED", null);
		}
	}
	
	
	private static void processEnterRoomSucceed(Context context, JSONObject data, boolean isOldEvent) throws JSONException {
	}
	
	private static void processEnterRoomFailed(Context context, JSONObject data, boolean isOldEvent) throws JSONException {
	}	
	
	/**
	 * Exit success and the room-not-found case clean the room the same way, and the removal
	 * broadcast goes out only for live events.
	 */
	private static void processExitRoomSucceed(Context context, JSONObject data, boolean isOldEvent) throws JSONException {
		String roomJID = data.getString("roomJid");
		Log.d(ChatEventManager.class.getName(), "processExitRoomSucceed roomJID:"+roomJID);
		
		ChatRoomManager.cleanChatRoom(context, roomJID, false);
		if (!isOldEvent) {
			BroadcastUtil.sendChatRoomRemovedEvent(context, roomJID);
		}
	}
	
	private static void processExitRoomNotExist(Context context, JSONObject data, boolean isOldEvent) throws JSONException {
		String roomJID = data.getString("roomJid");
		Log.d(ChatEventManager.class.getName(), "processExitRoomNotExist roomJID:"+roomJID);
		
		ChatRoomManager.cleanChatRoom(context, roomJID, false);
		if (!isOldEvent) {
			BroadcastUtil.sendChatRoomRemovedEvent(context, roomJID);
		}
	}
	
	/**
	 * The room is left in place; only a live event gets the failure broadcast with the errorMsg
	 * fallback.
	 */
	private static void processExitRoomFailed(Context context, JSONObject data, boolean isOldEvent) throws JSONException {
		String roomJID = data.getString("roomJid");
		String errorMsg = errorMsg(data);
		Log.e(ChatEventManager.class.getSimpleName(), "exitRoomFailed roomJID:"+roomJID+", errorMsg:"+errorMsg);
		
		if (!isOldEvent) {
			BroadcastUtil.sendChatRoomExitFailedEvent(context, roomJID, errorMsg);
		}
	}
	
	/**
	 * All four keys are required. The room is created locally with the user's own JID before the
	 * done notification carries the requestId back.
	 */
	private static void processCreateChatRoomSucceed(Context context, JSONObject data) throws JSONException {
		String requestId = data.getString("requestId");
		String roomJID = data.getString("roomJid");
		String subject = data.getString("roomSubject");
		JSONArray participantJIDs = data.getJSONArray("participantJids");
		
		Log.d(ChatEventManager.class.getSimpleName(), "createChatRoomSucceed roomJID:"+roomJID+", subject:"+subject+", participantJIDs:"+participantJIDs.toString());
		
		List<String> jids = new ArrayList<String>();
		if (participantJIDs != null) {
			int size = participantJIDs.length();
			for (int i=0; i<size; i++) {
				jids.add(participantJIDs.getString(i));
			}
		}		
		
		ChatRoomManager.selfCreateChatRoom(context, subject, PreferencesUtil.getUserJid(context), roomJID);
		ChatRoomManager.notifySelfCreateChatRoomDone(context, roomJID, requestId);
	}
	
	/**
	 * Reads "subject" and "participantJid", unlike the success event's "roomSubject" and
	 * "participantJids"; if any required key is missing it throws before the failure notification.
	 */
	private static void processCreateChatRoomFailed(Context context, JSONObject data) throws JSONException {
		String roomJID = data.getString("roomJid");
		String subject = data.getString("subject");
		String errorMsg = errorMsg(data);
		JSONArray participantJIDs = data.getJSONArray("participantJid");
		
		Log.d(ChatEventManager.class.getSimpleName(), "createChatRoomFailed roomJID:"+roomJID+", subject:"+subject+", participantJIDs:"+participantJIDs.toString()+", errorMsg:"+errorMsg);
		
		List<String> jids = new ArrayList<String>();
		if (participantJIDs != null) {
			int size = participantJIDs.length();
			for (int i=0; i<size; i++) {
				jids.add(participantJIDs.getString(i));
			}
		}	
		
		ChatRoomManager.notifySelfCreateChatRoomFailed(context, roomJID, errorMsg);
	}	
	
	/**
	 * Invitation results are only logged and change no state; "roomJid" and "participantJids" are
	 * still required.
	 */
	private static void inviteRoomParticipantsSucceed(Context context, JSONObject data) throws JSONException {
		String roomJID = data.getString("roomJid");
		JSONArray participantJIDs = data.getJSONArray("participantJids");
		
		Log.d(ChatEventManager.class.getSimpleName(), "inviteRoomParticipantsSucceed roomJID:"+roomJID+", participantJIDs:"+participantJIDs.toString());
	}
	
	private static void inviteRoomParticipantsFailed(Context context, JSONObject data) throws JSONException {
		String roomJID = data.getString("roomJid");
		JSONArray participantJIDs = data.getJSONArray("participantJids");
		String errorMsg = errorMsg(data);
		Log.e(ChatEventManager.class.getSimpleName(), "inviteRoomParticipantFailed roomJID:"+roomJID+", participantJIDs:["+participantJIDs.toString()+"], errorMsg:"+errorMsg);
	}	
	
	/**
	 * Stores a prompt as an incoming message of type 201 by default. For customer JIDs with
	 * "promptType", codes 11–17 and 19 map to ChatRoomDBConst constants; for example 12 becomes
	 * MSG_TYPE_CUSTOMER_TIMEOUT. For any promptType the content becomes the whole props JSON. The
	 * at-me check still uses the original text, and the method returns false so the event stays
	 * unread remotely.
	 */
	private static boolean notifyPromptMessageReceived(Context context, long chatEventId, JSONObject data, 
			boolean isRead, boolean isPlayed, boolean isOldEvent) throws JSONException {
		String fromJID = data.getString("fromJid");
		String fromResource = data.getString("fromResource");
		String packetId = data.getString("packetId");
		String text = data.getString("text");
		long serverReceiveTime = data.getLong("timestamp");
		JSONObject props = data.getJSONObject("props");
		Log.d(ChatEventManager.class.getSimpleName(), "notifyPromptMessageReceived fromJID:"+fromJID+", fromResource:"+fromResource+", packetId:"+packetId+", text:"+text);
		
		int msgType = 201;
		String content = text;
		
		String targetJid = JidUtil.jidTranslate(fromJID);
		
		long duration = 0;
		if (props != null) {
			duration = props.optLong("duration", 0);
			
			if (JidUtil.isCustomerJid(targetJid)) {
				// 在這邊將 promptType 轉換成訊息類型
				if (props.has("promptType")) {
					int promptType = props.getInt("promptType");
					switch(promptType) {
					case 11:
						msgType = ChatRoomDBConst.MSG_TYPE_CUSTOMER_UNREGISTRATION;
						break;
					case 12:				
						msgType = ChatRoomDBConst.MSG_TYPE_CUSTOMER_TIMEOUT;
						break;
					case 13:
						msgType = ChatRoomDBConst.MSG_TYPE_CUSTOMER_AGENT_CLOSED;
						break;
					case 14:
						msgType = ChatRoomDBConst.MSG_TYPE_CUSTOMER_ADMIN_CLOSED;
						break;
					case 15:
						msgType = ChatRoomDBConst.MSG_TYPE_CUSTOMER_SYS_REASSIGNED;
						break;
					case 16:
						msgType = ChatRoomDBConst.MSG_TYPE_CUSTOMER_AGENT_REASSIGNED;
						break;
					case 17:
						msgType = ChatRoomDBConst.MSG_TYPE_CUSTOMER_SYS_CLOSED;
						break;
					case 19:
						msgType = ChatRoomDBConst.MSG_TYPE_CUSTOMER_MSG_SEND_FAILED;
						break;
					}
					
					content = props.toString();
				}			
	
				// Customer handling runs for every customer prompt, with or without a promptType.
				CustomerManager.handleCustomer(context, targetJid, props, isOldEvent);
			}
		}
		
		MsgBean bean = new MsgBean();			
		bean.setChatEventId(chatEventId);
		bean.setSyncEventId(-1);
		bean.setChatRoomId(targetJid);
		bean.setPacketId(packetId);
		bean.setStatus("R");
		bean.setFromJid(targetJid);
		bean.setToJid(PreferencesUtil.getUserJid(context));
		bean.setContent(content);
		bean.setMsgType(msgType);
		bean.setDuration(duration);
		bean.setRead(isRead);
		bean.setPlayed(isPlayed);
		bean.setReadCount(0);
		bean.setReaderList(null);
		bean.setAtMe(isAtMe(context, text));
		bean.setProps(props != null ? props.toString() : null);
		// Prompt messages are never lazy; their content is complete when stored.
		bean.setLazy(false);
		
		ChatRoomManager.newIncomingChatMsg(context, targetJid, bean, serverReceiveTime, isOldEvent);
		
		if (!isOldEvent) {
			BroadcastUtil.sendContactHistoryChangedEvent(context);
			BroadcastUtil.sendMsgChangedEvent(context, targetJid);
		}
		
		if (!isOldEvent && ChatRoomManager.isNotificationEnabled(context, targetJid) && !isRead) {
			BroadcastUtil.sendNotificationPopupEvent(context, targetJid, packetId);
		}
		
		return false;
	}
}
