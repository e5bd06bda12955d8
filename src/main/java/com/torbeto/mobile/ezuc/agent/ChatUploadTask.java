/*
 * Contract through which chat tasks are moved through queue stages and turned into ActionObj
 * requests, either one per receiver or a single one for all receivers.
 */
package com.torbeto.mobile.ezuc.agent;

import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.connection.web.ActionObj;

import java.util.List;

public interface ChatUploadTask {
	/**
	 * Stage codes in queue order, and each stage has a matching timestamp getter and setter below.
	 */
	public static final int STATUS_ENQUEUE = 0;
	public static final int STATUS_DEQUEUE = 1;
	public static final int STATUS_FILE_UPLOADING = 2;
	public static final int STATUS_MSG_SENDING = 3;

	List<ChatReceiver> getChatReceiverList();

	List<String> getPacketIdList();

	List<ActionObj> getMsgAction(Context context);
	
	ActionObj getMultiReceiverMsgAction(Context context);

	/**
	 * In ChatTaskBase this returns true when at least one receiver with that packet id was found
	 * and marked cancelled.
	 */
	boolean cancelReceiver(String cancelPacketId);

	boolean hasActiveReceiver();

	String getInfo();

	long getCreateTime();

	int getStatus();

	long getDequeueTime();

	long getEnqueueTime();

	long getFileUploadingTime();

	long getMsgSendingTime();

	void setStatus(int status);

	void setDequeueTime(long dequeueTime);

	void setEnqueueTime(long enqueueTime);

	void setFileUploadingTime(long fileUploadingTime);

	void setMsgSendingTime(long msgSendingTime);

	int getRetryCount();

	void increaseTryCount();

}
