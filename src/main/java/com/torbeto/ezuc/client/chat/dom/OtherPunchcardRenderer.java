/*
 * Renders a punch card message from another person, and only runs on the JavaFX application
 * thread. The card has three parts: the address taken from the message content, a label taken from
 * the message title, and the server time. Empty address and title values are replaced with
 * localized hint strings. Each part gets an id suffixed with the packet id, a pointer cursor, and
 * the click command displayLocation, so any of the three fires the same command. The address and
 * label are passed through MsgTextConverter into ChatTextWriter instances bound to the search key
 * and target packet id. The time is appended as a plain text node.
 */
package com.torbeto.ezuc.client.chat.dom;

import com.torbeto.ezuc.client.chat.DomService;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.text.ChatTextWriter;
import com.torbeto.ezuc.client.text.MsgTextConverter;
import com.torbeto.ezuc.client.util.DateTimeUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.mobile.ezuc.bean.Message;

import javafx.application.Platform;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class OtherPunchcardRenderer extends OtherRendererBase
{
	public static void render(DomService domService, Node textNode, Message msg, String otherJid, String otherName, String searchKey, String targetPacketId) throws UCThreadException
	{
		if (! Platform.isFxApplicationThread())
			throw new UCThreadException();
		
		String packetId = msg.getPacketId();
        
        String address = msg.getContent();
        String title = msg.getTitle();
        
        Element textElement = (Element)textNode;
		fillOtherCommonData(domService, textElement, otherJid, otherName, msg);
        
		// An empty address is replaced by a localized hint before it is written, so the element is
		// never left blank.
		if (TextUtils.isEmpty(address))
			address = I18NUtil.getString("chat_punchcard_no_address_hint");
		
		// The address, label and time elements are each set up the same way, with the packet id
		// attribute, a pointer cursor and a click listener for displayLocation.
		Element elem_otherPunchCardAddrText = domService.getElementById("otherPunchCardAddress");
		elem_otherPunchCardAddrText.setAttribute("id", "otherPunchCardAddress_" + packetId);
        elem_otherPunchCardAddrText.setAttribute("packetId", packetId);
        elem_otherPunchCardAddrText.setAttribute("style", "cursor:pointer;");
        elem_otherPunchCardAddrText.setAttribute("command", "displayLocation");
        domService.addEventListener(elem_otherPunchCardAddrText, "click");
        
        // Each text element gets its own ChatTextWriter, because a writer is bound to one target
        // element; the same packet id, search key and target packet id are passed to each.
        ChatTextWriter writer = new ChatTextWriter(domService, elem_otherPunchCardAddrText, packetId, searchKey, targetPacketId);
        MsgTextConverter.convertAndAppendText(address, writer);
		
		// As with the address, an empty title is replaced by a localized default label.
		if (TextUtils.isEmpty(title))
			title = I18NUtil.getString("chat_msg_type_punch_card_title");
		
		Element elem_otherPunchCardLabelText = domService.getElementById("otherPunchCardLabel");
		elem_otherPunchCardLabelText.setAttribute("id", "otherPunchCardLabel_" + packetId);
        elem_otherPunchCardLabelText.setAttribute("packetId", packetId);
        elem_otherPunchCardLabelText.setAttribute("style", "cursor:pointer;");
        elem_otherPunchCardLabelText.setAttribute("command", "displayLocation");
        domService.addEventListener(elem_otherPunchCardLabelText, "click");
        
        ChatTextWriter writer1 = new ChatTextWriter(domService, elem_otherPunchCardLabelText, packetId, searchKey, targetPacketId);
        MsgTextConverter.convertAndAppendText(title, writer1);
		
		Element elem_otherPunchCardTimeText = domService.getElementById("otherPunchCardTime");
        elem_otherPunchCardTimeText.setAttribute("id", "otherPunchCardTime_" + packetId);
        elem_otherPunchCardTimeText.setAttribute("packetId", packetId);
        elem_otherPunchCardTimeText.setAttribute("style", "cursor:pointer;");
        elem_otherPunchCardTimeText.setAttribute("command", "displayLocation");
        domService.addEventListener(elem_otherPunchCardTimeText, "click");
        
        // The time comes from the message's server time, formatted by DateTimeUtil.getTimeStr with
        // style 2, which is the same call the base uses for the header time.
        Text txtTime = domService.createTextNode(DateTimeUtil.getTimeStr(msg.getServerTime(), 2));
        elem_otherPunchCardTimeText.appendChild(txtTime);
	}
}
