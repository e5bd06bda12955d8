/*
 * Static access rules for conference rooms: whether a room's join button is offered, whether a
 * user is the room's manager or a chairman, and which role a user already holds. ConferenceHelper
 * relies on getRole to choose its verification path.
 */
package com.torbeto.mobile.ezuc.manager;

import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.bean.web.LiteConferenceRoomAuthType;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.db.UserDatabase;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.List;
import java.util.Map;

public class ConferenceUtil
{
	/**
	 * Admins always see the button. A PIN room always shows it because the lock is checked only
	 * after the PIN. NONE and MEMBER_COMPARE rooms hide the button when locked, and any other auth
	 * type hides it.
	 */
	public static boolean isShowJoinBtn(LiteConferenceRoom confRoom)
	{
		long userId = PreferencesUtil.getUserId(UCChatClient.context);
		boolean isAdmin = isConferenceAdmin(confRoom, userId);
		if(isAdmin)
			return true;
		LiteConferenceRoomAuthType type = confRoom.getAuthType();
		if(type == LiteConferenceRoomAuthType.NONE)
		{
			return !confRoom.isLocked();
		}
		if(type == LiteConferenceRoomAuthType.PIN_CODE)
		{
			//don't care about whether it locked or not
			return true;
		}
		if(type == LiteConferenceRoomAuthType.MEMBER_COMPARE)
		{
			return !confRoom.isLocked();
		}
		//has no join permission
		return false;
	}
	
	/**
	 * Checks the manager id first and then each chairman id; a null room, a null manager id or a
	 * null chairman list fall through to false.
	 */
	public static boolean isConferenceAdmin(LiteConferenceRoom meetmeRoom, long userid)
	{
		if(meetmeRoom == null)
			return false;
		if(meetmeRoom.getManagerId() != null && meetmeRoom.getManagerId() == userid)
			return true;
		List<Long> chairmainIdList = meetmeRoom.getChairmanIds();
		if(chairmainIdList != null)
		{
			for (int i = 0, size=chairmainIdList.size(); i < size; i++)
			{
				Long chairdbid = chairmainIdList.get(i);
				if(chairdbid == userid)
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks in this order: null when the room has no chat room id, then admin, then a role saved
	 * by an earlier verification, then user for auth type NONE, and otherwise null. A null result
	 * makes ConferenceHelper.doVerify fall through to auth-type verification.
	 */
	public static String getRole(LiteConferenceRoom meetmeRoom, Context ctx, long userid)
	{
		String chatRoomId = meetmeRoom.getChatRoomId();
		if(chatRoomId == null)
		{
			ToastUtil.debug(ctx, "ChatRoomId is null !!", 20);
			return null;
		}
			
		long roomid = meetmeRoom.getRoomId();
		boolean admin = isConferenceAdmin(meetmeRoom, userid);
		if(admin)
		{
			return "admin";
		}
		UserDatabase database = UserDatabase.getDB(ctx);
		Map<String, Object> value = database.queryConferenceRoleInfo(roomid);
		String roleValue = null;
		if(value != null)
			roleValue = (String)value.get("role");
		if(TextUtils.isNotBlank(roleValue))
			return roleValue;
		LiteConferenceRoomAuthType type = meetmeRoom.getAuthType();
		if(type == LiteConferenceRoomAuthType.NONE)
		{
			return "user";
		}
		return null;
	}
}
