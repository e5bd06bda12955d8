/*
 * Fills a sender-side personal recording message bubble, following the audio layout. After the
 * base-class common fill, it renames the info, icon and duration templates to per-packet ids and
 * wires the icon to a downloadPersonalRecord click command. It then writes a localized recording
 * label followed by the duration. It must run on the JavaFX application thread.
 */
package com.torbeto.ezuc.client.chat.dom;

import com.torbeto.ezuc.client.chat.DomService;
import com.torbeto.ezuc.client.chat.MessageStatus;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.MsgUtil;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.util.CommonUtil;

import javafx.application.Platform;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MyPersonalRecordRenderer extends MyRendererBase {

	public static void render(DomService domService, Node recordNode,
			Message msg, String myJid, String myName, boolean isMultiRoom)
			throws UCThreadException {

		if (!Platform.isFxApplicationThread()) {
			throw new UCThreadException();
		}

		String packetId = msg.getPacketId();
		String status = msg.getStatus();

		MessageStatus msgStatus = DomUtil.convertMsgStatus(status);

		Element recordElement = (Element) recordNode;

		fillMyCommonData(domService, recordElement, myJid, myName, msg,
				msgStatus, isMultiRoom);

		String personalRecordInfoStorageId = "myMessageInfo_" + packetId;

		// audio information container
		Element elem_personalRecordInfo = domService
				.getElementById("myMessageInfo");
		// For example, packet "p3" gives "myMessageInfo_p3". The icon stores this same id as
		// fileInfoStorageId.
		elem_personalRecordInfo.setAttribute("id",
				personalRecordInfoStorageId);
		elem_personalRecordInfo.setAttribute("packetId", packetId);
		elem_personalRecordInfo.setAttribute("messageId",
				String.valueOf(msg.getId()));

		String audioInfoIconId = "myMessageIcon_" + packetId;
		String audioInfoDurationId = "myPersonalRecordDuration_" + packetId;

		// audio icon
		Element elem_personalRecordIcon = domService
				.getElementById("myMessageIcon");
		elem_personalRecordIcon.setAttribute("id", audioInfoIconId);
		elem_personalRecordIcon.setAttribute("packetId", packetId);
		// The icon stores the ids of its container, its own element and the duration element, so
		// each can be found from the click target without another template lookup.
		elem_personalRecordIcon.setAttribute("fileInfoStorageId",
				personalRecordInfoStorageId);
		elem_personalRecordIcon.setAttribute("audioInfoIconId", audioInfoIconId);
		elem_personalRecordIcon.setAttribute("audioInfoDurationId",
				audioInfoDurationId);
		elem_personalRecordIcon.setAttribute("command",
				"downloadPersonalRecord");
		elem_personalRecordIcon.setAttribute("isFromMe", "true");

		domService.addEventListener(elem_personalRecordIcon, "click");

		// audio duration
		Element elem_personalRecordDuration = domService
				.getElementById("myPersonalRecordDuration");
		elem_personalRecordDuration.setAttribute("id",
				audioInfoDurationId);

		// The label is the localized chat_msg_type_recording string, a space, then the duration.
		// The duration comes from MsgUtil.getMsgDuration(msg), not msg.getDuration() as in the
		// audio renderer.
		elem_personalRecordDuration.appendChild(domService
				.createTextNode(I18NUtil
						.getString("chat_msg_type_recording")
						+ " "
						+ CommonUtil.getDurationMilliSeconds(MsgUtil
								.getMsgDuration(msg))));
	}
}
