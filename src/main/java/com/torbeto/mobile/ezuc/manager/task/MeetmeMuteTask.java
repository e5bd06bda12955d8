/*
 * Handles a conference mute-state event carried in a JSON object on its own task thread, then
 * removes itself from the TaskController. It makes sure the chat room exists and requests the
 * room's user list when the local room or its users are missing. It applies the mute status to the
 * listed numbers and broadcasts a mute or unmute event. Errors are caught and logged in doAction,
 * so cleanup still runs.
 */
package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.bean.web.LiteConferenceUserStatus;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.db.UCDBConf;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;

import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetmeMuteTask extends ExThread {
	private JSONObject mDataObj;

	public MeetmeMuteTask(Context ctx, JSONObject obj) {
		super(ctx, "MeetmeMuteTask");

		mDataObj = obj;
	}

	@Override
	public void run() {
		doAction();
		cleanUp();
	}

	private void doAction() {
		try {
			String chatroomJid = mDataObj.has("chatRoomId") ? mDataObj
					.getString("chatRoomId") : null;
			// meetMe is parsed before the chat room check, so a missing or non-numeric value
			// aborts the whole task through the catch; a value of -1 skips the work.
			long roomId = Long.parseLong(mDataObj.getString("meetMe"));
			if (roomId != -1 && chatroomJid != null
					&& !"".equals(chatroomJid.trim())) {
				boolean newAdd = ChatRoomManager.prepareChatRoom(mCtx,
						chatroomJid);
				if (newAdd) {
					WebAgent.getInstance().getOneRoomSync(chatroomJid);
				}
				LiteConferenceRoom room = UCDBConf.getConfRoom(mCtx, roomId);
				List<LiteConferenceUserStatus> userList = UCDBConf
						.getConfRoomUsers(mCtx, roomId);
				// The query is issued, but processing still continues at once with whatever local
				// data exists.
				if (room == null || userList == null || userList.size() == 0) {
					WebAgent.getInstance().queryMeetMeListUser(roomId);
				}
				processMeetmeMuteData(roomId);
			}

		} catch (Throwable t) {
			Log.e(MeetmeMuteTask.class.getSimpleName(),
					"ERROR:" + t.getLocalizedMessage(), t);
		}
	}

	private void processMeetmeMuteData(long roomId) throws JSONException {

		String status = mDataObj.has("status") ? mDataObj.getString("status")
				: null;
		String userNumStr = mDataObj.has("userNum") ? mDataObj
				.getString("userNum") : null;
		// Member statuses change only when both the number list and the status are non-blank; for
		// example, "1001,1001" updates one number.
		if (TextUtils.isNotBlank(userNumStr)
				&& TextUtils.isNotBlank(status)) {
			HashSet<String> numbers = new HashSet<String>();
			String[] userNumArray = userNumStr.split(",");
			for (String num : userNumArray) {
				numbers.add(num);
			}
			if (numbers.size() != 0) {
				MeetmeManager.muteConfRoomUser(mCtx, roomId, numbers, status);
			}
		}

		// Only the exact string "true" sends a mute event; any other value, including a missing
		// status, sends an unmute event.
		if ("true".equals(status)) {

			BroadcastUtil.sendMeetmeMuteEvent(mCtx, roomId);

		} else {
			BroadcastUtil.sendMeetmeUnmuteEvent(mCtx, roomId);
		}
	}

	/**
	 * Removes this task from the TaskController; run calls it after doAction has returned.
	 */
	private void cleanUp() {
		TaskController.getInstance().removeTask(this);
	}
}
