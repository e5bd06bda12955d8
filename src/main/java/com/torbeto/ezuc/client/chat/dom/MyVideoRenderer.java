/*
 * Fills the video-message template for a message sent by the current user, and must run on the
 * JavaFX application thread. render appends the packet id to the fixed template ids (myExtraText,
 * myMessageInfo, myMessageIcon, myVideoDuration), writes optional caption text, and builds a
 * thumbnail from the base64 content. It wires a click on the thumbnail to the downloadVideo
 * command and adds the formatted duration. An upload progress bar is appended only while the
 * status converts to UPLOADING.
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
import com.torbeto.mobile.ezuc.util.CommonUtil;

import java.awt.image.BufferedImage;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MyVideoRenderer extends MyRendererBase {

	public static void render(DomService domService, Node videoNode,
			Message msg, String myJid, String myName, boolean isMultiRoom,
			String searchText, String searchedPacketID)
			throws UCThreadException {
		if (!Platform.isFxApplicationThread()) {
			throw new UCThreadException();
		}
		
		String imageBase64Content = msg.getContent();
		long videoDuration = msg.getDuration();
		String packetId = msg.getPacketId();
		String status = msg.getStatus();
		String extraInfo = msg.getExtraMsgInfo();
		MessageStatus msgStatus = DomUtil.convertMsgStatus(status);

		Element videoElement = (Element)videoNode;
		fillMyCommonData(domService, videoElement, myJid, myName, msg, msgStatus, isMultiRoom);

		// The info element's new id is also stored on the icon as fileInfoStorageId and passed to
		// the progress bar, linking the three elements.
		String fileInfoStorageId = "myMessageInfo_" + packetId;
		// The caption element is looked up and renamed only when extra info is non-blank;
		// otherwise it keeps its template id and stays empty.
		if (StringUtils.isNotBlank(extraInfo)) {
			// 存在影像文字訊息
			Element extraTextElement = domService.getElementById("myExtraText");
			extraTextElement.setAttribute("id", "myExtraText_" + packetId);
			extraTextElement.setAttribute("packetId", packetId);
			extraTextElement.setAttribute("command", "selectAll");
			domService.addEventListener(extraTextElement, "dblclick");
			ChatTextWriter writer = new ChatTextWriter(domService, extraTextElement, packetId, searchText, searchedPacketID);
			MsgTextConverter.convertAndAppendText(extraInfo, writer);
		}

		Element videoInfoElement = domService.getElementById("myMessageInfo");
		videoInfoElement.setAttribute("id", fileInfoStorageId);
		videoInfoElement.setAttribute("packetId", packetId);
		videoInfoElement.setAttribute("messageId", String.valueOf(msg.getId()));
		
		BufferedImage bi;
		
		Element videoIconElement = domService.getElementById("myMessageIcon");
		videoIconElement.setAttribute("id", "myMessageIcon_" + packetId);
		videoIconElement.setAttribute("packetId", packetId);

		// The shown size comes from the converted thumbnail, not from the decoded original. Blank
		// content or a null decode falls back to the missing-file icon at a fixed 120 by 90.
		if (TextUtils.isNotBlank(imageBase64Content)) {
			bi = GraphicUtil.convertBase64StringToImage(imageBase64Content);

			if (bi != null) {
				int imageWidth = bi.getWidth();
				int imageHeight = bi.getHeight();
				bi = GraphicUtil.convertVideoThumbnailImage(bi, 300, 50);
				imageWidth = bi.getWidth();
				imageHeight = bi.getHeight();

				videoIconElement.setAttribute("width", String.valueOf(imageWidth));
				videoIconElement.setAttribute("height",	String.valueOf(imageHeight));
				videoIconElement.setAttribute("src", "data:image/png;base64,"
						+ GraphicUtil.convertImageToBase64String(bi));
			} else {
				videoIconElement.setAttribute("width", String.valueOf(120));
				videoIconElement.setAttribute("height",	String.valueOf(90));
				videoIconElement.setAttribute("src", MessageResource.fileMissingIconURI);
			}
		} else {
			videoIconElement.setAttribute("width", String.valueOf(120));
			videoIconElement.setAttribute("height", String.valueOf(90));
			videoIconElement.setAttribute("src", MessageResource.fileMissingIconURI);
		}

		videoIconElement.setAttribute("fileInfoStorageId", fileInfoStorageId);
		videoIconElement.setAttribute("isFromMe", "true");
		videoIconElement.setAttribute("command", "downloadVideo");
		videoIconElement.setAttribute("isFromMe", "true");
		domService.addEventListener(videoIconElement, "click");

		Element durationElement = domService.getElementById("myVideoDuration");
		durationElement.setAttribute("id", "myVideoDuration_" + packetId);
		durationElement.appendChild(domService.createTextNode(
				CommonUtil.getDurationMilliSeconds(videoDuration)));
		
		// The progress bar is appended only during upload; any other status leaves the finished
		// layout.
		if (msgStatus == MessageStatus.UPLOADING) {
			appendFileUploadProgressBar(domService, packetId, fileInfoStorageId);
		}
	}
}
