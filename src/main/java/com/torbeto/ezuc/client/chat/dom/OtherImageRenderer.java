/*
 * Fills the image template for a message from the other party and must run on the JavaFX
 * application thread. After the shared data, it optionally renders the extra message text through
 * MsgTextConverter. It then renames the info and icon elements with packet-id suffixes. The
 * message content is decoded as a base64 image: on success the icon shows it at its real size, and
 * otherwise it shows a 120x90 missing-file icon. The icon is clickable with "downloadImage".
 */
package com.torbeto.ezuc.client.chat.dom;

import com.torbeto.ezuc.client.chat.DomService;
import com.torbeto.ezuc.client.chat.MessageResource;
import com.torbeto.ezuc.client.text.ChatTextWriter;
import com.torbeto.ezuc.client.text.MsgTextConverter;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.mobile.ezuc.bean.Message;

import java.awt.image.BufferedImage;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OtherImageRenderer extends OtherRendererBase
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
        String imageBase64Content = msg.getContent();
        String extraInfo = msg.getExtraMsgInfo();

        Element textElement = (Element)textNode;

        fillOtherCommonData(domService, textElement, otherJid, otherName, msg);

        // This id is set on the info element and stored on the icon as fileInfoStorageId, which
        // links the two.
        String fileInfoStorageId = "otherMessageInfo_" + packetId;

        // The extra text block is filled only when there is extra text. It becomes double-click
        // "selectAll" and uses search-key matching.
        if (StringUtils.isNotBlank(extraInfo)) {
            Element elem_otherImageWithMsgText = domService.getElementById("otherExtraText");
            elem_otherImageWithMsgText.setAttribute("id", "otherExtraText_" + packetId);
            elem_otherImageWithMsgText.setAttribute("packetId", packetId);
            elem_otherImageWithMsgText.setAttribute("command", "selectAll");
            domService.addEventListener(elem_otherImageWithMsgText, "dblclick");

            ChatTextWriter writer = new ChatTextWriter(
                domService, elem_otherImageWithMsgText, packetId, searchKey, targetPacketId);

            MsgTextConverter.convertAndAppendText(extraInfo, writer);
        }

        Element elem_imageInfo = domService.getElementById("otherMessageInfo");
        elem_imageInfo.setAttribute("id", fileInfoStorageId);
        elem_imageInfo.setAttribute("packetId", packetId);
        elem_imageInfo.setAttribute("messageId", String.valueOf(msg.getId()));

        Element elem_imageIcon = domService.getElementById("otherMessageIcon");
        elem_imageIcon.setAttribute("id", "otherMessageIcon_" + packetId);
        elem_imageIcon.setAttribute("packetId", packetId);
        // Unlike the document renderer, there is no "nodata" check here, so any non-blank content
        // is decoded.
        if (TextUtils.isNotBlank(imageBase64Content)) {
            BufferedImage bi = GraphicUtil.convertBase64StringToImage(imageBase64Content);
            if (bi != null) {
                int imageWidth = bi.getWidth();
                int imageHeight = bi.getHeight();
                elem_imageIcon.setAttribute("width", String.valueOf(imageWidth));
                elem_imageIcon.setAttribute("height", String.valueOf(imageHeight));
                elem_imageIcon.setAttribute("src", "data:image/png;base64," + imageBase64Content);
            } else {
                // A decode failure gives the same 120x90 placeholder as blank content.
                elem_imageIcon.setAttribute("width", String.valueOf(120));
                elem_imageIcon.setAttribute("height", String.valueOf(90));
                elem_imageIcon.setAttribute("src", MessageResource.fileMissingIconURI);
            }
        } else {
            elem_imageIcon.setAttribute("width", String.valueOf(120));
            elem_imageIcon.setAttribute("height", String.valueOf(90));
            elem_imageIcon.setAttribute("src", MessageResource.fileMissingIconURI);
        }

        // The fileInfoStorageId and the click listener are set on every path, including the
        // placeholder, so a click always carries a command.
        elem_imageIcon.setAttribute("fileInfoStorageId", fileInfoStorageId);
        elem_imageIcon.setAttribute("command", "downloadImage");
        domService.addEventListener(elem_imageIcon, "click");
    }
}
