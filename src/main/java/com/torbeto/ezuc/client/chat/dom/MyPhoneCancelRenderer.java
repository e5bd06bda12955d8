/*
 * Fills a sender-side cancelled-call message bubble. It splits the message content into lines and
 * writes the phone number through the search-aware writer. It writes the last line as plain reason
 * text and wires the icon to a redialMine click command. The element is also tagged with a
 * phoneRelated attribute. It must run on the JavaFX application thread.
 */
package com.torbeto.ezuc.client.chat.dom;

import com.torbeto.ezuc.client.chat.DomService;
import com.torbeto.ezuc.client.chat.MessageStatus;
import com.torbeto.ezuc.client.text.ChatTextWriter;
import com.torbeto.mobile.ezuc.bean.Message;

import javafx.application.Platform;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MyPhoneCancelRenderer extends MyRendererBase {

	public static void render(DomService domService, Node textNode,
			Message msg, String myJid, String myName, boolean isMultiRoom,
			String searchKey, String targetPacketId) throws UCThreadException {

		if (!Platform.isFxApplicationThread()) {
			throw new UCThreadException();
		}
		
		String packetId = msg.getPacketId();
		String text = msg.getContent();
		String status = msg.getStatus();
		
		//split the content into lines
		String[] terms = text.split("\\n");
		String phoneKey = terms[0]; // currently not used
		String phoneNum	= terms[1];
		String reason = terms[terms.length - 1];

		MessageStatus msgStatus = DomUtil.convertMsgStatus(status);

		Element textElement = (Element) textNode;
		
		fillMyCommonData(domService, textElement, myJid, myName, msg,
				msgStatus, isMultiRoom);
		
		textElement.setAttribute("phoneRelated", "mc");

		String phoneCancelInfoStorageId = "myMessageInfo_" + packetId;

		// information container
		Element elem_audioInfo = domService.getElementById("myMessageInfo");
		elem_audioInfo.setAttribute("id", phoneCancelInfoStorageId);
		elem_audioInfo.setAttribute("packetId", packetId);
		elem_audioInfo.setAttribute("messageId", String.valueOf(msg.getId()));

		String phoneCancelIconStorageId = "myMessageIcon_" + packetId;

		// icon
		Element elem_audioIcon = domService.getElementById("myMessageIcon");
		elem_audioIcon.setAttribute("id", phoneCancelIconStorageId);
		elem_audioIcon.setAttribute("packetId", packetId);
		elem_audioIcon.setAttribute("fileInfoStorageId", phoneCancelInfoStorageId);
		// As in the media renderers, the icon stores the renamed container id next to its
		// redialMine command.
		elem_audioIcon.setAttribute("command", "redialMine");
		domService.addEventListener(elem_audioIcon, "click");
		
		// text
		Element elem_myPhoneCancelText = domService.getElementById("myPhoneCancelText");
		elem_myPhoneCancelText.setAttribute("id", "myPhoneCancelText_" + packetId);
		ChatTextWriter.writeTextMatchSearchKey(domService, elem_myPhoneCancelText,
				phoneNum, searchKey, packetId, targetPacketId);
		
		// reason
		Element elem_myPhoneCancelReason = domService.getElementById("myPhoneCancelReason");
		elem_myPhoneCancelReason.setAttribute("id", "myPhoneCancelReason_" + packetId);
		// The reason is appended as a plain text node, unlike the number, so the search key is not
		// applied to it.
		elem_myPhoneCancelReason.appendChild(domService.createTextNode(reason));
	}
}
