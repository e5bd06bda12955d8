/*
 * Renders an incoming voicemail into its template elements, and must run on the JavaFX application
 * thread. Each template element gets a packet-specific id. The icon carries the ids of the info
 * element, itself and the duration label, so the downloadVoiceMail click handler can reach all
 * three. An unplayed marker is appended only while the message is unplayed.
 */
package com.torbeto.ezuc.client.chat.dom;

import com.torbeto.ezuc.client.chat.DomService;
import com.torbeto.ezuc.client.chat.MessageResource;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.MsgUtil;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.util.CommonUtil;

import javafx.application.Platform;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OtherVoicemailRenderer extends OtherRendererBase {

	/**
	 * Throws UCThreadException off the FX thread. There are no search parameters, since no message
	 * text is written.
	 */
	public static void render(DomService domService, Node textNode, Message msg, String otherJid, String otherName) throws UCThreadException {
		if (!Platform.isFxApplicationThread()) {
			throw new UCThreadException();
		}
		String packetId = msg.getPacketId();
		Element textElement = (Element) textNode;

		fillOtherCommonData(domService, textElement, otherJid, otherName, msg);
		
		String voiceMailInfoStorageId = "otherMessageInfo_" + packetId;
		
		Element elem_voiceMailInfo = domService.getElementById("otherMessageInfo");
		elem_voiceMailInfo.setAttribute("id", voiceMailInfoStorageId);
		elem_voiceMailInfo.setAttribute("packetId", packetId);
		elem_voiceMailInfo.setAttribute("messageId", String.valueOf(msg.getId()));

		// Precomputed because the same ids are set both on their elements and as attributes on the
		// icon.
		String audioInfoIconId = "otherMessageIcon_" + packetId;
		String audioInfoDurationId = "otherVoiceMailDuration_" + packetId;
		
		Element elem_voiceMailIcon = domService.getElementById("otherMessageIcon");
		elem_voiceMailIcon.setAttribute("id", audioInfoIconId);
		elem_voiceMailIcon.setAttribute("packetId", packetId);
		elem_voiceMailIcon.setAttribute("fileInfoStorageId", voiceMailInfoStorageId);
		elem_voiceMailIcon.setAttribute("audioInfoIconId", audioInfoIconId);
		elem_voiceMailIcon.setAttribute("audioInfoDurationId", audioInfoDurationId);
		elem_voiceMailIcon.setAttribute("command", "downloadVoiceMail");
		elem_voiceMailIcon.setAttribute("isFromMe", "false");
		domService.addEventListener(elem_voiceMailIcon, "click");
		
		Element elem_voiceMailName = domService.getElementById("otherVoiceMailName");
		elem_voiceMailName.setAttribute("id", "otherVoiceMailName_" + packetId);
		// The name label is always the localized voicemail label, never a file name.
		elem_voiceMailName.appendChild(domService.createTextNode(I18NUtil.getString("chat_msg_type_voicemail")));
		
		Element elem_voiceMailDuration = domService.getElementById("otherVoiceMailDuration");
		elem_voiceMailDuration.setAttribute("id", audioInfoDurationId);
		// Duration comes from MsgUtil.getMsgDuration, not directly from the message's duration
		// field as in the video renderer.
		elem_voiceMailDuration.appendChild(domService.createTextNode(CommonUtil.getDurationMilliSeconds(MsgUtil.getMsgDuration(msg))));
		
		if (!msg.isPlayed()) {
			// marker shown until the voicemail has been played
			Element otherAudioUnplayIcon = domService.createElement("img");
			otherAudioUnplayIcon.setAttribute("id", "otherVoicemailUnplayIcon_" + packetId);
			otherAudioUnplayIcon.setAttribute("src", MessageResource.audioUnplayIconURI);
			otherAudioUnplayIcon.setAttribute("style", "width:12px; height:12px;");
			// The marker goes inside the info element with a per-packet id, so it can be located
			// and removed by packet.
			elem_voiceMailInfo.appendChild(otherAudioUnplayIcon);
		}
	}
	
}
