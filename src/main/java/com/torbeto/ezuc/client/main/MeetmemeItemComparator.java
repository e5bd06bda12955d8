/*
 * Orders ChatRoomItem objects by title with String.compareTo. Items that are not ChatRoomMember
 * count as having an empty title, so they sort before any member with a non-empty title.
 */
package com.torbeto.ezuc.client.main;

import com.torbeto.ezuc.client.chat.ChatRoomItem;
import com.torbeto.ezuc.client.chat.ChatRoomMember;

import java.util.Comparator;

class MeetmemeItemComparator implements Comparator<ChatRoomItem> {

	@Override
	public int compare(ChatRoomItem lc1, ChatRoomItem lc2) {
		String title1 = "";
		if (lc1 instanceof ChatRoomMember)
			title1 = ((ChatRoomMember) lc1).getTitle();

		String title2 = "";
		if (lc2 instanceof ChatRoomMember)
			title2 = ((ChatRoomMember) lc2).getTitle();

		return title1.compareTo(title2);
	}
}
