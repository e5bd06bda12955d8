/*
 * Fills a sender-side audio message bubble from a Message. After the shared base-class fill, it
 * takes the template elements with ids myMessageInfo, myMessageIcon and myAudioDuration, gives
 * each a per-packet id, wires the icon to a downloadAudio click command and writes the formatted
 * duration. It must run on the JavaFX application thread, and the templates must be in the DOM
 * when it is called.
 */
package com.torbeto.ezuc.client.chat.dom;

import com.torbeto.ezuc.client.chat.DomService;
import com.torbeto.ezuc.client.chat.MessageStatus;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.util.CommonUtil;

import javafx.application.Platform;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MyAudioRenderer extends MyRendererBase {

	public static void render(DomService domService, Node audioNode,
			Message msg, String myJid, String myName, boolean isMultiRoom)
			throws UCThreadException {

		if (!Platform.isFxApplicationThread()) {
			throw new UCThreadException();
		}

		long audioDuration = msg.getDuration();
		String packetId = msg.getPacketId();
		String status = msg.getStatus();

		MessageStatus msgStatus = DomUtil.convertMsgStatus(status);

		Element audioElement = (Element) audioNode;

		fillMyCommonData(domService, audioElement, myJid, myName, msg,
				msgStatus, isMultiRoom);

		String audioInfoStorageId = "myMessageInfo_" + packetId;

		// audio information container
		Element elem_audioInfo = domService.getElementById("myMessageInfo");
		// Renaming replaces the template id with a per-packet id, e.g. packet "p7" gives
		// "myMessageInfo_p7", so a later lookup of "myMessageInfo" no longer returns this element.
		elem_audioInfo.setAttribute("id", audioInfoStorageId);
		elem_audioInfo.setAttribute("packetId", packetId);
		elem_audioInfo.setAttribute("messageId", String.valueOf(msg.getId()));

		String audioInfoIconId = "myMessageIcon_" + packetId;
		String audioInfoDurationId = "myAudioDuration_" + packetId;

		// audio icon
		Element elem_audioIcon = domService.getElementById("myMessageIcon");
		elem_audioIcon.setAttribute("id", audioInfoIconId);
		elem_audioIcon.setAttribute("packetId", packetId);
		elem_audioIcon.setAttribute("fileInfoStorageId", audioInfoStorageId);
		// The icon stores the ids of its container, its own element and the duration element, so
		// all three can be found from the click target alone.
		elem_audioIcon.setAttribute("audioInfoIconId", audioInfoIconId);
		elem_audioIcon.setAttribute("audioInfoDurationId", audioInfoDurationId);
		elem_audioIcon.setAttribute("command", "downloadAudio");
		domService.addEventListener(elem_audioIcon, "click");

		// audio duration
		Element elem_audioDuration = domService
				.getElementById("myAudioDuration");
		elem_audioDuration.setAttribute("id", audioInfoDurationId);

		// Text comes from msg.getDuration() formatted by CommonUtil.getDurationMilliSeconds.
		elem_audioDuration.appendChild(domService
				.createTextNode(CommonUtil
						.getDurationMilliSeconds(audioDuration)));
	}

}
