/*
 * Orders chat room entries with null entries first, then rooms flagged on-top, then the rest by
 * last message time with the newest first.
 */
package com.torbeto.ezuc.client.sorter;

import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;

import java.util.Comparator;

public class ChatRoomMsgTimeSorter implements Comparator<ChatRoomInfo> {	
	@Override
	public int compare(ChatRoomInfo chatRoomInfo1, ChatRoomInfo chatRoomInfo2) {
		if (chatRoomInfo1 == null && chatRoomInfo2 != null) {
			return -1;
		} else if (chatRoomInfo1 != null && chatRoomInfo2 == null) {
			return 1;
		} else if (chatRoomInfo1 == null && chatRoomInfo2 == null) {
			return 0;
		}

		if (chatRoomInfo1.isOnTop() && !chatRoomInfo2.isOnTop()) {			
			return -1;
		} else if (!chatRoomInfo1.isOnTop() && chatRoomInfo2.isOnTop()) {
			return 1;
		}
		
		long lastTime1 = chatRoomInfo1.getLastMsgTime();
		long lastTime2 = chatRoomInfo2.getLastMsgTime();

		// Descending time order: a room whose last time is 200 returns -1 against one at 100, so
		// it is placed earlier.
		if ((lastTime1 - lastTime2) > 0) {
			return -1;
		} else if (lastTime1 == lastTime2) {
			return 0;
		} else {
			return 1;
		}

	}
	
}
