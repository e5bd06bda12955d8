/*
 * Fills a sender-side image message bubble. After the base-class common fill, it writes any
 * accompanying text and renames the template info and icon elements to per-packet ids. It shows
 * either the decoded image or a missing-file placeholder, and the icon gets a downloadImage click
 * command. While the message is uploading, it also adds an upload progress bar. It must run on the
 * JavaFX application thread.
 */
package com.torbeto.ezuc.client.chat.dom;

import com.torbeto.ezuc.client.chat.DomService;
import com.torbeto.ezuc.client.chat.MessageResource;
import com.torbeto.ezuc.client.chat.MessageStatus;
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

public class MyImageRenderer extends MyRendererBase {

	public static void render(DomService domService, Node imageNode,
			Message msg, String myJid, String myName, boolean isMultiRoom,
			String searchKey, String targetPacketId) throws UCThreadException {

		if (!Platform.isFxApplicationThread()) {
			throw new UCThreadException();
		}

		String imageBase64Content = msg.getContent();
		String packetId = msg.getPacketId();
		String status = msg.getStatus();
		String extraInfo = msg.getExtraMsgInfo();

		MessageStatus msgStatus = DomUtil.convertMsgStatus(status);

		Element imageElement = (Element) imageNode;

		fillMyCommonData(domService, imageElement, myJid, myName, msg,
				msgStatus, isMultiRoom);

		String fileInfoStorageId = "myMessageInfo_" + packetId;

		// Extra text is written only when not blank. It goes into the renamed
		// myExtraText_<packetId> element with a double-click selectAll command, through a
		// ChatTextWriter that carries the search key and target packet id.
		if (StringUtils.isNotBlank(extraInfo)) {

			// append the extra message (if exists) first
			Element elem_myImageWithMsgText = domService
					.getElementById("myExtraText");
			elem_myImageWithMsgText
					.setAttribute("id", "myExtraText_" + packetId);
			elem_myImageWithMsgText.setAttribute("packetId", packetId);

			elem_myImageWithMsgText.setAttribute("command", "selectAll");
			domService.addEventListener(elem_myImageWithMsgText, "dblclick");

			ChatTextWriter writer = new ChatTextWriter(domService,
					elem_myImageWithMsgText, packetId, searchKey,
					targetPacketId);
			MsgTextConverter.convertAndAppendText(extraInfo, writer);
		}

		// image information container
		Element elem_imageInfo = domService.getElementById("myMessageInfo");
		elem_imageInfo.setAttribute("id", fileInfoStorageId);
		elem_imageInfo.setAttribute("packetId", packetId);
		elem_imageInfo.setAttribute("messageId", String.valueOf(msg.getId()));

		// image icon
		Element elem_imageIcon = domService.getElementById("myMessageIcon");
		elem_imageIcon.setAttribute("id", "myMessageIcon_" + packetId);
		elem_imageIcon.setAttribute("packetId", packetId);

		// to check if the icon can parsed from raw data
		// if so, the icon will be displayed. otherwise default icon will be
		// used
		if (TextUtils.isNotBlank(imageBase64Content)) {
			BufferedImage bi = GraphicUtil
					.convertBase64StringToImage(imageBase64Content);

			// A decoded image is shown at its own pixel size, e.g. 200x150 gives width "200" and
			// height "150". It is embedded as a data URI labelled PNG.
			if (bi != null) {
				int imageWidth = bi.getWidth();
				int imageHeight = bi.getHeight();

				elem_imageIcon.setAttribute("width", String.valueOf(imageWidth));
				elem_imageIcon.setAttribute("height",
						String.valueOf(imageHeight));

				elem_imageIcon.setAttribute("src", "data:image/png;base64,"
						+ imageBase64Content);

			} else {
				// Content that cannot be decoded ends the same way as blank content: the
				// fileMissingIconURI placeholder at a fixed 120x90.
				elem_imageIcon.setAttribute("width",
						String.valueOf(120));
				elem_imageIcon.setAttribute("height",
						String.valueOf(90));

				elem_imageIcon.setAttribute("src",
						MessageResource.fileMissingIconURI);
			}

		} else {
			elem_imageIcon.setAttribute("width",
					String.valueOf(120));
			elem_imageIcon.setAttribute("height",
					String.valueOf(90));

			elem_imageIcon.setAttribute("src",
					MessageResource.fileMissingIconURI);
		}

		// These attributes are set on every path after the image branch, so the click handler gets
		// them whether or not the image decoded.
		elem_imageIcon.setAttribute("fileInfoStorageId", fileInfoStorageId);
		elem_imageIcon.setAttribute("isFromMe", "true");
		elem_imageIcon.setAttribute("command", "downloadImage");
		domService.addEventListener(elem_imageIcon, "click");

		// Upload progress is shown only for UPLOADING status. It uses the per-packet container id
		// created by the rename above.
		if (msgStatus == MessageStatus.UPLOADING) {
			appendFileUploadProgressBar(domService, packetId, fileInfoStorageId);
		}
	}

}
