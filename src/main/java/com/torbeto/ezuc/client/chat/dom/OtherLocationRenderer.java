/*
 * Fills the location template for a message from the other party and must run on the JavaFX
 * application thread. The message content serves as the address and getTitle() as the label. Each
 * falls back to a localized string when empty. Both are written through MsgTextConverter into
 * renamed template elements that are clickable with the command "displayLocation".
 */
package com.torbeto.ezuc.client.chat.dom;

import com.torbeto.ezuc.client.chat.DomService;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.text.ChatTextWriter;
import com.torbeto.ezuc.client.text.MsgTextConverter;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.mobile.ezuc.bean.Message;

import javafx.application.Platform;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OtherLocationRenderer extends OtherRendererBase
{
    public static void render(
        DomService domService,
        Node textNode,
        Message msg,
        String otherJid,
        String otherName,
        String searchKey,
        String targetPacketId)
        throws UCThreadException
    {
        if (!Platform.isFxApplicationThread()) {
            throw new UCThreadException();
        }
        String packetId = msg.getPacketId();
        String address = msg.getContent();
        String title = msg.getTitle();

        Element textElement = (Element)textNode;

        fillOtherCommonData(domService, textElement, otherJid, otherName, msg);

        // An empty address is replaced by the localized hint "chat_location_no_address_hint", so
        // the address element is never left without text.
        if (TextUtils.isEmpty(address)) {
            address = I18NUtil.getString("chat_location_no_address_hint");
        }

        Element elem_otherLocationAddrText = domService.getElementById("otherLocationAddress");
        elem_otherLocationAddrText.setAttribute("id", "otherLocationAddress_" + packetId);
        elem_otherLocationAddrText.setAttribute("packetId", packetId);
        // The address and the label both get a pointer cursor and the same "displayLocation"
        // command, so clicking either triggers the same action.
        elem_otherLocationAddrText.setAttribute("style", "cursor:pointer;");
        elem_otherLocationAddrText.setAttribute("command", "displayLocation");
        domService.addEventListener(elem_otherLocationAddrText, "click");

        ChatTextWriter writer1 = new ChatTextWriter(
            domService, elem_otherLocationAddrText, packetId, searchKey, targetPacketId);

        // The address, including the fallback hint, passes through the converter and search-key
        // matching.
        MsgTextConverter.convertAndAppendText(address, writer1);

        // An empty title falls back to the localized "chat_msg_type_location_title".
        if (TextUtils.isEmpty(title)) {
            title = I18NUtil.getString("chat_msg_type_location_title");
        }

        Element elem_otherLocationLabelText = domService.getElementById("otherLocationLabel");
        elem_otherLocationLabelText.setAttribute("id", "otherLocationLabel_" + packetId);
        elem_otherLocationLabelText.setAttribute("packetId", packetId);
        elem_otherLocationLabelText.setAttribute("style", "cursor:pointer;");
        elem_otherLocationLabelText.setAttribute("command", "displayLocation");
        domService.addEventListener(elem_otherLocationLabelText, "click");

        // A separate writer is needed because each ChatTextWriter is bound to one target element.
        ChatTextWriter writer2 = new ChatTextWriter(
            domService, elem_otherLocationLabelText, packetId, searchKey, targetPacketId);

        MsgTextConverter.convertAndAppendText(title, writer2);
    }
}
