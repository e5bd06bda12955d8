/*
 * Holds one chat event id, set at construction and never changed afterwards.
 */
package com.torbeto.ezuc.client.bean;

public class ChatDetailLoadTask {

	private long chatEventId;

	public ChatDetailLoadTask(long chatEventId) {
		this.chatEventId = chatEventId;
	}

	public long getChatEventId() {
		return chatEventId;
	}

}
