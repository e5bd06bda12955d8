/*
 * Holds one recipient of a chat send: the receiver's JID, a packet id, and a cancel flag. Each
 * receiver gets its own packet id at construction, which tasks use to find and cancel single
 * messages.
 */
package com.torbeto.mobile.ezuc.agent;

import com.torbeto.mobile.ezuc.manager.ChatRoomManager;

public class ChatReceiver {
	
	private String packetId;
	private String receiverJid;
	private boolean cancel;
	
	public ChatReceiver(String receiverJid) {
		this.receiverJid = receiverJid;
		// Every new receiver gets a fresh id from ChatRoomManager; setPacketId can replace it
		// later.
		this.packetId = ChatRoomManager.genNewPacketId();
	}

	public String getPacketId() {
		return packetId;
	}

	public String getReceiverJid() {
		return receiverJid;
	}

	public void setPacketId(String packetId) {
		this.packetId = packetId;
	}

	public void setReceiverJid(String receiverJid) {
		this.receiverJid = receiverJid;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	@Override
	public String toString() {
		return "ChatReceiver [packetId=" + packetId + ", receiverJid="
				+ receiverJid + ", cancel=" + cancel + "]";
	}

	
}
