/*
 * Background task that applies one chat room's info from a JSON object to local state. It reports
 * the room JID as received, then updates a changed subject for chat or conference JIDs that
 * already exist locally. When the one-room-has-members preference is set, it marks the linked
 * conference room as initialised. It then cleans the room, or prepares it and updates its
 * participants, depending on whether the members array shows the login user as owner. Changes set
 * a dirty flag that triggers update broadcasts once the old chat event sync is done, and a forSync
 * parameter clears the pending resync mark.
 */
package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBConf;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateSingleChatRoomInfoTask extends ExThread {
	/**
	 * Room data to apply; without a roomJid key the task does nothing.
	 */
	private final JSONObject mRoomObj;
	/**
	 * Request parameters; only the presence of the forSync key is read.
	 */
	private final JSONObject mParaObj;

	public UpdateSingleChatRoomInfoTask(Context pCtx, JSONObject pRoomObject,
			JSONObject paraObj) {
		super(pCtx, UpdateSingleChatRoomInfoTask.class.getSimpleName());
		mRoomObj = pRoomObject;
		mParaObj = paraObj;
	}

	@Override
	public void run() {
		// cleanUp runs even after the early returns, since doAction catches every Throwable.
		doAction();
		cleanUp();
	}

	private void doAction() {
		try {
			if (mRoomObj == null) {
				return;
			}
			if (!mRoomObj.has("roomJid")) {
				return;
			}

			// Read once; it decides whether the conference and member steps below run at all.
			boolean oneRoomHasMembers = PreferencesUtil
					.isOneRoomNewHasMembers(mCtx);

			String chatRoomJid = mRoomObj.getString("roomJid");
			// Reported before any local change, so the room counts as received even if a later
			// step fails.
			WebAgent.getInstance().reportOneRoomInfoGot(chatRoomJid);

			// Set by any step that changes stored room data; it drives the broadcasts at the end.
			boolean isChatRoomDataDirty = false;

			if (JidUtil.isChatJid(chatRoomJid)) {
				if (UCDBChatRoom.existChatRoomById(mCtx, chatRoomJid)) {

					if (mRoomObj.has("subject")) {
						String subject = mRoomObj.getString("subject");
						ChatRoomInfo mRoom = UCDBChatRoom.getChatRoom(mCtx,
								chatRoomJid);
						String oldSubject = mRoom.getSubject();
						// A null stored subject counts as a change, so any received subject is
						// written.
						if (oldSubject == null || !oldSubject.equals(subject)) {
							UCDBChatRoom.updateChatRoomSubject(mCtx,
									chatRoomJid, subject);
							// Only chat JIDs notify the phone agent of the title change; the
							// conference branch below only updates the database.
							PhoneAgent.getInstance().onChatRoomTitleChanged(
									chatRoomJid, subject);
							isChatRoomDataDirty = true;
							Log.d(UpdateSingleChatRoomInfoTask.class
									.getSimpleName(), "dirty room " + chatRoomJid
									+ " subjectChanged 1, " + oldSubject
									+ " vs " + subject);
						}
					}
				}
			} else if (JidUtil.isConfJid(chatRoomJid)) {
				if (UCDBChatRoom.existChatRoomById(mCtx, chatRoomJid)) {

					if (mRoomObj.has("subject")) {
						String subject = mRoomObj.getString("subject");
						ChatRoomInfo mRoom = UCDBChatRoom.getChatRoom(mCtx,
								chatRoomJid);
						String oldSubject = mRoom.getSubject();
						if (oldSubject == null || !oldSubject.equals(subject)) {
							UCDBChatRoom.updateChatRoomSubject(mCtx,
									chatRoomJid, subject);
							isChatRoomDataDirty = true;
							Log.d(UpdateSingleChatRoomInfoTask.class
									.getSimpleName(), "dirty room " + chatRoomJid
									+ " subjectChanged 2, " + oldSubject
									+ " vs " + subject);
						}
					}
				}
			}

			// Events are only broadcast once the old chat event sync flag is set; before that,
			// changes are stored without notifying.
			boolean isInitOldChatEventDone = PreferencesUtil
					.isSyncOldChatEventDone(mCtx);

			if (oneRoomHasMembers) {
				LiteConferenceRoom confRoom = UCDBConf.getConfRoomByChatRoomId(
						mCtx, chatRoomJid);
				if (confRoom != null) {
					// Marked done once per conference room; later runs find it set and neither
					// mark the room dirty nor broadcast.
					boolean b = UCDBConf.isConfInitDone(mCtx, confRoom);
					if (b) {
						// I already inited it
					} else {
						// mark inited
						UCDBConf.updateConfRoomInitDoneState(mCtx,
								confRoom.getRoomId(), true);
						isChatRoomDataDirty = true;
						Log.d(UpdateSingleChatRoomInfoTask.class
								.getSimpleName(), "dirty room " + chatRoomJid
								+ " init done");
						if (isInitOldChatEventDone) {
							BroadcastUtil.sendMeetmeListChangedEvent(mCtx);
						}
					}
				}

				if (mRoomObj.has("members")) {
					JSONArray ownerObj = mRoomObj.getJSONArray("members");
					// If the members array does not show the login user as owner, the room is
					// cleaned locally rather than updated.
					if (!ChatRoomManager.checkLoginUserIsOwner(mCtx, ownerObj)) {
						ChatRoomManager.cleanChatRoom(mCtx, chatRoomJid, false);
						isChatRoomDataDirty = true;
						Log.d(UpdateSingleChatRoomInfoTask.class
								.getSimpleName(), "dirty room " + chatRoomJid
								+ " clean room 1");
					} else {
						// The room is prepared before participants are parsed into it.
						ChatRoomManager.prepareChatRoom(mCtx, chatRoomJid);

						boolean updateParticipant = ChatRoomManager
								.parseChatRoomParticipant(mCtx, ownerObj,
										chatRoomJid);
						if (updateParticipant) {
							isChatRoomDataDirty = true;
							Log.d(UpdateSingleChatRoomInfoTask.class
									.getSimpleName(), "dirty room " + chatRoomJid
									+ " updateParticipant");
						}

						if (updateParticipant && isInitOldChatEventDone) {
							BroadcastUtil
									.sendParticipantChangedEvent(mCtx,
											chatRoomJid);
						}

						// The conference member list is refreshed from the server only after the
						// initial sync.
						if (confRoom != null && isInitOldChatEventDone) {
							WebAgent.getInstance().queryMeetMeListUser(
									confRoom.getRoomId());
						}
					}
				} else {
					// A room object without members is treated like one the user does not own, and
					// the room is cleaned.
					ChatRoomManager.cleanChatRoom(mCtx, chatRoomJid, false);
					isChatRoomDataDirty = true;
					Log.d(UpdateSingleChatRoomInfoTask.class.getSimpleName(),
							"dirty room " + chatRoomJid + " clean room 2");
				}
			}

			// Room info, message and contact history listeners are all notified of the change.
			if (isInitOldChatEventDone && isChatRoomDataDirty) {
				BroadcastUtil
						.sendChatRoomInfoUpdateEvent(mCtx, chatRoomJid);
				BroadcastUtil.sendMsgChangedEvent(mCtx, chatRoomJid);
				BroadcastUtil.sendContactHistoryChangedEvent(mCtx);
			}

			// SyncRemoteMarkTask requests resyncs for these marks, so the pending mark for this
			// room is removed here.
			if (mParaObj.has("forSync")) {
				UCDBRemoteMark.deleteSyncChatRoomRemoteMark(mCtx, chatRoomJid);
			}

		} catch (Throwable e) {
			// Errors are logged and swallowed, so run still reaches cleanUp.
			Log.e(UpdateSingleChatRoomInfoTask.class.getSimpleName(), e.getLocalizedMessage(), e);
		}
	}

	private void cleanUp() {
		TaskController.getInstance().removeTask(this);
	}

}
