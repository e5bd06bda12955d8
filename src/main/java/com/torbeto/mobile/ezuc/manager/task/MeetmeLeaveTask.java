/*
 * Handles a conference-leave event carried in a JSON object on its own task thread, then removes
 * itself from the TaskController. doAction checks the chat room id and caller type and makes sure
 * the chat room exists locally. It removes the leaving numbers from the conference room and
 * resolves the caller to a JID according to the caller type. It then stores a read "left" message
 * in the chat room and asks the web agent for the room's current user list. doAction catches any
 * Throwable and logs it, so cleanUp still runs after a failure.
 */
package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.MsgBean;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.PhoneMatcher;
import com.torbeto.mobile.ezuc.manager.PhoneMatcherResult;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetmeLeaveTask extends ExThread {
	private JSONObject mDataObj;

	public MeetmeLeaveTask(Context ctx, JSONObject obj) {
		super(ctx, "MeetmeLeaveTask");

		mDataObj = obj;
	}

	@Override
	public void run() {
		doAction();
		cleanUp();
	}

	private void doAction() {
		try {
			String callerType = mDataObj.getString("callerType");
			String chatroomJid = mDataObj.has("chatRoomId") ? mDataObj
					.getString("chatRoomId") : null;
			// A missing or blank chat room id ends the task without any change, apart from the
			// cleanup in run.
			if (chatroomJid == null || "".equals(chatroomJid.trim())
					|| callerType == null) {
				return;
			}
			boolean newAdd = ChatRoomManager.prepareChatRoom(mCtx, chatroomJid);
			// When prepareChatRoom returns true, the room's details are fetched synchronously
			// before any message is added to it.
			if (newAdd) {
				WebAgent.getInstance().getOneRoomSync(chatroomJid);
			}
			// meetMe must parse as a decimal long; otherwise the exception is caught below, which
			// skips both the leave processing and the user-list query.
			long roomId = Long.parseLong(mDataObj.getString("meetMe"));
			processMeemeLeaveData(roomId, callerType, chatroomJid);
			WebAgent.getInstance().queryMeetMeListUser(roomId);
		} catch (Throwable t) {
			Log.e(MeetmeLeaveTask.class.getSimpleName(),
					"ERROR:" + t.getLocalizedMessage(), t);
		}
	}
	
	
	
	/**
	 * Updates the conference member list first, then writes a leave message only if the chat room
	 * has participants and the caller resolves to a JID.
	 */
	private void processMeemeLeaveData(long roomId,String callerType,String chatroomJid) throws JSONException{
		String userNumStr = mDataObj.has("userNum") ? mDataObj
				.getString("userNum") : null;
		if (TextUtils.isNotBlank(userNumStr)) {
			HashSet<String> numbers = new HashSet<String>();
			// Duplicates collapse in the set, so "1001,1002,1001" gives {1001, 1002}.
			String[] userNumArray = userNumStr.split(",");
			for (String num : userNumArray) {
				numbers.add(num);
			}
			if (numbers.size() != 0) {
				MeetmeManager.leaveConfRoomUser(mCtx, roomId, numbers);
			}
		}

		// Without participants, the member list is still updated but no message is written.
		if (!UCDBChatRoom.hasParticipants(mCtx, chatroomJid))
			return;

		String callerIdNum = mDataObj.getString("callerIdNum");
		// EMPLOYEE callers are resolved by callerJid, or by callerDbId when callerJid is blank;
		// LOCATION callers by site and number; any other type by phone matching.
		if (callerType.equals("EMPLOYEE")) {
			String callerJid = null;
			if (mDataObj.has("callerJid")) {
				callerJid = mDataObj.getString("callerJid");
			}
			if (TextUtils.isNotBlank(callerJid)) {
				LiteContact contact = ContactManager.getContact(mCtx, callerJid);
				// An unknown JID is queued for fetching without a scope check, and a known contact
				// is queued for a refresh; in both cases the message is written.
				if (contact == null) {
					FetchEmpTaskController.getInstance(mCtx)
							.addTaskNoScopeCheck(callerJid);
				} else {
					FetchEmpTaskController.getInstance(mCtx).addTask(contact);
				}
				newMeetmeleftMsg(chatroomJid, callerJid, callerIdNum);
			} else {
				long callerDbId = Long.parseLong(mDataObj
						.getString("callerDbId"));
				LiteContact contact = ContactManager.getContact(mCtx,
						callerDbId);
				if (contact != null) {
					FetchEmpTaskController.getInstance(mCtx).addTask(contact);
					newMeetmeleftMsg(chatroomJid, contact.getJid(), callerIdNum);
				} else {
					// An unknown database id writes no message here; the employee is only
					// requested from the web agent.
					HashSet<Long> idSet = new HashSet<Long>();
					idSet.add(callerDbId);
					WebAgent.getInstance().queryEmployeeListByIds(idSet);
				}
			}
		} else if (callerType.equals("LOCATION")) {
			String callerIdNumberSite = mDataObj
					.getString("callerIdNumberSite");
			String callerJid = ContactManager.getJidByLocId(mCtx,
					callerIdNumberSite, callerIdNum);
			// If the site and number map to no JID, no message is written.
			if (callerJid != null) {
				newMeetmeleftMsg(chatroomJid, callerJid, callerIdNum);
			}
		} else {
			PhoneMatcherResult result = PhoneMatcher.match(mCtx, callerIdNum,
					true);
			if (result != null) {
				newMeetmeleftMsg(chatroomJid, result.getTargetJid(),
						callerIdNum);
			} else {
				// With no phone match, number 1001 becomes the sender "1001@phonenumber".
				newMeetmeleftMsg(chatroomJid, callerIdNum + "@phonenumber",
						callerIdNum);
			}
		}
	
		
	}
	
	
	/**
	 * Builds a local leave message whose content is the caller's number, sent from the caller to
	 * the current user.
	 */
	private void newMeetmeleftMsg(String chatroomJid, String callerJid,
			String number) {

		String userJid = PreferencesUtil.getUserJid(mCtx);
			
		// Each message gets a new packet id.
		String packetId = ChatRoomManager.genNewPacketId();	
		MsgBean bean = new MsgBean();
		bean.setChatEventId(-1);
		bean.setSyncEventId(-1);
		bean.setChatRoomId(chatroomJid);
		bean.setPacketId(packetId);
		bean.setStatus("R");				
		bean.setFromJid(callerJid);
		bean.setToJid(userJid);
		bean.setContent(number);	
		// 233 when the current user left, 234 for another participant
		bean.setMsgType(callerJid.equals(userJid) ? 233 : 234);	
		bean.setDuration(0);
		bean.setRead(true);
		bean.setPlayed(true);
		bean.setReadCount(0);
		bean.setReaderList(null);
		bean.setLazy(false);
		ChatRoomManager.newChatMsg(mCtx, chatroomJid, bean, false);
		// Change broadcasts are sent only once the old chat event sync has finished.
		if(PreferencesUtil.isSyncOldChatEventDone(mCtx)){
			BroadcastUtil.sendContactHistoryChangedEvent(mCtx);
			BroadcastUtil.sendMsgChangedEvent(UCChatClient.context, chatroomJid);
		}
	}

	/**
	 * Removes this task from the TaskController; run calls it after doAction, including when
	 * doAction failed.
	 */
	private void cleanUp() {
		TaskController.getInstance().removeTask(this);
	}
}
