/*
 * Fills the text-message template already in the chat DOM for a message sent by the current user,
 * and must run on the JavaFX application thread. render looks up a quoted message through the
 * refPacketId key in the message's JSON props and renames the template's fixed id by appending the
 * packet id. When a quote id is present, it builds a clickable quote block above a separate main
 * text div; otherwise the template element itself receives the text. The private thumbnail helpers
 * share a 35-pixel square size and register their img id with DomService when the quoted content
 * is blank, and ChatTextWriter writes the message body last.
 */
package com.torbeto.ezuc.client.chat.dom;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.chat.DomService;
import com.torbeto.ezuc.client.chat.MessageResource;
import com.torbeto.ezuc.client.chat.MessageStatus;
import com.torbeto.ezuc.client.component.UCUploadFileChooser;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.text.ChatTextWriter;
import com.torbeto.ezuc.client.text.MsgRefTextConverter;
import com.torbeto.ezuc.client.text.MsgTextConverter;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.MsgUtil;
import com.torbeto.ezuc.client.util.QuoteItem;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.MessageChannel;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UCDBMessageChannel;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.MessageChannelManager;
import com.torbeto.mobile.ezuc.util.JidUtil;

import java.awt.image.BufferedImage;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class MyTextRenderer extends MyRendererBase {
	
	/**
	 * The node must be the Element for this message's template, because it is cast directly and
	 * filled with the common sender data before anything else.
	 */
	public static void render(DomService domService, Node textNode,
			Message msg, String myJid, String myName, boolean isMultiRoom,
			String searchText, String searchedPacketID)
			throws UCThreadException {
		// DOM changes are refused off the FX thread with UCThreadException, before any lookup or
		// parse happens.
		if (!Platform.isFxApplicationThread()) {
			throw new UCThreadException();
		}

		Message refMsg = null;
		String refPacketId = null;
		
		// A plain substring test runs before the JSON parse, so props without the key are never
		// parsed; a parse or database failure is only logged and rendering continues with no quote
		// message.
		if (msg.getProps() != null && msg.getProps().contains("refPacketId")) {
			JSONObject propObj;
			try {
				propObj = new JSONObject(msg.getProps());

				if (propObj.has("refPacketId")) {
					refPacketId = propObj.getString("refPacketId");
					// refMsg stays null when no stored message has this packet id, which later
					// leads to the unable-to-load block rather than to an exception.
					refMsg = UCDBMessage.findMsgByPacketId(
							UCChatClient.context, refPacketId);
				}
			} catch (Exception e) {
				Log.e(MyTextRenderer.class.getSimpleName(), e.getMessage(), e);
			}
		}

		String packetId = msg.getPacketId();
		String text = msg.getContent();
		String status = msg.getStatus();
		MessageStatus msgStatus = DomUtil.convertMsgStatus(status);

		Element textElement = (Element)textNode;
		fillMyCommonData(domService, textElement, myJid, myName, msg, msgStatus, isMultiRoom);

		// Every id built below uses the suffix _ + packetId, so ids such as myMessageTextRef_,
		// myMessageTextMain_ and myMessageTextRefPhoto_ all belong to one message.
		String myMessageTextId = "myMessageText_" + packetId;

		// 使用模板上的值
		boolean replyEnabled = StringUtils.isNotBlank(refPacketId);
		// The lookup uses the fixed template id and must come before the rename on the next line;
		// once renamed, the element is only reachable as myMessageText_ + packetId.
		Element myMessageText = domService.getElementById("myMessageText");
		myMessageText.setAttribute("id", myMessageTextId);
		myMessageText.setAttribute("packetId", packetId);

		Element textWriterElement = myMessageText;
		
		// The quote layout depends only on a non-blank refPacketId, not on finding the message, so
		// a quote that was deleted or recalled still gets the padded main div plus a placeholder.
		if (replyEnabled) {
			// 處理回覆的範本
			if (refMsg != null && refMsg.isRecalled() == false) {
				Element refDiv = domService.createElement("div");
				refDiv.setAttribute("id", "myMessageTextRef_" + packetId);
				// registerRefKey ties this div id to the quoted message's packet id, and the click
				// command scrollToMsg is attached to the same div.
				domService.registerRefKey("myMessageTextRef_" + packetId,
						refMsg.getPacketId());
				
				refDiv.setAttribute("style",
						"font-size:12px; padding:6px 6px 6px 6px; border-bottom:1px solid; border-bottom-color:#a8a8a8;cursor:pointer;");
				refDiv.setAttribute("packetId", packetId);
				refDiv.setAttribute("refPacketId", refMsg.getPacketId());
				refDiv.setAttribute("command", "scrollToMsg");
				domService.addEventListener(refDiv, "click");

				Element table = domService.createElement("table");
				table.setAttribute("cellpadding", "3");
				table.setAttribute("cellspacing", "0");
				table.setAttribute("border", "0");
				table.setAttribute("width", "100%");
				// With pointer-events set to none, clicks on the table land on refDiv, which holds
				// the click listener and the command attributes.
				table.setAttribute("style", "pointer-events: none;");

				// The photo cell and the thumbnail cell each span two rows, so the name and time
				// sit in row one and the quoted text in row two, between them.
				Element firstRow = domService.createElement("tr");
				Element refPhotoCell = domService.createElement("td");
				refPhotoCell.setAttribute("rowspan", "2");
				refPhotoCell.setAttribute("width", "37");
				refPhotoCell.setAttribute("align", "center");
				firstRow.appendChild(refPhotoCell);

				firstRow.appendChild(refPhotoCell);

				Element nameCell = domService.createElement("td");
				nameCell.setAttribute("width", "100%");
				firstRow.appendChild(nameCell);

				Element imageCell = domService.createElement("td");
				imageCell.setAttribute("rowspan", "2");
				firstRow.appendChild(imageCell);

				table.appendChild(firstRow);

				Element secondRow = domService.createElement("tr");

				Element refContentCell = domService.createElement("td");
				secondRow.appendChild(refContentCell);
				table.appendChild(secondRow);

				String refPhotoURI = null;

				// Senders with an API-user jid take their photo from their message channel;
				// everyone else takes it from contacts, and a null URI falls back to the no-name
				// photo.
				if (JidUtil.isAPIUserJid(refMsg.getFromJid())) {
					MessageChannel channel = UCDBMessageChannel.getMessageChannelByJid(UCChatClient.context, refMsg.getFromJid());
					refPhotoURI = MessageChannelManager.getChannelPhotoURI(channel.getId());
				} else {
					refPhotoURI = ContactManager.getContactPhotoURI(refMsg.getFromJid());
				}
				
				if (refPhotoURI == null) {
					refPhotoURI = MessageResource.noNamePhotoURI;
				} else {
					// Appending the current time as a query string makes the photo URI differ on
					// each render, for example photo.png becomes photo.png?1700000000000.
					refPhotoURI = refPhotoURI + "?"
							+ System.currentTimeMillis();
				}
				
				// registerPhotoKey maps the img id to the quoted sender's jid.
				domService.registerPhotoKey("myMessageTextRefPhoto_" + packetId, refMsg.getFromJid());

				Element refPhoto = domService.createElement("img");
				refPhoto.setAttribute("id", "myMessageTextRefPhoto_" + packetId);
				refPhoto.setAttribute("src", refPhotoURI);
				refPhoto.setAttribute("style", "border-radius: 5px;width:35px;height:35px;");
				refPhotoCell.appendChild(refPhoto);

				QuoteItem item = MsgUtil.getQuoteItem(UCChatClient.context,	refMsg);
				// The header reads owner name, then the localized comma2 string, then the time,
				// all in one text node.
				Text nameText = domService.createTextNode(item.getOwnerName()
						+ I18NUtil.getString("comma2")
						+ item.getTime());
				nameCell.appendChild(nameText);

				String dispContent;
				
				// Content and extra info are each trimmed and joined with one space; for example "
				// hi " with "a.pdf" gives "hi a.pdf", and a blank content with "a.pdf" gives "
				// a.pdf".
				if (StringUtils.isNotBlank(item.getMsgContent())) {
					dispContent = item.getMsgContent().trim();
				} else {
					dispContent = "";
				}
				
				if (StringUtils.isNotBlank(item.getExtraInfo())) {
					dispContent = dispContent + " " + item.getExtraInfo().trim();
				}
				
				ChatTextWriter writer = new ChatTextWriter(domService,
						refContentCell, packetId, 12, 50);
				MsgRefTextConverter.convertAndAppendText(dispContent, writer);

				// The quoted message type picks the thumbnail: 5 gets the image icon, 4 the video
				// icon, 11 the document icon, and 2 is split by file extension. Any other type, or
				// an extension in none of the lists, leaves imageCell empty.
				int msgType = refMsg.getMsgType();
				
				if (msgType == 5) {
					handleImageIconForReply(domService, packetId, refMsg, imageCell);
				} else if (msgType == 4) {
					handleVideoIconForReply(domService, packetId, refMsg, imageCell);
				} else if (msgType == 11) {
					handleDocumentIconForReply(domService, packetId, refMsg, imageCell);
				} else if (msgType == 2) {
					String fileExt = refMsg.getFileExtension();
					
					if (UCUploadFileChooser.IMAGE_TYPES.contains(fileExt)) {
						handleImageIconForReply(domService, packetId, refMsg, imageCell);
					} else if (UCUploadFileChooser.VIDEO_TYPES.contains(fileExt)) {
						handleVideoIconForReply(domService, packetId, refMsg, imageCell);
					} else if (UCUploadFileChooser.DOCUMENT_TYPES.contains(fileExt) ||
							   UCUploadFileChooser.AUDIO_TYPES.contains(fileExt)) {
						handleDocumentIconForReply(domService, packetId, refMsg, imageCell);
					}
				}

				refDiv.appendChild(table);

				myMessageText.appendChild(refDiv);
			} else {
				Element refDiv = domService.createElement("div");
				applyUnableToLoadReply(domService, refDiv);
				myMessageText.appendChild(refDiv);
			}

			// The main div takes over the 12px padding and the double-click selectAll command that
			// the template element carries in the no-quote branch.
			Element mainDiv = domService.createElement("div");
			mainDiv.setAttribute("id", "myMessageTextMain_" + packetId);
			mainDiv.setAttribute("packetId", packetId);
			mainDiv.setAttribute("mainTextId", "myMessageTextMain_" + packetId);
			mainDiv.setAttribute("style", "padding:12px 12px 12px 12px;");
			mainDiv.setAttribute("command", "selectAll");
			domService.addEventListener(mainDiv, "dblclick");
			myMessageText.appendChild(mainDiv);

			textWriterElement = mainDiv;
			// The outer element's padding drops to zero so the quote block's border runs to its
			// edges.
			myMessageText.setAttribute("style", "padding:0px;");
		} else {
			// Without a quote, the template element itself is the text target and keeps the
			// selectAll double-click.
			myMessageText.setAttribute("mainTextId", "myMessageText_" + packetId);
			myMessageText.setAttribute("style", "padding:12px;");		
			myMessageText.setAttribute("command", "selectAll");
			domService.addEventListener(myMessageText, "dblclick");
		}
		
		// Search text and the searched packet id go only to this writer, so search matching
		// applies to the body, not to the quoted text.
		ChatTextWriter writer = new ChatTextWriter(domService, textWriterElement, packetId, searchText, searchedPacketID);
		boolean hasSticker = MsgTextConverter.convertAndAppendText(text, writer);

		// The myMessageOnePic class is set only when there is no quote and the converter reported
		// a sticker.
		if (!replyEnabled && hasSticker) {
			myMessageText.setAttribute("class", "myMessageOnePic");
		}
	}

	/**
	 * Styles the given div as a quote placeholder with one localized line of text. Unlike the real
	 * quote block, it sets no command and no click listener.
	 */
	public static void applyUnableToLoadReply(DomService domService,
			Element refDiv) throws UCThreadException {
		refDiv.setAttribute(
				"style",
				"font-size:12px; padding:8px 12px 8px 12px; border-bottom:1px solid; border-bottom-color:#a8a8a8;");

		Element table = domService.createElement("table");
		table.setAttribute("cellpadding", "5");
		table.setAttribute("cellspacing", "0");
		table.setAttribute("border", "0");
		table.setAttribute("width", "100%");
		table.setAttribute("style", "pointer-events: none;");

		Element secondRow = domService.createElement("tr");
		Element refContentCell = domService.createElement("td");
		secondRow.appendChild(refContentCell);
		table.appendChild(secondRow);

		Text unableText = domService.createTextNode(I18NUtil
				.getString("chat_unable_to_load_reply_msg"));
		refContentCell.appendChild(unableText);

		refDiv.appendChild(table);
	}

	/**
	 * Decodes the quoted message's content as a base64 image, crops it, and inlines it as a 35 by
	 * 35 PNG data URI. A blank content or a failed decode (null) shows the square missing-file
	 * icon instead.
	 */
	private static void handleImageIconForReply(DomService domService,
			String packetId, Message refMsg, Element imageCell)
			throws UCThreadException {
		BufferedImage bi;
		Element imageIcon = domService.createElement("img");
		imageIcon.setAttribute("id", "myMessageTextRefImg_" + packetId);
		imageIcon.setAttribute("style",	"background:white;margin:1px 1px 1px 5px;");

		int fixHeight = 35;

		if (TextUtils.isNotBlank(refMsg.getContent())) {
			bi = GraphicUtil
					.convertBase64StringToImage(refMsg.getContent());

			if (bi != null) {
				bi = GraphicUtil.crop(bi);

				imageIcon.setAttribute("width", String.valueOf(fixHeight));
				imageIcon.setAttribute("height", String.valueOf(fixHeight));
				imageIcon.setAttribute("src", "data:image/png;base64,"
						+ GraphicUtil.convertImageToBase64String(bi));
			} else {
				imageIcon.setAttribute("width", String.valueOf(fixHeight));
				imageIcon.setAttribute("height", String.valueOf(fixHeight));
				imageIcon.setAttribute("src",
						MessageResource.fileMissingSquareIconURI);
			}
		} else {
			imageIcon.setAttribute("width", String.valueOf(fixHeight));
			imageIcon.setAttribute("height", String.valueOf(fixHeight));
			imageIcon.setAttribute("src",
					MessageResource.fileMissingSquareIconURI);
		}

		imageCell.appendChild(imageIcon);

		// A placeholder is registered with registerRefPhotoKey only when content is blank, keyed
		// by the img id and the quoted packet id.
		if (TextUtils.isBlank(refMsg.getContent())) {
			domService.registerRefPhotoKey("myMessageTextRefImg_" + packetId,
					refMsg.getPacketId());
		}
	}

	/**
	 * Follows the image helper, except that a decoded image also passes through
	 * convertVideoThumbnailImage with 35 and 17 before it is inlined. The fallbacks and the
	 * blank-content registration are the same.
	 */
	private static void handleVideoIconForReply(DomService domService,
			String packetId, Message refMsg, Element imageCell)
			throws UCThreadException {
		BufferedImage bi;
		Element imageIcon = domService.createElement("img");
		imageIcon.setAttribute("id", "myMessageTextRefImg_" + packetId);
		imageIcon.setAttribute("style",	"background:white;margin:1px 1px 1px 5px;");

		int fixHeight = 35;

		if (TextUtils.isNotBlank(refMsg.getContent())) {
			bi = GraphicUtil.convertBase64StringToImage(refMsg.getContent());

			if (bi != null) {
				bi = GraphicUtil.crop(bi);
				bi = GraphicUtil.convertVideoThumbnailImage(bi, 35, 17);

				int imageWidth = bi.getWidth();
				int imageHeight = bi.getHeight();

				imageIcon.setAttribute("width", String.valueOf(fixHeight));
				imageIcon.setAttribute("height", String.valueOf(fixHeight));
				imageIcon.setAttribute("src", "data:image/png;base64,"
						+ GraphicUtil.convertImageToBase64String(bi));
			} else {
				imageIcon.setAttribute("width", String.valueOf(fixHeight));
				imageIcon.setAttribute("height", String.valueOf(fixHeight));
				imageIcon.setAttribute("src",
						MessageResource.fileMissingSquareIconURI);
			}
		} else {
			imageIcon.setAttribute("width", String.valueOf(fixHeight));
			imageIcon.setAttribute("height", String.valueOf(fixHeight));
			imageIcon.setAttribute("src",
					MessageResource.fileMissingSquareIconURI);
		}

		imageCell.appendChild(imageIcon);

		if (TextUtils.isBlank(refMsg.getContent())) {
			domService.registerRefPhotoKey("myMessageTextRefImg_" + packetId,
					refMsg.getPacketId());
		}
	}

	/**
	 * Uses the quoted content as a thumbnail only when it is non-blank and not "nodata"; otherwise
	 * the icon comes from DomUtil.getDocumentIconURI for the display file name.
	 */
	private static void handleDocumentIconForReply(DomService domService,
			String packetId, Message refMsg, Element imageCell)
			throws UCThreadException {
		
		BufferedImage bi;
		Element imageIcon = domService.createElement("img");
		imageIcon.setAttribute("id", "myMessageTextRefImg_" + packetId);
		imageIcon.setAttribute("style", "background:white;margin:1px 1px 1px 5px;");

		int fixHeight = 35;

		String imageBase64Content = refMsg.getContent();
		String fileName = refMsg.getFileNameForDisp();

		bi = null;
		
		if (TextUtils.isNotBlank(imageBase64Content) &&
				!"nodata".equalsIgnoreCase(imageBase64Content)) {
			bi = GraphicUtil.convertBase64StringToImage(imageBase64Content);
			bi = GraphicUtil.crop(bi);
		}

		if (bi != null) {
			imageIcon.setAttribute("width", String.valueOf(fixHeight));
			imageIcon.setAttribute("height", String.valueOf(fixHeight));
			imageIcon.setAttribute("src", "data:image/png;base64,"
					+ GraphicUtil.convertImageToBase64String(bi));
		} else {
			// 依檔名顯示文件圖示
			imageIcon.setAttribute("src", DomUtil.getDocumentIconURI(fileName));
			imageIcon.setAttribute("width", String.valueOf(fixHeight));
			imageIcon.setAttribute("height", String.valueOf(fixHeight));
		}

		imageCell.appendChild(imageIcon);

		// Registration checks only for blank content, so "nodata" content shows the document icon
		// but is not registered.
		if (TextUtils.isBlank(refMsg.getContent())) {
			domService.registerRefPhotoKey("myMessageTextRefImg_" + packetId, refMsg.getPacketId());
		}
	}
}
