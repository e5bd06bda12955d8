/*
 * Fills one notice message's DOM fragment and must run on the JavaFX application thread. It stamps
 * the notice node with ids taken from the packet id, writes the title with search-key matching and
 * the body as text, then adds at most one attachment block. Fixed-id template elements are looked
 * up through domService and renamed with a packet-id suffix, so afterwards a lookup by the fixed
 * id no longer returns them. A non-blank thumbnail gives an image block; otherwise a file name
 * ending in ".mp4" gives a video block, and any other non-blank name gives a document block. Each
 * block pairs a clickable img carrying a command attribute with an info div whose id is also
 * stored on the img as fileInfoStorageId.
 */
package com.torbeto.ezuc.client.chat.dom;

import com.torbeto.ezuc.client.chat.DomService;
import com.torbeto.ezuc.client.chat.MessageResource;
import com.torbeto.ezuc.client.text.ChatTextWriter;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.util.FileUtil;

import java.awt.image.BufferedImage;

import javafx.application.Platform;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NoticeMsgRenderer {
    public static void render(
        DomService domService,
        Node noticeNode,
        Message msg,
        String searchKey,
        String targetPacketId)
        throws UCThreadException
    {
        // Every DOM call below depends on this check, which rejects any other thread with
        // UCThreadException before a single attribute is touched.
        if (!Platform.isFxApplicationThread()) {
            throw new UCThreadException();
        }
        String fileName = msg.getFileNameForDisp();
        long fileSize = msg.getFileSizeToCal();
        String packetId = msg.getPacketId();
        msg.getServerTime();

        // ==============================
        // notice element
        // ==============================
        Element noticeElement = (Element)noticeNode;
        // For example, packetId "p42" gives the id "msg_p42". packetId and messageId are
        // also stored on the element so handlers can look up the message.
        noticeElement.setAttribute("id", "msg_" + packetId);
        noticeElement.setAttribute("packetId", packetId);
        noticeElement.setAttribute("messageId", String.valueOf(msg.getId()));

        // ==============================
        // notice message title
        // ==============================
        Element elem_noticeMessageTitle = domService.getElementById("noticeMessageTitle");
        // Once renamed to "noticeMessageTitle_<packetId>", the template's fixed id is free again.
        elem_noticeMessageTitle.setAttribute("id", "noticeMessageTitle_" + packetId);
        // The title comes from getContent(), not from a title field, and is written through the
        // search-key writer so that matches of searchKey can be marked.
        ChatTextWriter.writeTextMatchSearchKey(
            domService, elem_noticeMessageTitle, msg.getContent(), searchKey, packetId, targetPacketId);

        // ==============================
        // notice message content
        // ==============================
        Element elem_noticeMessageContent = domService.getElementById("noticeMessageContent");
        elem_noticeMessageContent.setAttribute("id", "noticeMessageContent_" + packetId);
        // The notice body is appended as one text node, with no search-key matching, unlike the
        // title.
        elem_noticeMessageContent.appendChild(domService.createTextNode(msg.getNoticeContent()));

        // ==============================
        // notice extra image
        // ==============================
        Element elem_noticeMessageImages = domService.getElementById("noticeMessageImages");
        // The image, video and document containers are renamed even when no block is added, so two
        // of them always stay empty and all three stay empty when there is no attachment.
        elem_noticeMessageImages.setAttribute("id", "noticeMessageImages_" + packetId);

        // ==============================
        // notice extra video
        // ==============================
        Element elem_noticeMessageVideos = domService.getElementById("noticeMessageVideos");
        elem_noticeMessageVideos.setAttribute("id", "noticeMessageVideos_" + packetId);

        // ==============================
        // notice extra document
        // ==============================
        Element elem_noticeMessageDocs = domService.getElementById("noticeMessageDocs");
        elem_noticeMessageDocs.setAttribute("id", "noticeMessageDocs_" + packetId);

        String noticeThumbnail = msg.getNoticeThumbnail();

        // A thumbnail takes precedence over the file name, so a notice with both gets only the
        // image block.
        if (TextUtils.isBlank(noticeThumbnail)) {
            // With neither a thumbnail nor a file name there is nothing to attach, and the method
            // ends with the containers empty.
            if (TextUtils.isBlank(fileName))
                return;

            // The match ignores case. For example "Clip.MP4" becomes "clip.mp4" and gives a video
            // block, while "clip.mp4.zip" falls through to a document block.
            if (fileName.toLowerCase().endsWith(".mp4")) {
                // For packetId "p42" this gives "noticeMessageVideo_1_p42". The "_1_" index never
                // changes because at most one block is added.
                String blockId = "noticeMessageVideo_1_" + packetId;
                appendVideoBlock(domService,
                    fileName,
                    fileSize,
                    blockId,
                    packetId,
                    elem_noticeMessageVideos,
                    searchKey,
                    targetPacketId);
            } else {
                String blockId = "noticeMessageDoc_1_" + packetId;
                // isFromMe is passed as false, so the document icon records that this file is not
                // the user's own.
                appendDocumentBlock(domService,
                    fileName,
                    fileSize,
                    blockId,
                    packetId,
                    elem_noticeMessageDocs,
                    false,
                    searchKey,
                    targetPacketId);
            }
        } else {
            // The image block shows fileSize, the message's file size, next to the thumbnail.
            String blockId = "noticeMessageImage_1_" + packetId;
            appendImageBlock(domService,
                fileSize,
                noticeThumbnail,
                blockId,
                packetId,
                elem_noticeMessageImages);
        }
    }

    /**
     * Builds a div holding the thumbnail img and a size div, and appends it to parentElement.
     */
    private static void appendImageBlock(
        DomService domService,
        long imageSize,
        String thumbnail,
        String id,
        String packetId,
        Element parentElement)
        throws UCThreadException
    {
        // For id "noticeMessageImage_1_p42" this gives "fileInfoStorage_noticeMessageImage_1_p42".
        // The same value becomes the info div's id and the img's fileInfoStorageId, which links
        // the clicked image to its info.
        String fileInfoStorageId = "fileInfoStorage_" + id;

        Element imgThumbnail = domService.createElement("img");
        // The img id uses only the packet id, not the block id.
        imgThumbnail.setAttribute("id", "noticeMessageThumbnail_" + packetId);
        imgThumbnail.setAttribute("class", "otherImage");
        // The "<LAZY>" marker is treated like a blank thumbnail and gets the missing-file
        // placeholder.
        if (TextUtils.isNotBlank(thumbnail) && !"<LAZY>".equals(thumbnail)) {
            // The decoded image is used only to read its size. The src reuses the original base64
            // string and always labels it PNG.
            BufferedImage bi = GraphicUtil.convertBase64StringToImage(thumbnail);
            if (bi != null) {
                int imageWidth = bi.getWidth();
                int imageHeight = bi.getHeight();
                imgThumbnail.setAttribute("src", "data:image/png;base64," + thumbnail);
                imgThumbnail.setAttribute("width", String.valueOf(imageWidth));
                imgThumbnail.setAttribute("height", String.valueOf(imageHeight));
            } else {
                // A thumbnail that fails to decode falls back to the same 160x120 missing-file
                // icon as an absent one.
                imgThumbnail.setAttribute("width", String.valueOf(160));
                imgThumbnail.setAttribute("height", String.valueOf(120));
                imgThumbnail.setAttribute("src", MessageResource.fileMissingIconURI);
            }
        } else {
            imgThumbnail.setAttribute("width", String.valueOf(160));
            imgThumbnail.setAttribute("height", String.valueOf(120));
            imgThumbnail.setAttribute("src", MessageResource.fileMissingIconURI);
        }
        imgThumbnail.setAttribute("packetId", packetId);
        imgThumbnail.setAttribute("fileInfoStorageId", fileInfoStorageId);
        imgThumbnail.setAttribute("command", "downloadImage");
        // A click is routed by the command "downloadImage" together with the packetId and
        // fileInfoStorageId attributes set above.
        domService.addEventListener(imgThumbnail, "click");

        Element divSize = domService.createElement("div");
        divSize.setAttribute("class", "sizeText");
        // FileUtil.getFileSizeText turns the raw byte count into display text.
        divSize.appendChild(domService.createTextNode(FileUtil.getFileSizeText(imageSize)));

        Element divInfo = domService.createElement("div");
        divInfo.setAttribute("id", fileInfoStorageId);
        divInfo.setAttribute("style", "display:inline-block; padding-left:10px; vertical-align:top;");

        divInfo.appendChild(divSize);

        Element divImage = domService.createElement("div");

        divImage.appendChild(imgThumbnail);
        divImage.appendChild(divInfo);

        // The whole block is attached only after it is fully built.
        parentElement.appendChild(divImage);
    }

    /**
     * Builds a clickable video icon with name and size under parentElement. videoSize is
     * formatted by FileUtil.getFileSizeText.
     */
    private static void appendVideoBlock(
        DomService domService,
        String videoName,
        long videoSize,
        String id,
        String packetId,
        Element parentElement,
        String searchKey,
        String targetPacketId)
        throws UCThreadException
    {
        // Same scheme as the image block. For example "noticeMessageVideo_1_p42" gives
        // "fileInfoStorage_noticeMessageVideo_1_p42".
        String fileInfoStorageId = "fileInfoStorage_" + id;

        Element imgIcon = domService.createElement("img");
        // A fixed video icon is used with no width or height, unlike the 80x80 document icon.
        imgIcon.setAttribute("src", MessageResource.videoIconURI);
        imgIcon.setAttribute("style", "cursor:pointer;");
        imgIcon.setAttribute("packetId", packetId);
        imgIcon.setAttribute("fileInfoStorageId", fileInfoStorageId);
        imgIcon.setAttribute("command", "downloadVideo");
        domService.addEventListener(imgIcon, "click");

        Element divName = domService.createElement("div");
        divName.setAttribute("class", "nameText");

        // The video name goes through search-key matching, like the notice title.
        ChatTextWriter.writeTextMatchSearchKey(domService, divName, videoName, searchKey, packetId, targetPacketId);

        Element divSize = domService.createElement("div");
        divSize.setAttribute("class", "sizeText");
        divSize.appendChild(domService.createTextNode(FileUtil.getFileSizeText(videoSize)));

        Element divInfo = domService.createElement("div");
        divInfo.setAttribute("id", fileInfoStorageId);
        divInfo.setAttribute("style", "display:inline-block; padding-left:10px; vertical-align:top;");

        divInfo.appendChild(divName);
        divInfo.appendChild(divSize);

        Element divVideo = domService.createElement("div");

        divVideo.appendChild(imgIcon);
        divVideo.appendChild(divInfo);

        // The finished block is appended to the renamed video container.
        parentElement.appendChild(divVideo);
    }

    /**
     * Builds a document icon with name and size under parentElement, and records isFromMe on the
     * icon as the string "true" or "false".
     */
    private static void appendDocumentBlock(
        DomService domService,
        String fileName,
        long fileSize,
        String id,
        String packetId,
        Element parentElement,
        boolean isFromMe,
        String searchKey,
        String targetPacketId)
        throws UCThreadException
    {
        String fileInfoStorageId = "fileInfoStorage_" + id;

        Element imgIcon = domService.createElement("img");
        // DomUtil picks the icon from the file name, and it is always drawn at 80x80.
        imgIcon.setAttribute("src", DomUtil.getDocumentIconURI(fileName));
        imgIcon.setAttribute("style", "cursor:pointer;");
        imgIcon.setAttribute("width", String.valueOf(80));
        imgIcon.setAttribute("height", String.valueOf(80));
        imgIcon.setAttribute("packetId", packetId);
        imgIcon.setAttribute("fileInfoStorageId", fileInfoStorageId);
        // A click is dispatched as "downloadDocument", and the handler reads packetId,
        // fileInfoStorageId and isFromMe from the icon.
        imgIcon.setAttribute("command", "downloadDocument");
        imgIcon.setAttribute("isFromMe", isFromMe ? "true" : "false");
        domService.addEventListener(imgIcon, "click");

        Element divName = domService.createElement("div");
        divName.setAttribute("class", "nameText");
        ChatTextWriter.writeTextMatchSearchKey(domService, divName, fileName, searchKey, packetId, targetPacketId);

        Element divSize = domService.createElement("div");
        divSize.setAttribute("class", "sizeText");
        divSize.appendChild(domService.createTextNode(FileUtil.getFileSizeText(fileSize)));

        Element divInfo = domService.createElement("div");
        divInfo.setAttribute("id", fileInfoStorageId);
        divInfo.setAttribute("style", "display:inline-block; padding-left:10px; vertical-align:top;");

        divInfo.appendChild(divName);
        divInfo.appendChild(divSize);

        Element divDoc = domService.createElement("div");

        divDoc.appendChild(imgIcon);
        divDoc.appendChild(divInfo);

        parentElement.appendChild(divDoc);
    }
}
