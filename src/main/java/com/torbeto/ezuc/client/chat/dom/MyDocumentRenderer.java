/*
 * Fills a sender-side document message bubble. After the base-class common fill, it writes any
 * accompanying text and renames the template info, icon, name and size elements to per-packet ids.
 * For the icon it uses the decoded thumbnail if there is one, otherwise an icon chosen by file
 * type. The icon gets a downloadDocument click command, and an upload progress bar is added while
 * the message is uploading. It must run on the JavaFX application thread.
 */
package com.torbeto.ezuc.client.chat.dom;

import com.torbeto.ezuc.client.chat.DomService;
import com.torbeto.ezuc.client.chat.MessageStatus;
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

public class MyDocumentRenderer extends MyRendererBase {

	public static void render(DomService domService, Node docNode,
			Message msg, String myJid, String myName, boolean isMultiRoom,
			String searchKey, String targetPacketId) throws UCThreadException {

		if (!Platform.isFxApplicationThread()) {
			throw new UCThreadException();
		}

		String imageBase64Content = msg.getContent();
		String fileName = msg.getFileNameForDisp();
		long fileSize = msg.getFileSizeToCal();
		String packetId = msg.getPacketId();
		String status = msg.getStatus();
		String extraInfo = msg.getExtraMsgInfo();

		MessageStatus msgStatus = DomUtil.convertMsgStatus(status);

		Element docElement = (Element) docNode;

		fillMyCommonData(domService, docElement, myJid, myName, msg,
				msgStatus, isMultiRoom);

		String fileInfoStorageId = "myMessageInfo_" + packetId;

		// Extra text is written only when it has non-whitespace content. It goes into the
		// myExtraText template, renamed to myExtraText_<packetId>, which gets a double-click
		// selectAll command. The text passes through MsgTextConverter into a ChatTextWriter that
		// carries the search key and target packet id.
		if (StringUtils.isNotBlank(extraInfo)) {
			//append the extra message (if exists) first
			Element elem_myImageWithMsgText = domService.getElementById("myExtraText");
			elem_myImageWithMsgText.setAttribute("id", "myExtraText_" + packetId);
			elem_myImageWithMsgText.setAttribute("packetId", packetId);

			elem_myImageWithMsgText.setAttribute("command", "selectAll");
			domService.addEventListener(elem_myImageWithMsgText, "dblclick");

			ChatTextWriter writer = new ChatTextWriter(domService,
					elem_myImageWithMsgText, packetId, searchKey,
					targetPacketId);
			MsgTextConverter.convertAndAppendText(extraInfo, writer);
		}

		// document information container
		Element elem_docInfo = domService.getElementById("myMessageInfo");
		elem_docInfo.setAttribute("id", fileInfoStorageId);
		elem_docInfo.setAttribute("packetId", packetId);
		elem_docInfo.setAttribute("messageId", String.valueOf(msg.getId()));

		// document icon
		Element elem_docIcon = domService.getElementById("myMessageIcon");
		elem_docIcon.setAttribute("id", "myMessageIcon_" + packetId);
		elem_docIcon.setAttribute("packetId", packetId);

		// to check if the image can parsed from raw data
		// if so, the image will be displayed. otherwise default icon will be
		// used
		BufferedImage bi = null;
		// Content counts as base64 image data unless it is blank or equals "nodata" in any letter
		// case. In those cases bi stays null, and it is also null when decoding returns null.
		if (TextUtils.isNotBlank(imageBase64Content) &&
				!"nodata".equalsIgnoreCase(imageBase64Content)) {
			bi = GraphicUtil
					.convertBase64StringToImage(imageBase64Content);
		}

		if (bi != null) {
			int imageWidth = bi.getWidth();
			int imageHeight = bi.getHeight();

			// A decoded thumbnail keeps its pixel size, e.g. a 64x48 image gives width "64" and
			// height "48". It is embedded as a data URI that is always labelled PNG.
			elem_docIcon.setAttribute("width", String.valueOf(imageWidth));
			elem_docIcon.setAttribute("height", String.valueOf(imageHeight));

			elem_docIcon.setAttribute("src", "data:image/png;base64,"
					+ imageBase64Content);

		} else {
			// Without a usable thumbnail, the icon uses DomUtil.getDocumentIconURI(fileName) at a
			// fixed 80x80 size.
			elem_docIcon.setAttribute("src",
					DomUtil.getDocumentIconURI(fileName));

			/* set default size */
			elem_docIcon.setAttribute("width",
					String.valueOf(80));
			elem_docIcon.setAttribute("height",
					String.valueOf(80));
		}

		// These attributes are set after the src branch, so the click handler receives them
		// whether or not a thumbnail was decoded.
		elem_docIcon.setAttribute("fileInfoStorageId", fileInfoStorageId);
		elem_docIcon.setAttribute("command", "downloadDocument");
		elem_docIcon.setAttribute("isFromMe", "true");

		domService.addEventListener(elem_docIcon, "click");

		// document name
		Element elem_docName = domService.getElementById("myDocumentName");
		elem_docName.setAttribute("id", "myDocumentName_" + packetId);

		boolean searchNow = false;
		if (targetPacketId != null
				&& targetPacketId.equalsIgnoreCase(packetId)) {
			searchNow = true;
		}

		// The display file name is written through writeTextMatchSearchKey with the search key and
		// target packet id, not appended as a plain text node.
		ChatTextWriter.writeTextMatchSearchKey(domService, elem_docName,
				fileName, searchKey, packetId, targetPacketId);

		// document size
		Element elem_docSize = domService.getElementById("myDocumentSize");
		elem_docSize.setAttribute("id", "myDocumentSize_" + packetId);

		// FileUtil.getFileSizeText formats the size taken from getFileSizeToCal.
		elem_docSize.appendChild(domService.createTextNode(FileUtil
				.getFileSizeText(fileSize)));

		// The progress bar is added only for UPLOADING status. It is given the per-packet
		// container id, which exists only after the rename above.
		if (msgStatus == MessageStatus.UPLOADING) {
			appendFileUploadProgressBar(domService, packetId, fileInfoStorageId);
		}
	}

}
