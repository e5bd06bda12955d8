/*
 * Holds the chat room items chosen in SelectMeetmeItemDialog, which creates it only when the user
 * confirms.
 */
package com.torbeto.ezuc.client.main;

import com.torbeto.ezuc.client.chat.ChatRoomItem;

import java.util.List;

public class SelectMeetmeItemResult {

	private List<ChatRoomItem> participants;

	public List<ChatRoomItem> getParticipants() {
		return participants;
	}

	public void setParticipants(List<ChatRoomItem> participants) {
		this.participants = participants;
	}

}
