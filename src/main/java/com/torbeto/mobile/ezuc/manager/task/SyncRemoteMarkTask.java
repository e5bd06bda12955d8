/*
 * Background task that replays pending remote marks from the local database to the server through
 * the web agent. Each mark type is loaded as a list of unfinished marks. Some types are sent as
 * one request per mark, others as one batched request built from their ids: a Set for chat event
 * deletion and a comma-separated string for read marks. When ApiVersion.isApi1Later() is false,
 * chat event read and played marks are sent one by one. Any Throwable is logged, then the task
 * removes itself from the task controller.
 */
package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.RemoteMark;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.util.ApiVersion;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SyncRemoteMarkTask extends ExThread {
	public SyncRemoteMarkTask(Context pCtx) {
		super(pCtx, SyncRemoteMarkTask.class.getSimpleName());
	}

	@Override
	public void run() {
		// Catching Throwable means a failure in one mark type skips every later type, but cleanUp
		// still runs.
		try {

			if (!isTerminate()) {
				// Types 6 and 7 identify marks by their string id, passed as a room or user JID;
				// most other types use the numeric id.
				List<RemoteMark> deleteRooomJidList = UCDBRemoteMark
						.getRemoteMarkNotFinishList(mCtx, 6);
				for (int x = 0; deleteRooomJidList != null
						&& x < deleteRooomJidList.size(); x++) {
					RemoteMark item = deleteRooomJidList.get(x);
					WebAgent.getInstance().deleteChatEventsByRoomJid(
							item.getStrId());
				}

				List<RemoteMark> deleteUserJidList = UCDBRemoteMark
						.getRemoteMarkNotFinishList(mCtx, 7);
				for (int x = 0; deleteUserJidList != null
						&& x < deleteUserJidList.size(); x++) {
					RemoteMark item = deleteUserJidList.get(x);
					WebAgent.getInstance().deleteChatEventsByUserJid(
							item.getStrId());
				}

				List<RemoteMark> deleteEventIdList = UCDBRemoteMark
						.getRemoteMarkNotFinishList(mCtx, 8);
				// Duplicate ids collapse in the set, and a null or empty list gives an empty set,
				// so no request is sent.
				Set<Long> idSet = convertRemoteTaskListToSet(deleteEventIdList);
				if (idSet != null && idSet.size() > 0) {
					WebAgent.getInstance().deleteChatEvent(idSet);
				}

				List<RemoteMark> list = UCDBRemoteMark
						.getRemoteMarkNotFinishList(mCtx, 0);
				for (int x = 0; list != null && x < list.size(); x++) {
					RemoteMark item = list.get(x);
					WebAgent.getInstance().markBulletinAsRead(item.getId());
				}

				List<RemoteMark> markList = UCDBRemoteMark
						.getRemoteMarkNotFinishList(mCtx, 4);
				for (int x = 0; markList != null && x < markList.size(); x++) {
					RemoteMark item = markList.get(x);
					WebAgent.getInstance().markBulletinAsMark(item.getId());
				}

				List<RemoteMark> unmarkList = UCDBRemoteMark
						.getRemoteMarkNotFinishList(mCtx, 5);
				for (int x = 0; unmarkList != null && x < unmarkList.size(); x++) {
					RemoteMark item = unmarkList.get(x);
					WebAgent.getInstance().markBulletinAsUnmark(item.getId());
				}

				List<RemoteMark> pList = UCDBRemoteMark
						.getRemoteMarkNotFinishList(mCtx, 1);
				// Personal record (type 1) and voicemail (type 2) read marks go out as a single
				// comma-separated request; a blank string means nothing is pending.
				String ids = convertRemoteTaskListToString(pList);
				if (TextUtils.isNotBlank(ids)) {
					WebAgent.getInstance().markPersonalRecordAsRead(ids);
				}

				List<RemoteMark> vList = UCDBRemoteMark
						.getRemoteMarkNotFinishList(mCtx, 2);
				ids = convertRemoteTaskListToString(vList);
				if (TextUtils.isNotBlank(ids)) {
					WebAgent.getInstance().markVoicemailAsRead(ids);
				}
				List<RemoteMark> pdList = UCDBRemoteMark
						.getRemoteMarkNotFinishList(mCtx, 10);
				// Deletions of types 10 and 11 pass the numeric id as a string, one request per
				// mark.
				for (int x = 0; pdList != null && x < pdList.size(); x++) {
					RemoteMark item = pdList.get(x);
					WebAgent.getInstance().deletePersonalRecord(
							String.valueOf(item.getId()));
				}

				List<RemoteMark> vdList = UCDBRemoteMark
						.getRemoteMarkNotFinishList(mCtx, 11);
				for (int x = 0; vdList != null && x < vdList.size(); x++) {
					RemoteMark item = vdList.get(x);
					WebAgent.getInstance().deleteVoiceMessage(
							String.valueOf(item.getId()));
				}

				List<RemoteMark> cList = UCDBRemoteMark
						.getRemoteMarkNotFinishList(mCtx, 3);
				// When isApi1Later is true all ids go in one string; otherwise each mark is sent
				// on its own.
				if (ApiVersion.isApi1Later()) {
					ids = convertRemoteTaskListToString(cList);
					if (TextUtils.isNotBlank(ids)) {
						WebAgent.getInstance().markChatEventAsRead(ids);
					}
				} else {
					for (int x = 0; cList != null && x < cList.size(); x++) {
						RemoteMark item = cList.get(x);
						// longValue() would throw on a null id, so those marks are skipped in the
						// per-mark path.
						if (item.getId() != null) {
							WebAgent.getInstance().markChatEventAsRead(
									item.getId().longValue());
						}
					}
				}

				List<RemoteMark> xList = UCDBRemoteMark
						.getRemoteMarkNotFinishList(mCtx, 9);
				if (ApiVersion.isApi1Later()) {
					ids = convertRemoteTaskListToString(xList);
					if (TextUtils.isNotBlank(ids)) {
						WebAgent.getInstance().markChatEventAsPlayed(ids);
					}
				} else {
					for (int x = 0; xList != null && x < xList.size(); x++) {
						RemoteMark item = xList.get(x);
						if (item.getId() != null) {
							WebAgent.getInstance().markChatEventAsPlayed(
									item.getId().longValue());
						}
					}
				}

				List<RemoteMark> roomInfoList = UCDBRemoteMark
						.getSyncChatRoomRemoteMarkList(mCtx);
				for (int x = 0; roomInfoList != null && x < roomInfoList.size(); x++) {
					RemoteMark item = roomInfoList.get(x);
					WebAgent.getInstance().getOneRoomReSync(item.getStrId());
				}

				// Fax document read (13) and delete (14) marks are sent one request per mark by
				// numeric id.
				List<RemoteMark> faxDocReadList = UCDBRemoteMark
						.getRemoteMarkNotFinishList(mCtx, 13);
				for (int x = 0; faxDocReadList != null
						&& x < faxDocReadList.size(); x++) {
					RemoteMark item = faxDocReadList.get(x);
					WebAgent.getInstance().markFaxDocAsRead(item.getId());
				}

				List<RemoteMark> faxDocDeletedList = UCDBRemoteMark
						.getRemoteMarkNotFinishList(mCtx, 14);
				for (int x = 0; faxDocDeletedList != null
						&& x < faxDocDeletedList.size(); x++) {
					RemoteMark item = faxDocDeletedList.get(x);
					WebAgent.getInstance().deleteFaxDoc(item.getId());
				}

			} else {
				Log.e(this.getClass().getSimpleName(),
						"Skip SyncRemoteMarkTask because of terminated");
			}
		} catch (Throwable e) {
			// Logged at info level with the throwable attached; execution then falls through to
			// cleanUp.
			Log.i(getClass().getName(), e.getLocalizedMessage(), e);
		}
		cleanUp();
	}

	/**
	 * Collects the numeric ids of the marks; a null list gives an empty set.
	 */
	private Set<Long> convertRemoteTaskListToSet(List<RemoteMark> pList) {
		Set<Long> x = new HashSet<Long>();
		for (int i = 0; pList != null && i < pList.size(); i++) {
			RemoteMark item = pList.get(i);
			x.add(item.getId());
		}
		return x;
	}

	/**
	 * Joins the numeric ids with commas. For example, ids 12, 15 and 20 give "12,15,20". A null or
	 * empty list gives an empty string, which callers treat as nothing to send.
	 */
	private String convertRemoteTaskListToString(List<RemoteMark> pList) {
		StringBuffer mStr = new StringBuffer();
		int index = 0;
		for (int i = 0; pList != null && i < pList.size(); i++) {
			RemoteMark item = pList.get(i);
			if (index != 0) {
				mStr.append(",");
			}
			mStr.append(item.getId());
			index++;
		}
		return mStr.toString();
	}

	private void cleanUp() {
		TaskController.getInstance().removeTask(this);
	}
}
