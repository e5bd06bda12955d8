/*
 * Keeps the local conference-room store in step with server JSON pushes and serves reads from it.
 * Room JSON is turned into LiteConferenceRoom objects with Gson. A single room is written straight
 * away, while a full room list is passed to a GetMeetmeRoomDataTask. A room's user list is cleared
 * and rewritten, and its member count, lock and mute flags are updated. Writes to UCDBConf made
 * here run under one static monitor, while the getters read without it. After a change, broadcasts
 * tell listeners which room or user list moved.
 */
package com.torbeto.mobile.ezuc.manager;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.bean.web.LiteConferenceUserStatus;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.db.UCDBConf;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.manager.task.FetchEmpTaskController;
import com.torbeto.mobile.ezuc.manager.task.GetMeetmeRoomDataTask;
import com.torbeto.mobile.ezuc.manager.task.TaskController;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeetmeManager {

	public static void updateMeetMeList(Context context, JSONObject dataObj) {
		parseMeetmeRoomList(context, dataObj);
	}

	public static void updateOneMeetMe(Context context, JSONObject dataObj) {
		parseMeetmeRoom(context, dataObj);
	}

	/**
	 * Sends the user-list broadcast only when parsing returned a room id; a null result means the
	 * payload was skipped or failed, and no event is sent.
	 */
	public static void updateMeetMeUserList(Context context, JSONObject dataObj) {
		Long roomId = parseMeetmeUserList(context, dataObj);
		if (roomId != null) {
			BroadcastUtil.sendMeetmeUserListChangedEvent(context, roomId);
		}
	}

	public static List<LiteConferenceRoom> getStaticMeetmeList(Context context) {
		return UCDBConf.getAllStaticConfRooms(context);
	}

	public static List<LiteConferenceUserStatus> getMeetmeUserList(Context context, long roomId) {
		return UCDBConf.getConfRoomUsers(context, roomId);
	}

	/**
	 * The lock is held for the whole parse, so a room update cannot interleave with a user-list
	 * rewrite. Java monitors are reentrant, so the nested synchronized block in
	 * addOrUpdateConfRoom does not block this thread.
	 */
	private static void parseMeetmeRoom(Context ctx, JSONObject dataObj) {
		synchronized (lock) {
			if (dataObj == null) {
				return;
			}
			try {
				Gson gson = new Gson();
				LiteConferenceRoom meetme = gson.fromJson(dataObj.toString(), new TypeToken<LiteConferenceRoom>() {
				}.getType());
				if (meetme != null) {
					// collect chairman and manager ids that are missing from the local DB
					HashSet<Long> empIdSet = new HashSet<Long>();
					List<Long> cidList = meetme.getChairmanIds();
					if (cidList != null) {
						for (Long cid : cidList) {
							LiteContact chairmanContact = UCDBContact.getContactByEmpId(UCChatClient.context, cid);
							if (chairmanContact == null)
								empIdSet.add(cid);
						}
					}

					LiteContact managerContact = UCDBContact.getContactByEmpId(UCChatClient.context, meetme.getManagerId());
					if (managerContact == null)
						empIdSet.add(meetme.getManagerId());

					// The room is stored before the follow-up calls, so anything those calls
					// trigger can already find it by id.
					addOrUpdateConfRoom(ctx, meetme);

					WebAgent.getInstance().getOneRoomSync(meetme.getChatRoomId());

					if (empIdSet.size() > 0) {
						WebAgent.getInstance().queryEmployeeListByIds(empIdSet);
					}

					// Only chat rooms whose jid passes isConfJid get their title pushed to the
					// phone agent.
					if (JidUtil.isConfJid(meetme.getChatRoomId())) {
						PhoneAgent.getInstance().onConfRoomTitleChanged(meetme.getChatRoomId(), meetme.getName(), meetme.getRoomNo());
					}
					BroadcastUtil.sendMeetmeChangedEvent(ctx, meetme.getRoomId(), meetme.getChatRoomId());
					// The contact-history event waits until the old chat events have been synced,
					// and is skipped before then.
					if (PreferencesUtil.isSyncOldChatEventDone(ctx)) {
						BroadcastUtil.sendContactHistoryChangedEvent(ctx);
					}
				}
			} catch (Exception e) {
				Log.e(MeetmeManager.class.getSimpleName(), "ERROR:" + e.getLocalizedMessage(), e);
			}
		}
	}

	private static void parseMeetmeRoomList(Context ctx, JSONObject dataObj) {
		synchronized (lock) {
			if (dataObj == null) {
				return;
			}

			try {

				// A payload without "dataList" is ignored silently, leaving stored rooms
				// untouched.
				if (!dataObj.has("dataList")) {
					return;
				}

				JSONArray jsonArray = dataObj.getJSONArray("dataList");
				Gson gson = new Gson();
				List<LiteConferenceRoom> meetmeList = gson.fromJson(jsonArray.toString(), new TypeToken<List<LiteConferenceRoom>>() {
				}.getType());

				if (meetmeList != null) {

					GetMeetmeRoomDataTask task = new GetMeetmeRoomDataTask(UCChatClient.context, meetmeList);
					// The task is registered with the controller before start() is called, so the
					// controller already tracks it once it runs.
					TaskController.getInstance().addTask(task);

					task.start();
				}

			} catch (Exception e) {
				Log.e(MeetmeManager.class.getSimpleName(), "ERROR:" + e.getLocalizedMessage(), e);
			}
		}
	}

	/**
	 * Returns the room id only when the payload was fully applied. It returns null for a null
	 * payload, a missing "conferenceUserStatus" or "roomId", or any exception.
	 */
	private static Long parseMeetmeUserList(Context context, JSONObject dataObj) {
		synchronized (lock) {
			if (dataObj == null) {
				return null;
			}
			try {
				if (!dataObj.has("conferenceUserStatus")) {
					return null;
				}
				if (!dataObj.has("roomId")) {
					return null;
				}

				long meetmeRoomId = dataObj.getLong("roomId");

				// The room's user rows are replaced as a whole: all existing rows are deleted
				// before the new list is written, so users absent from the payload disappear.
				UCDBConf.deleteAllConfRoomUsers(context, meetmeRoomId);

				JSONArray userListArray = dataObj.getJSONArray("conferenceUserStatus");
				Gson gson = new Gson();
				List<LiteConferenceUserStatus> userList = gson.fromJson(userListArray.toString(), new TypeToken<List<LiteConferenceUserStatus>>() {
				}.getType());

				HashSet<Long> idSet = new HashSet<Long>();
				if (userList != null) {
					for (LiteConferenceUserStatus userStatus : userList) {
						UCDBConf.addConfRoomUser(context, meetmeRoomId, userStatus);
						// Each user has its own try block, so one bad entry, such as a non-numeric
						// callerDbId that makes parseLong throw, skips only that user's contact
						// lookup. Its row has already been added.
						try {
							if ("EMPLOYEE".equals(userStatus.getCallerType())) {
								// Employees with a jid are fetched one by one through
								// FetchEmpTaskController. Those with only a database id are
								// collected and fetched in one batch below.
								if (TextUtils.isNotBlank(userStatus.getCallerJid())) {
									String jid = userStatus.getCallerJid().trim();
									LiteContact contact = ContactManager.getContactNoLoad(context, jid);
									if (contact == null) {
										FetchEmpTaskController.getInstance(context).addTaskNoScopeCheck(jid);
									}
								} else if (TextUtils.isNotBlank(userStatus.getCallerDbId())) {
									long empId = Long.parseLong(userStatus.getCallerDbId().trim());
									LiteContact c = ContactManager.getContact(context, Long.valueOf(empId));
									if (c == null) {
										idSet.add(empId);
									}
								}
							}
						} catch (Exception e) {
							Log.e(MeetmeManager.class.getName(), "ERROR:" + e.getLocalizedMessage(), e);
						}
					}
				}

				if (idSet.size() > 0) {
					WebAgent.getInstance().queryEmployeeListByIds(idSet);
				}

				// getInt and getBoolean throw when a key is absent. That exception reaches the
				// outer catch and returns null, after the user rows have already been rewritten.
				int parties = dataObj.getInt("parties");
				boolean locked = dataObj.getBoolean("locked");
				boolean allMute = dataObj.getBoolean("allMute");

				// Counts and flags are copied onto the stored room only if it exists; an unknown
				// room id is not created here.
				if (UCDBConf.existMeetmeById(context, meetmeRoomId)) {
					LiteConferenceRoom oldConf = UCDBConf.getConfRoom(context, meetmeRoomId);
					oldConf.setMembers(parties);
					oldConf.setLocked(locked);
					oldConf.setAllMute(allMute);
					UCDBConf.updateConfRoom(context, oldConf);
				}

				return meetmeRoomId;
			} catch (Exception e) {
				Log.e(MeetmeManager.class.getSimpleName(), e.getLocalizedMessage(), e);
				return null;
			}
		}
	}

	public static LiteConferenceRoom getMeetme(Context context, String chatRoomId) {
		return UCDBConf.getConfRoomByChatRoomId(context, chatRoomId);
	}

	public static LiteConferenceRoom getStaticMeetme(Context context, String chatRoomId) {
		return UCDBConf.getStaticConfRoomByChatRoomId(context, chatRoomId);
	}

	public static LiteConferenceRoom getMeetme(Context context, Long roomId) {
		return UCDBConf.getConfRoom(context, roomId);
	}

	/**
	 * Monitor shared by the writes in this class. Because it is static, the guarded writes are
	 * serialised across all callers and threads.
	 */
	private static Object lock = new Object();

	public static void deleteConfRoomByIdNoBroadcast(Context context, long roomId) {
		synchronized (lock) {
			UCDBConf.deleteConfRoom(context, roomId);
		}
	}

	public static void deleteConfRoomById(Context context, long roomId, String roomJid) {
		deleteConfRoomByIdNoBroadcast(context, roomId);

		// The broadcast is sent after the delete has released the lock, so listeners that read the
		// store do not wait on it.
		BroadcastUtil.sendMeetmeChangedEvent(context, roomId, roomJid);
	}

	public static void leaveConfRoomUser(Context context, Long roomId, Set<String> userNoSet) {
		synchronized (lock) {
			UCDBConf.leaveConfRoomUser(context, roomId, userNoSet);
		}
	}

	public static void muteConfRoomUser(Context context, Long roomId, Set<String> userNoSet, String status) {
		synchronized (lock) {
			// Only the exact string "true" mutes. "false", any other text or null all unmute.
			UCDBConf.muteConfRoomUser(context, roomId, userNoSet, "true".equals(status));
		}
	}

	public static void addConfRoomUser(Context context, Long roomId, LiteConferenceUserStatus user) {
		synchronized (lock) {
			// Upsert keyed by room id plus userNo: an existing row is updated, otherwise a new one
			// is inserted.
			LiteConferenceUserStatus existUser = UCDBConf.getConfRoomUser(context, roomId, user.getUserNo());
			if (existUser != null) {
				UCDBConf.updateConfRoomUser(context, roomId, user);
			} else {
				UCDBConf.addConfRoomUser(context, roomId, user);
			}
		}
	}

	public static void deleteAllConfRoomUsers(Context context, long roomId) {
		synchronized (lock) {
			UCDBConf.deleteAllConfRoomUsers(context, roomId);
		}
	}

	public static void deleteAllConfRoomUsers(Context context) {
		synchronized (lock) {
			UCDBConf.deleteAllConfRoomUsers(context);
		}
	}

	public static void addOrUpdateConfRoom(Context context, LiteConferenceRoom liteConferenceRoom) {
		synchronized (lock) {
			// Upsert keyed by the room's roomId.
			if (UCDBConf.existMeetmeById(context, liteConferenceRoom.getRoomId())) {
				UCDBConf.updateConfRoom(context, liteConferenceRoom);
			} else {
				UCDBConf.addConfRoom(context, liteConferenceRoom);
			}
		}
	}

	public static void cleanUserMeetmeInfo(Context context, long roomId, long userId) {
		synchronized (lock) {
			UCDBConf.leaveConfRoomByEmployeeId(context, roomId, userId);
		}
	}
}
