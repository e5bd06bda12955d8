/*
 * Renders an incoming video message into its template elements, and must run on the JavaFX
 * application thread. After the shared sender data, any caption is written with search
 * highlighting arguments. The info element is stamped with packet and message ids. The thumbnail
 * becomes the click target for the downloadVideo command, pointing back to the info element
 * through its new id. The duration label is filled last.
 */
package com.torbeto.ezuc.client.chat.dom;

import com.torbeto.ezuc.client.chat.DomService;
import com.torbeto.ezuc.client.chat.MessageResource;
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

public class OtherVideoRenderer extends OtherRendererBase {

	/**
	 * Throws UCThreadException before any DOM work when not on the FX thread.
	 */
	public static void render(DomService domService, Node textNode, Message msg, String otherJid, String otherName, String searchKey, String targetPacketId) throws UCThreadException {
		if (!Platform.isFxApplicationThread()) {
			throw new UCThreadException();
		}
		String packetId = msg.getPacketId();
		String imageBase64Content = msg.getContent();
		String extraInfo = msg.getExtraMsgInfo();
		long videoDuration = msg.getDuration();
		Element textElement = (Element) textNode;

		fillOtherCommonData(domService, textElement, otherJid, otherName, msg);

		String fileInfoStorageId = "otherMessageInfo_" + packetId;
		
		// A blank caption leaves the otherExtraText template untouched and without a listener.
		if (StringUtils.isNotBlank(extraInfo)) {
			Element elem_otherVideoWithMsgText = domService.getElementById("otherExtraText");
			elem_otherVideoWithMsgText.setAttribute("id", "otherExtraText_" + packetId);
			elem_otherVideoWithMsgText.setAttribute("packetId", packetId);
			elem_otherVideoWithMsgText.setAttribute("command", "selectAll");
			domService.addEventListener(elem_otherVideoWithMsgText, "dblclick");
			
			ChatTextWriter writer = new ChatTextWriter(domService, elem_otherVideoWithMsgText, packetId, searchKey, targetPacketId);
			MsgTextConverter.convertAndAppendText(extraInfo, writer);
		}
		
		Element elem_videoInfo = domService.getElementById("otherMessageInfo");
		// The icon stores this same id in fileInfoStorageId, which is how a click finds the
		// message's info element.
		elem_videoInfo.setAttribute("id", fileInfoStorageId);
		elem_videoInfo.setAttribute("packetId", packetId);
		elem_videoInfo.setAttribute("messageId", String.valueOf(msg.getId()));
		
		Element elem_videoIcon = domService.getElementById("otherMessageIcon");
		elem_videoIcon.setAttribute("id", "otherMessageIcon_" + packetId);
		elem_videoIcon.setAttribute("packetId", packetId);

		if (TextUtils.isNotBlank(imageBase64Content)) {
			BufferedImage bi = GraphicUtil.convertBase64StringToImage(imageBase64Content);
			
			if(bi != null) {
				// These first reads are overwritten. The displayed size is whatever
				// convertVideoThumbnailImage returns for arguments 300 and 50.
				int imageWidth = bi.getWidth();
				int imageHeight = bi.getHeight();
				
				bi = GraphicUtil.convertVideoThumbnailImage(bi, 300, 50);
				imageWidth = bi.getWidth();
				imageHeight = bi.getHeight();
				
				elem_videoIcon.setAttribute("width", String.valueOf(imageWidth));
				elem_videoIcon.setAttribute("height", String.valueOf(imageHeight));
				elem_videoIcon.setAttribute("src", "data:image/png;base64," + GraphicUtil.convertImageToBase64String(bi));
			} else {
				// Undecodable or blank content falls back to the missing-file icon at a fixed 120
				// by 90.
				elem_videoIcon.setAttribute("width", String.valueOf(120));
				elem_videoIcon.setAttribute("height", String.valueOf(90));
				elem_videoIcon.setAttribute("src", MessageResource.fileMissingIconURI);
			}
		} else {
			elem_videoIcon.setAttribute("width", String.valueOf(120));
			elem_videoIcon.setAttribute("height", String.valueOf(90));
			elem_videoIcon.setAttribute("src", MessageResource.fileMissingIconURI);
		}
		elem_videoIcon.setAttribute("fileInfoStorageId", fileInfoStorageId);
		elem_videoIcon.setAttribute("command", "downloadVideo");
		// Marks the thumbnail as belonging to an incoming message for the downloadVideo handler.
		elem_videoIcon.setAttribute("isFromMe", "false");
		domService.addEventListener(elem_videoIcon, "click");
		
		Element elem_videoDuration = domService.getElementById("otherVideoDuration");
		elem_videoDuration.setAttribute("id", "otherVideoDuration_" + packetId);
		// Formats the message's own duration field with CommonUtil.getDurationMilliSeconds.
		elem_videoDuration.appendChild(domService.createTextNode(CommonUtil.getDurationMilliSeconds(videoDuration)));
	}
	
}
