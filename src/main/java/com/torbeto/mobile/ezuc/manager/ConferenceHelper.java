/*
 * Decides whether the signed-in user may enter a conference room and, when allowed, asks the
 * server to join the room's chat room, reporting the outcome through a VerifyResult callback. The
 * constructor loads the room and registers a receiver for three broadcast actions, so each
 * instance must later be paired with release. doVerify picks a path from the user's role. A user
 * already in the chat room succeeds at once, while admin, user and member roles join directly,
 * except that non-admins are refused when the room is locked. Otherwise the room's auth type opens
 * a PIN panel or requests the member list from the server. Those answers arrive as broadcasts,
 * store the granted role and call joinConference, and the join-done broadcast finally reports
 * success.
 */
package com.torbeto.mobile.ezuc.manager;

import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.bean.web.LiteConferenceRoomAuthType;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.annotation.MigratedFromMobileApp;
import com.torbeto.ezuc.client.component.GlassPanelCallback;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.BroadcastReceiver;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.IntentFilter;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UserDatabase;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@MigratedFromMobileApp
public class ConferenceHelper {
	private Context mCtx;
	/**
	 * Employee id of the signed-in user, looked up from the user's JID the first time a member
	 * list arrives and reused afterwards.
	 */
	private Long mEmpId;
	/**
	 * Room id given by the caller; it is the key under which a granted role is saved in the user
	 * database.
	 */
	private long mRoomId;
	private IntentFilter mFilter;
	/**
	 * Starts as the value from ConferenceUtil.getRole and is overwritten by the role that PIN or
	 * member-list verification returns.
	 */
	private String mRole;
	private VerifyResult mVerifyCallback;
	private String mRoomName;
	/**
	 * Stays null when the room was not found, so isInChatRoom then returns false.
	 */
	private String mChatRoomId;
	private LiteConferenceRoom mConferenceRoom;
	/**
	 * Set while the PIN panel is shown; its onHide callback sets it back to null.
	 */
	private VerifyPinCodePanel mPanelVerifyPinCode;
	/**
	 * Set when the join-done broadcast for this room arrives, so that neither release nor onHide
	 * treats closing the panel as a cancellation.
	 */
	private boolean pinCodeVerifyDone;
	private VerifyBroadcastReceiver mReceiver;
	
	/**
	 * Role names as they appear in the member-list JSON; handleMemberVerifyCompareResult maps them
	 * to local role names.
	 */
	private class MemberListResult
	{
		private static final String CHAIRMAN = "CHAIRMAN";
		private static final String MANAGER = "MANAGER";
		private static final String MEMBER = "MEMBER";
	}
	
