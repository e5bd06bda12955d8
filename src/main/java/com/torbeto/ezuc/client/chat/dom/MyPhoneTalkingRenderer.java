/*
 * Renders an outgoing phone-call message into a prepared message template in the chat DOM, on the
 * JavaFX application thread only. The message content is split into lines, and the second and last
 * lines are used. It fills the shared sender fields through the base class. It then renames the
 * template's info, icon, number-text and duration elements to packet-specific ids and writes the
 * number and duration into them.
 */
package com.torbeto.ezuc.client.chat.dom;

import com.torbeto.ezuc.client.chat.DomService;
import com.torbeto.ezuc.client.chat.MessageStatus;
import com.torbeto.ezuc.client.text.ChatTextWriter;
import com.torbeto.mobile.ezuc.bean.Message;

import javafx.application.Platform;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MyPhoneTalkingRenderer extends MyRendererBase {

	public static void render(final DomService domService,
			final Node textNode,
			final Message msg,
			final String myJid,
			final String myName,
			final boolean isMultiRoom,
			final String searchKey,
			final String targetPacketId) throws UCThreadException {
		// DOM changes must happen on the JavaFX application thread, so any other caller gets an
		// exception before anything is modified.
		if (!Platform.isFxApplicationThread()) {
			throw new UCThreadException();
		}
		final String packetId = msg.getPacketId();
		String text = msg.getContent();
		String status = msg.getStatus();

		// The content must hold at least two lines, or terms[1] throws; with exactly two lines the
		// duration is the same string as the phone number.
		String[] terms = text.split("\\n");
		String phoneKey = terms[0];
		String phoneNum = terms[1];
		String duration = terms[terms.length-1];


		MessageStatus msgStatus = DomUtil.convertMsgStatus(status);

		Element textElement = (Element) textNode;
		fillMyCommonData(domService, textElement, myJid, myName, msg, msgStatus, isMultiRoom);
		textElement.setAttribute("phoneRelated", "mt");


		// fill audio info
		final String 		phoneTalkingInfoStorageId = "myMessageInfo_" + packetId;
		// Renaming the template element to a packet-specific id means a later lookup of the plain
		// id no longer finds it, so every element for this message must be filled in this one
		// pass.
		final Element 		elem_audioInfo = domService.getElementById("myMessageInfo");
		elem_audioInfo.setAttribute("id", phoneTalkingInfoStorageId);
		elem_audioInfo.setAttribute("packetId", packetId);
		elem_audioInfo.setAttribute("messageId", String.valueOf(msg.getId())); // messageId for the query of message

		// fill audio icon
		final String 		phoneTalkingIconStorageId = "myMessageIcon_" + packetId;
		final Element 		elem_audioIcon = domService.getElementById("myMessageIcon");
		elem_audioIcon.setAttribute("id", phoneTalkingIconStorageId);
		elem_audioIcon.setAttribute("packetId", packetId);
		// Points the icon at the info element's new id, so the redial click handler can reach the
		// packetId and messageId stored there.
		elem_audioIcon.setAttribute("fileInfoStorageId", phoneTalkingInfoStorageId);
		elem_audioIcon.setAttribute("command", "redialMine");
		domService.addEventListener(elem_audioIcon, "click");

		// fill text message to text area
		final Element 		elem_myPhoneTalkingText = domService.getElementById("myPhoneTalkingText");
		elem_myPhoneTalkingText.setAttribute("id", "myPhoneTalkingText_" + packetId);
		// The phone number goes through the search-key writer so it can be highlighted, unlike the
		// duration, which is appended as plain text.
		ChatTextWriter.writeTextMatchSearchKey(domService, elem_myPhoneTalkingText, phoneNum, searchKey, packetId, targetPacketId);



		// fill text duration
		final Element 		elem_myPhoneTalkingDuration = domService.getElementById("myPhoneTalkingDuration");
		elem_myPhoneTalkingDuration.setAttribute("id", "myPhoneTalkingDuration_" + packetId);
		elem_myPhoneTalkingDuration.appendChild(domService.createTextNode(duration));




	}
}
