/*
 * Fills a sender-side location message bubble. After the base-class common fill, it writes the
 * address and the title into the myLocationAddress and myLocationLabel templates, renamed with the
 * packet id. Both elements are clickable with the displayLocation command. An empty value is
 * replaced by a localized default string before it is written. It must run on the JavaFX
 * application thread.
 */
package com.torbeto.ezuc.client.chat.dom;

import com.torbeto.ezuc.client.chat.DomService;
import com.torbeto.ezuc.client.chat.MessageStatus;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.text.ChatTextWriter;
import com.torbeto.ezuc.client.text.MsgTextConverter;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.mobile.ezuc.bean.Message;

import javafx.application.Platform;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MyLocationRenderer extends MyRendererBase {

	public static void render(DomService domService, Node textNode,
			Message msg, String myJid, String myName, boolean isMultiRoom,
			String searchKey, String targetPacketId) throws UCThreadException {

		if (!Platform.isFxApplicationThread()) {
			throw new UCThreadException();
		}

		String packetId = msg.getPacketId();
		String address = msg.getContent();
		String status = msg.getStatus();
		String title = msg.getTitle();

		MessageStatus msgStatus = DomUtil.convertMsgStatus(status);

		Element textElement = (Element) textNode;

		fillMyCommonData(domService, textElement, myJid, myName, msg,
				msgStatus, isMultiRoom);

		// content address
		if (TextUtils.isEmpty(address)) {
			// An empty address is replaced by the localized no-address hint, so the clickable
			// element still gets text.
			address = I18NUtil.getString("chat_location_no_address_hint");
		}

		Element elem_myLocationAddrText = domService
				.getElementById("myLocationAddress");
		elem_myLocationAddrText.setAttribute("id", "myLocationAddress_"
				+ packetId);
		elem_myLocationAddrText.setAttribute("packetId", packetId);
		// Both text elements get a pointer cursor and a click listener with the same
		// displayLocation command, so clicking either one has the same effect.
		elem_myLocationAddrText.setAttribute("style", "cursor:pointer;");
		elem_myLocationAddrText.setAttribute("command", "displayLocation");
		domService.addEventListener(elem_myLocationAddrText, "click");

		// Each ChatTextWriter is built for one target element and carries the search key and
		// target packet id. The title therefore gets its own writer below.
		ChatTextWriter writer1 = new ChatTextWriter(domService,
				elem_myLocationAddrText, packetId, searchKey, targetPacketId);
		MsgTextConverter.convertAndAppendText(address, writer1);

		// content label
		if (TextUtils.isEmpty(title)) {
			// An empty title likewise falls back to the localized location title string.
			title = I18NUtil.getString("chat_msg_type_location_title");
		}

		Element elem_myLocationLabelText = domService.getElementById("myLocationLabel");
		elem_myLocationLabelText.setAttribute("id", "myLocationLabel_" + packetId);
		elem_myLocationLabelText.setAttribute("packetId", packetId);
		elem_myLocationLabelText.setAttribute("style", "cursor:pointer;");
		elem_myLocationLabelText.setAttribute("command", "displayLocation");
		domService.addEventListener(elem_myLocationLabelText, "click");

		ChatTextWriter writer2 = new ChatTextWriter(domService, elem_myLocationLabelText,
				packetId, searchKey, targetPacketId);
		MsgTextConverter.convertAndAppendText(title, writer2);
	}

}
