/*
 * Fills the document template for a message from the other party and must run on the JavaFX
 * application thread. After the shared data, it optionally renders the extra message text. It then
 * renames the info, icon, name and size elements with packet-id suffixes. The message content is
 * tried as a base64 preview image: a decoded preview sets the icon's src and real size, otherwise
 * a file-type icon drawn at 80x80 is used. The icon is clickable with "downloadDocument".
 */
package com.torbeto.ezuc.client.chat.dom;

import com.torbeto.ezuc.client.chat.DomService;
import com.torbeto.ezuc.client.text.ChatTextWriter;
import com.torbeto.ezuc.client.text.MsgTextConverter;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.util.FileUtil;

import java.awt.image.BufferedImage;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OtherDocumentRenderer extends OtherRendererBase {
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
        // Here the message content is treated as base64 image data for a preview, not as text.
        String imageBase64Content = msg.getContent();
        String packetId = msg.getPacketId();
        String fileName = msg.getFileNameForDisp();
        long fileSize = msg.getFileSizeToCal();
        String extraInfo = msg.getExtraMsgInfo();

        Element textElement = (Element)textNode;

        fillOtherCommonData(domService, textElement, otherJid, otherName, msg);

        // Both the info element's id and the icon's fileInfoStorageId use this value, for example
        // "otherMessageInfo_p42".
        String fileInfoStorageId = "otherMessageInfo_" + packetId;

        // Extra text is optional. Only when it is present is the "otherExtraText" template
        // renamed, made double-click "selectAll", and filled.
        if (StringUtils.isNotBlank(extraInfo)) {
            Element elem_otherVideoWithMsgText = domService.getElementById("otherExtraText");
            elem_otherVideoWithMsgText.setAttribute("id", "otherExtraText_" + packetId);
            elem_otherVideoWithMsgText.setAttribute("packetId", packetId);
            elem_otherVideoWithMsgText.setAttribute("command", "selectAll");
            domService.addEventListener(elem_otherVideoWithMsgText, "dblclick");

            ChatTextWriter writer = new ChatTextWriter(
                domService, elem_otherVideoWithMsgText, packetId, searchKey, targetPacketId);

            // MsgTextConverter parses the extra text and feeds the pieces to the writer, which
            // targets the renamed element and applies search-key matching.
            MsgTextConverter.convertAndAppendText(extraInfo, writer);
        }

        Element elem_docInfo = domService.getElementById("otherMessageInfo");
        elem_docInfo.setAttribute("id", fileInfoStorageId);
        elem_docInfo.setAttribute("packetId", packetId);
        elem_docInfo.setAttribute("messageId", String.valueOf(msg.getId()));

        Element elem_docIcon = domService.getElementById("otherMessageIcon");
        elem_docIcon.setAttribute("id", "otherMessageIcon_" + packetId);
        elem_docIcon.setAttribute("packetId", packetId);

        BufferedImage bi = null;
        // A content of "nodata" in any letter case is skipped like blank content, so no decode is
        // attempted.
        if (TextUtils.isNotBlank(imageBase64Content) && !"nodata".equalsIgnoreCase(imageBase64Content)) {
            bi = GraphicUtil.convertBase64StringToImage(imageBase64Content);
        }
        // bi stays null both when decoding is skipped and when it fails, and either way the
        // file-type icon is used.
        if (bi != null) {
            int imageWidth = bi.getWidth();
            int imageHeight = bi.getHeight();
            elem_docIcon.setAttribute("width", String.valueOf(imageWidth));
            elem_docIcon.setAttribute("height", String.valueOf(imageHeight));
            elem_docIcon.setAttribute("src", "data:image/png;base64," + imageBase64Content);
        } else {
            elem_docIcon.setAttribute("src", DomUtil.getDocumentIconURI(fileName));
            elem_docIcon.setAttribute("width", String.valueOf(80));
            elem_docIcon.setAttribute("height", String.valueOf(80));
        }
        elem_docIcon.setAttribute("fileInfoStorageId", fileInfoStorageId);
        elem_docIcon.setAttribute("command", "downloadDocument");
        // Documents from the other party are always marked "false" here.
        elem_docIcon.setAttribute("isFromMe", "false");
        domService.addEventListener(elem_docIcon, "click");

        Element elem_docName = domService.getElementById("otherDocumentName");
        elem_docName.setAttribute("id", "otherDocumentName_" + packetId);
        // The file name is written with search-key matching into the renamed name element.
        ChatTextWriter.writeTextMatchSearchKey(domService, elem_docName, fileName, searchKey, packetId, targetPacketId);

        Element elem_docSize = domService.getElementById("otherDocumentSize");
        elem_docSize.setAttribute("id", "otherDocumentSize_" + packetId);
        // The size element gets the formatted byte count as text.
        elem_docSize.appendChild(domService.createTextNode(FileUtil.getFileSizeText(fileSize)));
    }
}
