/*
 * Describes a file message bound for one or more chat receivers and turns it into ActionObj
 * requests. The constructor and setters fill in the file metadata. getMsgAction builds one action
 * per receiver and picks a room or direct endpoint from each JID, while getMultiReceiverMsgAction
 * packs every receiver into a single action. Both paths finish with getFileCommon, which copies
 * the shared file fields, so the metadata must be set before either is called. The receiver list,
 * queue status and timestamps come from ChatTaskBase.
 */
package com.torbeto.mobile.ezuc.agent;

import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.connection.web.ActionObj;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ChatSendFileTask extends ChatTaskBase implements ChatUploadTask {
	protected String fileName;
	protected String mimeType;
	protected long fileSize;
	protected String thumbnail;
	protected int msgType;
	/**
	 * Boxed so null can mean no duration, in which case getFileCommon sends fileSize as the
	 * duration instead.
	 */
	protected Long duration;
	protected String fileDownloadUrl;
	/**
	 * Packet id of a quoted message; when it is null or blank, no refPacketId is sent.
	 */
	private String quotePackageId=null;
	protected String fileExtraInfo; 
	/**
	 * Leaves every field at its default, so quotePackageId is null and no mime type is derived.
	 */
	protected ChatSendFileTask() {}
	
	public ChatSendFileTask(String quotePackageId, List<ChatReceiver> chatReceiverList, String fileName, long fileSize, String thumbnail, int msgType) {
		this.fileName = fileName;
		// The mime type is derived only here, and setFileName does not update it, so call
		// setMimeType as well when renaming the file.
		this.mimeType = FileUtil.getFileMimeType(this.fileName);
		this.fileSize = fileSize;
		this.thumbnail = thumbnail;
		this.msgType = msgType;
		this.chatReceiverList = chatReceiverList;
		this.quotePackageId=quotePackageId;
	}
	
	@Override
	public String getInfo() {
		return "ChatFileTask(" + msgType + ") to " + this.getReceiverJidStr();
	}
	
	public String getThumbnail() {
		return thumbnail;
	}
	
	public int getMsgType() {
		return msgType;
	}
	
	public String getFileDownloadUrl() {
		return fileDownloadUrl;
	}
	
	
	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
	
	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}
	
	public void setFileDownloadUrl(String fileDownloadUrl) {
		this.fileDownloadUrl = fileDownloadUrl;
	}

	public String getFileName() {
		return fileName;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	
	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	
	public Long getDuration() {
		return duration;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}


	@Override
	public List<ActionObj> getMsgAction(Context context) {
		ArrayList<ActionObj> actionList = new ArrayList<ActionObj>();
		// Every receiver in the list gets its own action, because the cancel flag is not checked
		// here.
		for (ChatReceiver receiver : chatReceiverList) {
			ActionObj action = null;
			// Conference JIDs go to the room endpoint under roomJid, and all other JIDs go to the
			// direct endpoint under receiverJid.
			if (JidUtil.isChatConfJid(receiver.getReceiverJid())) {
				action = new ActionObj("multiChat.sendRoomFileMsg");
				action.setValue("roomJid", receiver.getReceiverJid());
			} else {
				action = new ActionObj("chat.sendFileMsg");
				action.setValue("receiverJid", receiver.getReceiverJid());
			}

			action.setValue("packetId", receiver.getPacketId());

			// For a customer JID the session id is looked up through CustomerManager, and it is
			// added only when the customer exists and the id is not blank.
			if (JidUtil.isCustomerJid(receiver.getReceiverJid())) {
				LiteCustomer customer = CustomerManager.getCustomerInfo(context, JidUtil.convertKey(receiver.getReceiverJid()));
				if (customer != null && StringUtils.isNotBlank(customer.getSessionId())) {
					action.setValue("sessionId", customer.getSessionId());
				}
			}
			getFileCommon(action);

			actionList.add(action);
		}
		return actionList;
	}
	
	@Override
	public ActionObj getMultiReceiverMsgAction(Context context) {
		ActionObj action = new ActionObj("chat.sendMultiFileMsg");

		List<Map<String, Object>> receiverInfoList = new ArrayList<Map<String, Object>>();
		for (ChatReceiver receiver : chatReceiverList) {
			Map<String, Object> receiverMap = new HashMap<String, Object>();
			receiverMap.put("packetId", receiver.getPacketId());
			receiverMap.put("receiverJid", receiver.getReceiverJid());

			if (JidUtil.isCustomerJid(receiver.getReceiverJid())) {
				LiteCustomer customer = CustomerManager.getCustomerInfo(context, JidUtil.convertKey(receiver.getReceiverJid()));
				if (customer != null && StringUtils.isNotBlank(customer.getSessionId())) {
					receiverMap.put("sessionId", customer.getSessionId());
				}
			}
			receiverInfoList.add(receiverMap);
		}
		action.setValue("receiverInfo", receiverInfoList);
		
		// getFileCommon writes refPacketId again with the same value, so its value is the same
		// either way.
		if (StringUtils.isNotBlank(this.quotePackageId)){
			action.setValue("refPacketId", this.quotePackageId);
		}

		getFileCommon(action);

		return action;
	}
	
	/**
	 * Writes the fields shared by the single-receiver and multi-receiver actions onto the given
	 * action and returns that same object.
	 */
	private ActionObj getFileCommon(ActionObj action) {
		action.setValue("fileName", getFileName());
		action.setValue("fileSize", getFileSize());
		// A thumbnail that is null, empty or only whitespace is replaced by the literal nodata, so
		// fileContent is always present.
		if (StringUtils.isNotBlank(getThumbnail())) {
			action.setValue("fileContent", getThumbnail());
		} else {
			action.setValue("fileContent", "nodata");
		}
		// Unlike mimeType and fileExtraInfo, the download URL is written without a blank check.
		action.setValue("fileDownloadURL", getFileDownloadUrl());
		action.setValue("type", getMsgType());
		if (StringUtils.isNotBlank(getMimeType())) {
			action.setValue("mimeType", getMimeType());
		} 
		if (StringUtils.isNotBlank(getFileExtraInfo())) {
			action.setValue("fileExtraInfo", getFileExtraInfo());
		} 
		// Example: with duration unset and fileSize 2048, duration is sent as 2048.
		if (getDuration() != null) {
			action.setValue("duration", getDuration());
		} else {
			action.setValue("duration", getFileSize());
		}
		if (StringUtils.isNotBlank(this.quotePackageId)){
			action.setValue("refPacketId", this.quotePackageId);
		}
		// Names fileName, fileSize, fileContent, fileDownloadURL, type, duration and sessionId as
		// one comma-separated string; mimeType, fileExtraInfo and refPacketId are not in it.
		action.setValue("paraNoReturn", "fileName,fileSize,fileContent,fileDownloadURL,type,duration,sessionId");
		return action;
	}
	
	public String getFileExtraInfo() {
		return fileExtraInfo;
	}

	public void setFileExtraInfo(String fileExtraInfo) {
		this.fileExtraInfo = fileExtraInfo;
	}

	@Override
	public String toString() {
		return "ChatSendFileTask [fileName=" + fileName + ", fileSize=" + fileSize + ", chatReceiverList=" + chatReceiverList + "]";
	}

	public String getQuotePackageId() {
		return quotePackageId;
	}

	public void setQuotePackageId(String quotePackageId) {
		this.quotePackageId = quotePackageId;
	}
	

	
}
