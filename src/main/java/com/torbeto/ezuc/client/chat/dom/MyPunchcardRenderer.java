/*
 * Renders an outgoing punch-card message into a prepared template, on the JavaFX application
 * thread only. After the shared sender fields are filled by the base class, three template
 * elements are renamed to packet-specific ids and given text: the address, a title and the server
 * time. The address falls back to a localized hint when empty. The title always comes from a
 * localized string. All three elements carry the same packetId and "displayLocation" command and
 * get a click listener, so clicking any part of the card raises the same action for this message.
 */
package com.torbeto.ezuc.client.chat.dom;

import com.torbeto.ezuc.client.chat.DomService;
import com.torbeto.ezuc.client.chat.MessageStatus;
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

public class MyPunchcardRenderer extends MyRendererBase {


    public static void render(DomService domService, Node textNode, Message msg, String myJid, String myName, boolean isMultiRoom, String searchKey, String targetPacketId) throws UCThreadException {
        // Any thread other than the JavaFX application thread is rejected before the DOM is
        // touched.
        if (!Platform.isFxApplicationThread()) {
            throw new UCThreadException();
        }
        final String packetId = msg.getPacketId();
        String address = msg.getContent();
        String status = msg.getStatus();
        // The title starts as null, so the empty check below always replaces it with the localized
        // punch-card title.
        String title = null;
        final MessageStatus msgStatus = DomUtil.convertMsgStatus(status);
        final Element textElement = (Element)textNode;
        fillMyCommonData(domService, textElement, myJid, myName, msg, msgStatus, isMultiRoom);

        // fill address
        if (TextUtils.isEmpty(address)) {
            address = I18NUtil.getString("chat_punchcard_no_address_hint");
        }
        final Element elem_myPunchCardAddrText = domService.getElementById("myPunchCardAddress");
        elem_myPunchCardAddrText.setAttribute("id", "myPunchCardAddress_" + packetId);
        elem_myPunchCardAddrText.setAttribute("packetId", packetId);
        elem_myPunchCardAddrText.setAttribute("style", "cursor:pointer;");
        elem_myPunchCardAddrText.setAttribute("command", "displayLocation");
        domService.addEventListener(elem_myPunchCardAddrText, "click");
        // Each text part gets its own writer bound to its element, so search-key matches are
        // marked inside the right element.
        ChatTextWriter writer1 = new ChatTextWriter(domService, elem_myPunchCardAddrText, packetId, searchKey, targetPacketId);
        MsgTextConverter.convertAndAppendText(address, writer1);

        // fill message title
        if (TextUtils.isEmpty(title)) {
            title = I18NUtil.getString("chat_msg_type_punch_card_title");
        }
        final Element elem_myPunchCardLabelText = domService.getElementById("myPunchCardLabel");
        elem_myPunchCardLabelText.setAttribute("id", "myPunchCardLabel_" + packetId);
        elem_myPunchCardLabelText.setAttribute("packetId", packetId);
        elem_myPunchCardLabelText.setAttribute("style", "cursor:pointer;");
        elem_myPunchCardLabelText.setAttribute("command", "displayLocation");
        domService.addEventListener(elem_myPunchCardLabelText, "click");
        ChatTextWriter writer2 = new ChatTextWriter(domService, elem_myPunchCardLabelText, packetId, searchKey, targetPacketId);
        MsgTextConverter.convertAndAppendText(title, writer2);

        // fill time stamp
        final Element elem_myPunchCardTimeText = domService.getElementById("myPunchCardTime");
        elem_myPunchCardTimeText.setAttribute("id", "myPunchCardTime_" + packetId);
        elem_myPunchCardTimeText.setAttribute("packetId", packetId);
        elem_myPunchCardTimeText.setAttribute("style", "cursor:pointer;");
        elem_myPunchCardTimeText.setAttribute("command", "displayLocation");
        domService.addEventListener(elem_myPunchCardTimeText, "click");
        // The time is taken from the server time of the message, using the same format code as the
        // sender's send-time field in the base class.
        Text prefixText = domService.createTextNode(DateTimeUtil.getTimeStr(msg.getServerTime(), 2));
        elem_myPunchCardTimeText.appendChild(prefixText);
    }



}
