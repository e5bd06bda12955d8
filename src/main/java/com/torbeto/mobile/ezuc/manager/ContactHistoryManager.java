/*
 * Works with stored chat messages for the contact history list: it clears all chat messages and
 * announces this with two broadcasts, and it lists the ids of conversations that have messages.
 */
package com.torbeto.mobile.ezuc.manager;

import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;

import java.util.List;

public class ContactHistoryManager
{
	public static void clearAllContactHistorys(Context context)
	{
		ChatRoomManager.clearAllChatMsg(context);
		BroadcastUtil.sendContactHistoryChangedEvent(context);
		BroadcastUtil.sendMsgChangedEvent(context);
	}
	
	public static List<String> getAllContactHistory(Context ctx)
	{
		List<String> list = UCDBMessage.findHasMsgChatRoomIds(ctx);
		return list;
	}
	
	/**
	 * Chat room ids come first in the result, followed by the external ids that match the same
	 * key.
	 */
	public static List<String> getContactHistory(Context ctx, String searchKey)
	{
		List<String> list = UCDBMessage.findHasMsgChatRoomIds(ctx, searchKey);
		List<String> exteranl = UCDBMessage.findHasMsgExternalIds(ctx, searchKey);
		list.addAll(exteranl);
		return list;
	}
}
