/*
 * Runs on a worker thread to bring one chat room's local state in line with a room JSON object
 * that carries "roomJid" and "owners". It marks the matching conference room as initialized, then
 * either cleans the room when the login user is not an owner or prepares it and parses its
 * participants. A dirty flag collects whether anything changed. Broadcasts and the meet-me query
 * happen only after old chat events have synced. After the work the task removes itself from
 * TaskController.
 */
package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.db.UCDBConf;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSingleChatRoomMembersTask extends ExThread {
	private final JSONObject mRoomObj;

	public UpdateSingleChatRoomMembersTask(Context context, JSONObject temp) {
		super(context, "UpdateSingleChatRoomMembersTask");
		mRoomObj = temp;
	}

	@Override
	public void run() {
		doAction();

		// JSONException is caught inside doAction, so a malformed room object still reaches this
		// removal.
		cleanUp();
	}

	private void doAction() {
		try {
			// A null object or one without "roomJid" ends the task silently, with no broadcasts.
			if ((mRoomObj == null) || (!mRoomObj.has("roomJid"))) {
				return;
			}
			final String chatRoomJid = mRoomObj.getString("roomJid");

			// A missing or non-array "owners" throws JSONException, caught below, so none of the
			// steps after this run.
			final JSONArray ownerObj = mRoomObj.getJSONArray("owners");

			// Before sync finishes, the database is still updated, but no listener is told about
			// it.
			final boolean syncDone = PreferencesUtil.isSyncOldChatEventDone(mCtx);

			boolean dirty = false;
			LiteConferenceRoom confRoom = UCDBConf.getConfRoomByChatRoomId(mCtx, chatRoomJid);
			if (confRoom != null) {
				final boolean isInitDone = UCDBConf.isConfInitDone(mCtx, confRoom);
				// The flag is set only on the first pass, so a room that is already init done does
				// not mark the task dirty here.
				if (!isInitDone) {
					UCDBConf.updateConfRoomInitDoneState(mCtx, confRoom.getRoomId(), true);
					dirty = true;
					Log.d(UpdateSingleChatRoomMembersTask.class.getSimpleName(), "dirty room " + chatRoomJid + " init done");
					if (syncDone) {
						BroadcastUtil.sendMeetmeListChangedEvent(mCtx);
					}
				}
			}

			if (!(ChatRoomManager.checkLoginUserIsOwner(mCtx, ownerObj))) {
				ChatRoomManager.cleanChatRoom(mCtx, chatRoomJid, false);
				dirty = true;
				Log.d(UpdateSingleChatRoomInfoTask.class.getSimpleName(), "dirty room " + chatRoomJid + " clean room 1");
			} else {
				ChatRoomManager.prepareChatRoom(mCtx, chatRoomJid);

				final boolean updateParticipant = ChatRoomManager.parseChatRoomParticipant(mCtx, ownerObj, chatRoomJid);

				if (updateParticipant) {
					dirty = true;
					Log.d(UpdateSingleChatRoomMembersTask.class.getSimpleName(), "dirty room " + chatRoomJid + " updateParticipant");
				}

				if (updateParticipant && syncDone) {
					BroadcastUtil.sendParticipantChangedEvent(mCtx, chatRoomJid);
				}

				if ((confRoom != null) && syncDone) {
					WebAgent.getInstance().queryMeetMeListUser(confRoom.getRoomId());
				}
			}

			// One message-changed and one contact-history event cover any change from init,
			// cleaning or participant parsing.
			if (syncDone && dirty) {
				BroadcastUtil.sendMsgChangedEvent(mCtx, chatRoomJid);
				BroadcastUtil.sendContactHistoryChangedEvent(mCtx);
			}
		} catch (JSONException e) {
			Log.e(ChatRoomManager.class.getSimpleName(), e.getLocalizedMessage(), e);
		}
	}

	private void cleanUp() {
		TaskController.getInstance().removeTask(this);
	}

}