	/**
	 * Dispatches the three actions registered in the constructor; each handler checks that the
	 * event belongs to this room before acting.
	 */
	private class VerifyBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("ezuc.intent.action.event.VERIFY_CONFERENCE_PIN_CODE_RESULT".equals(action))
			{
				handlePinCodeVerifyResult(intent);
			}
			else if("ezuc.intent.action.event.FETCH_CONFERENCE_ROOM_MEMBER_LIST".equals(action))
			{
				handleMemberVerifyCompareResult(intent);
			}
			else if("ezuc.intent.action.event.EXE_CHATROOM_JOIN_DONE".equals(action))
			{
				handleChatRoomJoinResult(context, intent);
			}
		}
	}
	
	/**
	 * verifyOK fires once the user is in the chat room; verifyFailed carries a code from 500 to
	 * 507 together with a log message.
	 */
	public interface VerifyResult
	{
		public void verifyOK();
		
		public void verifyFailed(int errorCode, String errorMsg);
	}
		
	public ConferenceHelper(Context ctx, long roomId, VerifyResult verifyResultCallback)
	{
		mCtx = ctx;
		mVerifyCallback = verifyResultCallback;
		mRoomId = roomId;
		// May return null, in which case the chat room id and name stay null and every broadcast
		// handler ignores its events.
		mConferenceRoom = MeetmeManager.getMeetme(mCtx, roomId);
		if(mConferenceRoom != null)
		{
			mChatRoomId = mConferenceRoom.getChatRoomId();
			mRoomName = mConferenceRoom.getName();
		}
		mFilter = new IntentFilter();
		mFilter.addAction("ezuc.intent.action.event.VERIFY_CONFERENCE_PIN_CODE_RESULT");
		mFilter.addAction("ezuc.intent.action.event.FETCH_CONFERENCE_ROOM_MEMBER_LIST");
		mFilter.addAction("ezuc.intent.action.event.EXE_CHATROOM_JOIN_DONE");
		mReceiver = new VerifyBroadcastReceiver();
		mCtx.registerReceiver(mReceiver, mFilter);
	}
	
	/**
	 * If a PIN panel is still open and no join has completed, it is also told that verification
	 * was cancelled.
	 */
	public void release()
	{
		mCtx.unregisterReceiver(mReceiver);
		if(mPanelVerifyPinCode != null && !pinCodeVerifyDone)
		{
			mPanelVerifyPinCode.verifyPinCodeCancelled();
		}
	}
	
	public void doVerify()
	{
		long userid = PreferencesUtil.getUserId(mCtx);
		// getRole yields admin, a role saved by an earlier verification, user for rooms without
		// auth, or null.
		mRole = ConferenceUtil.getRole(mConferenceRoom, mCtx, userid);
		// A user already among the local chat room participants needs no server check; a blank
		// role defaults to user.
		if(isInChatRoom(mChatRoomId))
		{
			if(TextUtils.isBlank(mRole))
				mRole = "user";
			if(mVerifyCallback != null)
				mVerifyCallback.verifyOK();
		}
		else if("admin".equals(mRole))
		{
			// Admins join without any lock check.
			joinConference();
		}
		else if("user".equals(mRole) || "member".equals(mRole))
		{
			if(mConferenceRoom.isLocked())
			{
				verifyFailed(506,"Room " + mRoomName + " is locked, cannot join.", I18NUtil.getString("conference_notice_join_failed_locked"));
				return;
			}
			joinConference();
		}
		else
		{
			// With no known role, the auth type decides; any type other than PIN_CODE or
			// MEMBER_COMPARE fails with code 507 and shows no toast.
			LiteConferenceRoomAuthType type = mConferenceRoom.getAuthType();
			Long roomid = mConferenceRoom.getRoomId();
			if(type.equals(LiteConferenceRoomAuthType.PIN_CODE))
			{
				showVerifyDialog();
			}
			else if(type.equals(LiteConferenceRoomAuthType.MEMBER_COMPARE))
			{
				// The reply arrives as FETCH_CONFERENCE_ROOM_MEMBER_LIST and is handled by
				// handleMemberVerifyCompareResult.
				WebAgent.getInstance().getConferenceRoomMemberList(roomid);
			}
			else
			{
				verifyFailed(507, "Room " + mRoomName + " got fail authType:" + type.toString(), null);
			}
		}
	}

	/**
	 * Final step of every successful path once a join has been requested. The chatId extra must
	 * match this room's chat room, and the PIN check is marked done before the panel and the
	 * callback are notified.
	 */
	private void handleChatRoomJoinResult(Context context, Intent intent)
	{
		String chatRoomId = intent.getStringExtra("chatId");
		if(mConferenceRoom == null || !mConferenceRoom.getChatRoomId().equals(chatRoomId))
		{
			return ;
		}
		final String doneInfo = String.format(I18NUtil.getString("conference_notice_join_done"), mConferenceRoom.getName());
		ToastUtil.show(context, doneInfo, 10);
		pinCodeVerifyDone = true;
		if(mPanelVerifyPinCode != null)
			mPanelVerifyPinCode.verifyPinCodeSucceed(doneInfo);
		if(mVerifyCallback != null)
			mVerifyCallback.verifyOK();
	}
	
	/**
	 * Finds the signed-in user's entry in the returned JSON array and maps its role: CHAIRMAN or
	 * MANAGER become admin, MEMBER becomes member, and any other non-blank value is kept as it is.
	 * For example, an entry whose employeeId equals mEmpId and whose role is MANAGER yields admin,
	 * which may join even a locked room.
	 */
	private void handleMemberVerifyCompareResult(Intent intent)
	{
		try 
		{
			long roomId = intent.getLongExtra("roomId", -1);
			if(mConferenceRoom == null || mConferenceRoom.getRoomId() != roomId)
			{
				return ;
			}
			int retCode = intent.getIntExtra("returnCode", -1);
			if(retCode != 0)
			{
				verifyFailed(500,"Check room " + mRoomName + " member list, reutn code is " + retCode);
				return ;
			}
			String obj = intent.getStringExtra("jsonData");
			Log.i(getClass().getSimpleName(), "VERIFY_MEMBER_LIST_EVENTR obj:" + obj);
			String role = null;
			if(mEmpId == null)
			{
				String jid = PreferencesUtil.getUserJid(mCtx);
				mEmpId = UCDBContact.getEmpIdByJid(mCtx, jid);
			}
			JSONArray jarr = new JSONArray(obj);
			int length = jarr.length();
			for (int i = 0; i < length; i++)
			{
				JSONObject json = (JSONObject)jarr.get(i);
				long empid = json.getLong("employeeId");
				if(mEmpId == empid)
				{
					role = json.getString("role");
					break;
				}
			}
			// A blank role here means the user had no entry in the list, or that entry's role was
			// blank.
			if(TextUtils.isBlank(role))
			{
				verifyFailed(501,"Check room " + mRoomName + " member list, role is empty.");
				return ;
			}
			if(MemberListResult.CHAIRMAN.equals(role) || MemberListResult.MANAGER.equals(role))
			{
				role = "admin";
			}
			else if(MemberListResult.MEMBER.equals(role))
			{
				role = "member";
			}
			mRole = role;
			if(mConferenceRoom.isLocked() && !"admin".equals(mRole))
			{
				verifyFailed(502,"Check room " + mRoomName + " member list, room is locked, no permission to join.", I18NUtil.getString("conference_notice_join_failed_locked"));
				return;
			}
			UserDatabase database = UserDatabase.getDB(mCtx);
			// Saving the role lets a later getRole for this room return it without verifying
			// again; the code treats -1 as a failed insert.
			long id = database.insertConferenceRoleInfo(role, mRoomId);
			if(id == -1)
			{
				verifyFailed(503,"Check room " + mRoomName + " member list, save role failed.");
				return;
			}
			
			joinConference();
		} 
		catch (JSONException e)
		{
			Log.e(getClass().getSimpleName(), "VERIFY_MEMBER_LIST fail!:", e);
			verifyFailed(504,"Check room " + mRoomName + " member list, save role failed.");
		}
	}
	
	/**
	 * A blank or null alertMsg skips the toast, as the cancel path and the bad-auth-type path do;
	 * the callback is told in every case.
	 */
	private void verifyFailed(int errorCode, String errorMsg, String alertMsg)
	{
		Log.e(getClass().getSimpleName(), errorMsg);
		if(StringUtils.isNotBlank(alertMsg))
		{
			ToastUtil.showErrorShort(alertMsg);
		}
		if(mVerifyCallback != null)
			mVerifyCallback.verifyFailed(errorCode, errorMsg);
	}
	
	/**
	 * Shows the generic join-failed text as the toast.
	 */
	private void verifyFailed(int errorCode, String errorMsg)
	{
		verifyFailed(errorCode, errorMsg, I18NUtil.getString("conference_notice_join_failed_unknown"));
	}
	
	/**
	 * The result field holds either fail or the role granted by the PIN. Failures are shown only
	 * on the panel and do not call verifyFailed. The callback learns of a failure only when the
	 * panel is hidden without a join, which reports code 505.
	 */
	private void handlePinCodeVerifyResult(Intent intent)
	{
		try 
		{
			long roomId = intent.getLongExtra("roomId", -1);
			if(mConferenceRoom == null || mConferenceRoom.getRoomId() != roomId)
			{
				return ;
			}
			int retCode = intent.getIntExtra("returnCode", -1);
			if(retCode != 0)
			{
				showPinCodeGeneralFailedError();
				return ;
			}
			String obj = intent.getStringExtra("jsonData");
			Log.i(getClass().getSimpleName(), "VERIFY_PIN_CODE_EVENT:" + obj);
			JSONObject json = new JSONObject(obj);
			String role = json.getString("result");
			if("fail".equals(role))
			{
				showPinCodeGeneralFailedError();
				return ;
			}
			mRole = role;
			if(mConferenceRoom.isLocked() && !"admin".equals(mRole))
			{
				showPinCodeFailedError(I18NUtil.getString("conference_notice_join_failed_locked"));
				return ;
			}
			UserDatabase database = UserDatabase.getDB(mCtx);
			long id = database.insertConferenceRoleInfo(role, mRoomId);
			if(id == -1)
			{
				Log.e(getClass().getSimpleName(), " insert fail!:" + id);
				showPinCodeGeneralFailedError();
				return;
			}
			
			joinConference();
		} 
		catch (JSONException e)
		{
			showPinCodeGeneralFailedError();
		}
	}
	
	/**
	 * Logs in every case, but shows nothing when the panel has already been hidden.
	 */
	private void showPinCodeFailedError(String msg)
	{
		Log.e(getClass().getSimpleName(), "VERIFY_PIN_CODE_FAILED: " + msg);
		if(mPanelVerifyPinCode != null)
		{
			mPanelVerifyPinCode.verifyPinCodeFailed(msg);
		}
	}
	
	private void showPinCodeGeneralFailedError()
	{	
		showPinCodeFailedError(I18NUtil.getString("conference_notice_pin_error"));
	}
	
	/**
	 * Closing the panel before the join has completed ends verification with code 505.
	 */
	private void showVerifyDialog()
	{
		mPanelVerifyPinCode = new VerifyPinCodePanel(mRoomId);
		UCChatClient.getInstance().showGlassPanel(mPanelVerifyPinCode, true, new GlassPanelCallback() {
			@Override
			public void onHide()
			{
				mPanelVerifyPinCode = null;
				if(!pinCodeVerifyDone)
				{
					verifyFailed(505, "Room " + mRoomName + " pin code verify cancelled.", null);
				}
			}
		});
		mPanelVerifyPinCode.focusTextField();
	}
	
	/**
	 * A blank id counts as not joined; otherwise the local chat room participant data decides.
	 */
	private boolean isInChatRoom(String chatRoomId)
	{
		if(TextUtils.isNotBlank(chatRoomId))
		{
			return UCDBChatRoom.hasParticipants(mCtx, chatRoomId);
		}
		return false;
	}
	
	/**
	 * Only sends the request; success arrives later as the EXE_CHATROOM_JOIN_DONE broadcast.
	 */
	private void joinConference()
	{
		WebAgent.getInstance().joinChatRoom(mChatRoomId);
	}
	
	@Override
	protected void finalize()
	{
		Log.i(ConferenceHelper.class.getSimpleName(), "finalize conference helper for room " + mRoomName);
	}
}
