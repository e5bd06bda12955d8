/*
 * Describes a text-style message bound for one or more chat receivers and turns it into ActionObj
 * requests. The message holds content plus optional duration, location and title. getMsgAction
 * builds one action per receiver and picks the room or direct endpoint from each JID, while
 * getMultiReceiverMsgAction builds a single action that lists every receiver. Both then call
 * getMessageCommon to copy the shared fields. The receiver list, queue status and timestamps come
 * from ChatTaskBase.
 */
package com.torbeto.mobile.ezuc.agent;

import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.connection.web.ActionObj;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.util.JidUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ChatSendMsgTask extends ChatTaskBase implements ChatUploadTask {
	private String encodeText = null;
	private String originalContent = null;
	/**
	 * Starts at -1, which matches none of the types that getMessageCommon marks for base64
	 * encoding.
	 */
	private int type = -1;
	/**
	 * Duration, latitude, longitude and title use null to mean absent, and getMessageCommon skips
	 * each one that is null.
	 */
	private Long duration=null;
	private Double latitude=null;
	private Double longitude=null;
	private String title = null;
	private String quotePackageId=null;
	/**
	 * Only encodeText is sent as content; originalContent is kept on the task but is not written
	 * to any action in this class.
	 */
	public ChatSendMsgTask(String quotePackageId, List<ChatReceiver> chatReceiverList, String encodeText, String originalContent, int type) {
		this.encodeText = encodeText;
		this.originalContent = originalContent;
		this.type = type;
		this.chatReceiverList = chatReceiverList;
		this.quotePackageId=quotePackageId;
	}
	
	@Override
	public String getInfo() {
		return "ChatMsgTask(" + type + ") to " + this.getReceiverJidStr();
	}

	public String getEncodeText() {
		return encodeText;
	}

	public String getOriginalContent() {
		return originalContent;
	}

	public int getType() {
		return type;
	}

	public void setEncodeText(String encodeText) {
		this.encodeText = encodeText;
	}

	public void setOriginalContent(String originalContent) {
		this.originalContent = originalContent;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Long getDuration() {
		return duration;
	}
	
	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}
	
	public String getTitle() {
		return title;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	@Override
	public List<ActionObj> getMsgAction(Context context) {
		ArrayList<ActionObj> actionList = new ArrayList<ActionObj>();
		// Builds one action per receiver, cancelled or not: conference JIDs use the room endpoint
		// with roomJid, and all others use the direct endpoint with receiverJid.
		for (ChatReceiver receiver : chatReceiverList) {
			ActionObj action = null;
			if (JidUtil.isChatConfJid(receiver.getReceiverJid())) {
				action = new ActionObj("multiChat.sendRoomTextMsg");
				action.setValue("roomJid", receiver.getReceiverJid());
			} else {
				action = new ActionObj("chat.sendTextMsg");
				action.setValue("receiverJid", receiver.getReceiverJid());
			}

			action.setValue("packetId", receiver.getPacketId());

			// A customer receiver gets its session id from CustomerManager, added only when the
			// customer is found and the id is not blank.
			if (JidUtil.isCustomerJid(receiver.getReceiverJid())) {
				LiteCustomer customer = CustomerManager.getCustomerInfo(context, JidUtil.convertKey(receiver.getReceiverJid()));
				if (customer != null && StringUtils.isNotBlank(customer.getSessionId())) {
					action.setValue("sessionId", customer.getSessionId());
				}
			}
			// Unlike the file task, refPacketId is set here in the loop rather than in the shared
			// helper.
			if (StringUtils.isNotBlank(this.quotePackageId)){
				action.setValue("refPacketId", this.quotePackageId);
			}
			
			getMessageCommon(action);

			actionList.add(action);
		}
		return actionList;
	}
	
	@Override
	public ActionObj getMultiReceiverMsgAction(Context context) {
		ActionObj action = new ActionObj("chat.sendMultiTextMsg");

		List<Map<String, Object>> receiverInfoList = new ArrayList<Map<String, Object>>();
		// Each receiver becomes a map with packetId, receiverJid and, when available, sessionId,
		// and the whole list is sent under receiverInfo.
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
		
		if (StringUtils.isNotBlank(this.quotePackageId)){
			action.setValue("refPacketId", this.quotePackageId);
		}
		getMessageCommon(action);

		return action;
	}
	
	/**
	 * Public, unlike the file task's helper; it copies the message fields onto the given action
	 * and returns that same action.
	 */
	public ActionObj getMessageCommon(ActionObj action) {
		// message types 0, 9 and 8 carry base64-encoded content
		boolean encode = (getType() == 0 || getType() == 9
				|| getType() == 8);
		action.setValue("content", getEncodeText());
		action.setValue("type", getType());
		// Each optional field is sent only when it is not null, so a plain text action carries no
		// duration, latitude, longitude or title keys.
		if (getDuration()!=null){
			action.setValue("duration", getDuration());
		}
		if (getLatitude()!=null){
			action.setValue("latitude", getLatitude());
		}
		if (getLongitude()!=null){
			action.setValue("longitude", getLongitude());
		}
		if(getTitle()!=null){
			action.setValue("title", getTitle());
		}
		
		// Example: type 9 gives base64Encode true, while type 1 or the default -1 gives false.
		action.setValue("base64Encode", encode);
		// Lists every field this method may set, plus sessionId, as one comma-separated string,
		// whichever optional fields were actually written.
		action.setValue("paraNoReturn",  "content,type,base64Encode,duration,latitude,longitude,title,sessionId");
		return action;
	}

	@Override
	public String toString() {
		return "ChatSendMsgTask [type=" + type + ", chatReceiverList=" + chatReceiverList + "]";
	}

	public String getQuotePackageId() {
		return quotePackageId;
	}

	public void setQuotePackageId(String quotePackageId) {
		this.quotePackageId = quotePackageId;
	}
	
	
	
}
