/*
 * Holds the bookkeeping shared by chat send tasks: the receiver list, a queue status, a timestamp
 * for each stage and a retry counter. It supplies everything ChatUploadTask declares except
 * getInfo and the two action builders, so subclasses that implement that interface add only
 * message building.
 */
package com.torbeto.mobile.ezuc.agent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public abstract class ChatTaskBase {
	/**
	 * Stamped when the object is built; the other stage times stay 0 until a setter records them.
	 */
	private long createTime = System.currentTimeMillis();
	private long enqueueTime = 0;
	private long dequeueTime = 0;
	private long fileUploadingTime = 0;
	private long msgSendingTime = 0;
	private int status = ChatUploadTask.STATUS_ENQUEUE;
	/**
	 * Starts at 1, so the first attempt already counts as one try.
	 */
	private int retryCount = 1;

	protected List<ChatReceiver> chatReceiverList = new ArrayList<ChatReceiver>();

	public List<ChatReceiver> getChatReceiverList() {
		return chatReceiverList;
	}

	public void setChatReceiverList(List<ChatReceiver> chatReceiverList) {
		this.chatReceiverList = chatReceiverList;
	}

	public JSONArray getReceiverJidList() {
		JSONArray array = new JSONArray();
		for (ChatReceiver receiver : chatReceiverList) {
			array.put(receiver.getReceiverJid());
		}
		return array;
	}

	public List<String> getPacketIdList() {
		ArrayList<String> packetIdList = new ArrayList<String>();
		for (ChatReceiver receiver : chatReceiverList) {
			packetIdList.add(receiver.getPacketId());
		}
		return packetIdList;
	}

	/**
	 * Joins the JIDs with commas and no spaces, so receivers a and b give a,b, and an empty list
	 * gives an empty string.
	 */
	public String getReceiverJidStr() {
		StringBuffer b = new StringBuffer();
		for (ChatReceiver receiver : chatReceiverList) {
			if (b.length() != 0) {
				b.append(",");
			}
			b.append(receiver.getReceiverJid());
		}
		return b.toString();
	}

	/**
	 * Marks every receiver whose packet id matches, not just the first one, and returns whether
	 * any matched.
	 */
	public boolean cancelReceiver(String packetId) {
		boolean hasMsg = false;
		for (ChatReceiver receiver : chatReceiverList) {
			if (receiver.getPacketId().equals(packetId)) {
				receiver.setCancel(true);
				hasMsg = true;
			}
		}
		return hasMsg;
	}

	/**
	 * Returns true as soon as one receiver is not cancelled; an empty list gives false.
	 */
	public boolean hasActiveReceiver() {
		for (ChatReceiver receiver : chatReceiverList) {
			if (!receiver.isCancel()) {
				return true;
			}
		}
		return false;
	}

	public long getCreateTime() {
		return createTime;
	}

	public long getDequeueTime() {
		return dequeueTime;
	}

	public void setDequeueTime(long dequeueTime) {
		this.dequeueTime = dequeueTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getEnqueueTime() {
		return enqueueTime;
	}

	public long getFileUploadingTime() {
		return fileUploadingTime;
	}

	public long getMsgSendingTime() {
		return msgSendingTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void setEnqueueTime(long enqueueTime) {
		this.enqueueTime = enqueueTime;
	}

	public void setFileUploadingTime(long fileUploadingTime) {
		this.fileUploadingTime = fileUploadingTime;
	}

	public void setMsgSendingTime(long msgSendingTime) {
		this.msgSendingTime = msgSendingTime;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void increaseTryCount() {
		retryCount++;
	}
}
