/*
 * Renders an incoming text message into the chat DOM, and must run on the JavaFX application
 * thread. It fills the shared sender data, takes the template text element, gives it a per-message
 * id and writes the message body into it through a ChatTextWriter. When the message props JSON
 * carries a refPacketId, a quoted-reply header goes above the body. That header is either a
 * clickable table with the quoted sender's photo, name and time, the quoted text and a thumbnail,
 * or a non-clickable "unable to load" block. Three private helpers build that thumbnail, and each
 * registers it by key only when the quoted message's content is blank.
 */
package com.torbeto.ezuc.client.chat.dom;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.chat.DomService;
import com.torbeto.ezuc.client.chat.MessageResource;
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

public class OtherTextRenderer extends OtherRendererBase {

	/**
	 * Throws UCThreadException when called off the JavaFX application thread, before touching the
	 * DOM. searchKey and targetPacketId reach only the body writer, never the quoted header.
	 */
	public static void render(DomService domService, Node textNode, Message msg, String otherJid, String otherName, String searchKey, String targetPacketId) throws UCThreadException {
		if (!Platform.isFxApplicationThread()) {
			throw new UCThreadException();
		}
		Message refMsg = null;
		String refPacketId = null;
		// The cheap substring check avoids JSON parsing for messages with no reference. Any parse
		// or database failure is only logged. If the failure comes after refPacketId is set,
		// refMsg stays null and the fallback header is used.
		if (msg.getProps() != null && msg.getProps().contains("refPacketId")) {
			try {
				JSONObject propObj = new JSONObject(msg.getProps());
				if (propObj.has("refPacketId")) {
					refPacketId = propObj.getString("refPacketId");
					refMsg = UCDBMessage.findMsgByPacketId(UCChatClient.context, refPacketId);
				}
			} catch (Exception e) {
				Log.e(OtherTextRenderer.class.getSimpleName(), e.getMessage(), e);
			}
		}
		String packetId = msg.getPacketId();
		String text = msg.getContent();
		Element textElement = (Element) textNode;

		fillOtherCommonData(domService, textElement, otherJid, otherName, msg);

		// For example, packet "abc" gives "otherMessageText_abc"; the same suffix scheme names
		// every element built below.
		String otherMessageTextId = "otherMessageText_" + packetId;

		// Reply layout depends only on a non-blank refPacketId, not on finding the referenced
		// message. A missing or recalled message still gets the two-part layout, with the fallback
		// header.
		boolean replyEnabled = StringUtils.isNotBlank(refPacketId);
		Element elem_otherMessageText = domService.getElementById("otherMessageText");
		elem_otherMessageText.setAttribute("id", otherMessageTextId);
		elem_otherMessageText.setAttribute("packetId", packetId);

		// Body text goes into the outer element unless the reply layout below swaps in an inner
		// main div.
		Element textWriterElem = elem_otherMessageText;
		if (replyEnabled) {
			if ((refMsg != null) && (!refMsg.isRecalled())) {
				Element elem_ref_div = domService.createElement("div");
				elem_ref_div.setAttribute("id", "otherMessageTextRef_" + packetId);
				
				// Links this header's id to the referenced packet so the DOM service can find it
				// by key.
				domService.registerRefKey("otherMessageTextRef_" + packetId, refMsg.getPacketId());
				elem_ref_div.setAttribute("style", "font-size:12px; padding:6px 6px 6px 6px; border-bottom:1px solid; border-bottom-color:#a8a8a8;cursor:pointer;");
				elem_ref_div.setAttribute("packetId", packetId);
				elem_ref_div.setAttribute("refPacketId", refMsg.getPacketId());
				
				// The click listener plus the command attribute make a click on the header trigger
				// scrollToMsg. The target packet travels in the refPacketId attribute.
				elem_ref_div.setAttribute("command", "scrollToMsg");
				domService.addEventListener(elem_ref_div, "click");

				Element elem_table = domService.createElement("table");
				elem_table.setAttribute("cellpadding", "3");
				elem_table.setAttribute("cellspacing", "0");
				elem_table.setAttribute("border", "0");
				elem_table.setAttribute("width", "100%");
				// Disabling pointer events on the table lets clicks fall through to the div, which
				// carries the command and listener.
				elem_table.setAttribute("style", "pointer-events: none;");

				// Row one holds the photo (37 px, spanning both rows), the name/time cell and the
				// thumbnail cell (also spanning both rows). Row two holds only the content cell,
				// so the quoted text sits under the name, between photo and thumbnail.
				Element tr_1 = domService.createElement("tr");
				Element td_ref_photo = domService.createElement("td");
				td_ref_photo.setAttribute("rowspan", "2");
				td_ref_photo.setAttribute("width", "37");
				td_ref_photo.setAttribute("align", "center");
				tr_1.appendChild(td_ref_photo);

				Element td_name = domService.createElement("td");
				td_name.setAttribute("width", "100%");
				tr_1.appendChild(td_name);

				Element td_image = domService.createElement("td");
				td_image.setAttribute("rowspan", "2");
				tr_1.appendChild(td_image);

				elem_table.appendChild(tr_1);

				Element tr_2 = domService.createElement("tr");

				Element td_ref_content = domService.createElement("td");
				tr_2.appendChild(td_ref_content);

				elem_table.appendChild(tr_2);

				String refPhotoURI = null;
				// API-user senders take their photo from the message channel looked up by jid.
				// Everyone else takes it from the contact.
				if (JidUtil.isAPIUserJid(refMsg.getFromJid())) {
					MessageChannel channel = UCDBMessageChannel.getMessageChannelByJid(UCChatClient.context, refMsg.getFromJid());
					refPhotoURI = MessageChannelManager.getChannelPhotoURI(channel.getId());
				} else {
					refPhotoURI = ContactManager.getContactPhotoURI(refMsg.getFromJid());
				}

				// A missing photo falls back to the default no-name image without the timestamp
				// suffix.
				if (refPhotoURI == null) {
					refPhotoURI = MessageResource.noNamePhotoURI;
				} else {
					// add time seed, avoid avatar image cache
					refPhotoURI = refPhotoURI + "?" + System.currentTimeMillis();
				}
				
				// Ties the photo element id to the quoted sender's jid.
				domService.registerPhotoKey("otherMessageTextRefPhoto_" + packetId, refMsg.getFromJid());
				
				Element refPhoto = domService.createElement("img");
				refPhoto.setAttribute("id", "otherMessageTextRefPhoto_" + packetId);
				refPhoto.setAttribute("src", refPhotoURI);
				refPhoto.setAttribute("style", "border-radius: 5px;width:35px;height:35px;");
				td_ref_photo.appendChild(refPhoto);

				QuoteItem item = MsgUtil.getQuoteItem(UCChatClient.context, refMsg);
				
				// The header reads owner name, the localized "comma2" separator, then the quoted
				// message time.
				Text prefixText2 = domService.createTextNode(item.getOwnerName() + I18NUtil.getString("comma2") + item.getTime());
				td_name.appendChild(prefixText2);

				// Trimmed content, then a space and the trimmed extra info if present. Blank
				// content with extra info " cap " yields " cap", with a leading space.
				String dispContent;
				if (StringUtils.isNotBlank(item.getMsgContent())) {
					dispContent = item.getMsgContent().trim();
				} else {
					dispContent = "";
				}
				if (StringUtils.isNotBlank(item.getExtraInfo())) {
					dispContent += " " + item.getExtraInfo().trim();
				}

				// A separate writer fills the quoted content cell with fixed arguments 12 and 50
				// and no search key or target packet.
				ChatTextWriter writer = new ChatTextWriter(domService, td_ref_content, packetId, 12, 50);
				MsgRefTextConverter.convertAndAppendText(dispContent, writer);

				// thumbnail icon depends on the referenced message type
				int msgType = refMsg.getMsgType();

				// Types 5, 4 and 11 go straight to the image, video and document helpers. Type 2
				// chooses by file extension, with audio sharing the document helper. Any other
				// type, or an extension in none of the sets, leaves the thumbnail cell empty.
				if (msgType == 5) {
					handleImageIconForReply(domService, packetId, refMsg, td_image);
				} else if (msgType == 4) {
					handleVideoIconForReply(domService, packetId, refMsg, td_image);
				} else if (msgType == 11) {
					handleDocumentIconForReply(domService, packetId, refMsg, td_image);
				} else if (msgType == 2) {
					String fileExt = refMsg.getFileExtension();
					if (UCUploadFileChooser.IMAGE_TYPES.contains(fileExt)) {
						handleImageIconForReply(domService, packetId, refMsg, td_image);
					} else if (UCUploadFileChooser.VIDEO_TYPES.contains(fileExt)) {
						handleVideoIconForReply(domService, packetId, refMsg, td_image);
					} else if (UCUploadFileChooser.DOCUMENT_TYPES.contains(fileExt) || UCUploadFileChooser.AUDIO_TYPES.contains(fileExt)) {
						handleDocumentIconForReply(domService, packetId, refMsg, td_image);
					}
				}

				elem_ref_div.appendChild(elem_table);

				// Appended before the main div, so the header always sits above the body.
				elem_otherMessageText.appendChild(elem_ref_div);
			} else {
				// Reached when the referenced message was not found, failed to load or is
				// recalled.
				Element elem_ref_div = domService.createElement("div");
				applyUnableToLoadReply(domService, elem_ref_div);
				elem_otherMessageText.appendChild(elem_ref_div);
			}

			// In reply layout the body lives in its own padded div with the dblclick selectAll
			// command. The outer element's padding is zeroed at the end so only the inner parts
			// are padded.
			Element elem_main_div = domService.createElement("div");
			elem_main_div.setAttribute("id", "otherMessageTextMain_" + packetId);
			elem_main_div.setAttribute("packetId", packetId);
			elem_main_div.setAttribute("mainTextId", "otherMessageTextMain_" + packetId);
			elem_main_div.setAttribute("style", "padding:12px 12px 12px 12px;");
			elem_main_div.setAttribute("command", "selectAll");
			domService.addEventListener(elem_main_div, "dblclick");
			elem_otherMessageText.appendChild(elem_main_div);
			textWriterElem = elem_main_div;

			elem_otherMessageText.setAttribute("style", "padding:0px;");
		} else {
			// Without a reply the outer element itself is the padded, double-click-selectable text
			// container.
			elem_otherMessageText.setAttribute("mainTextId", "otherMessageText_" + packetId);
			elem_otherMessageText.setAttribute("style", "padding:12px;");
			elem_otherMessageText.setAttribute("command", "selectAll");
			domService.addEventListener(elem_otherMessageText, "dblclick");
		}

		ChatTextWriter writer = new ChatTextWriter(domService, textWriterElem, packetId, searchKey, targetPacketId);
		// The converter reports whether a sticker was written. The otherMessageOnePic class is
		// applied only outside reply layout, so quoted messages never get it.
		boolean hasSticker = MsgTextConverter.convertAndAppendText(text, writer);
		
		if (!replyEnabled && hasSticker) {
			elem_otherMessageText.setAttribute("class", "otherMessageOnePic");
		}
	}

	/**
	 * Builds the fallback reply header: a single localized notice in a one-cell table. It gets no
	 * command, listener or pointer cursor, so clicking it does nothing.
	 */
	public static void applyUnableToLoadReply(DomService domService, Element elem_ref_div) throws UCThreadException {
		elem_ref_div.setAttribute("style", "font-size:12px; padding:8px 12px 8px 12px; border-bottom:1px solid; border-bottom-color:#a8a8a8;");

		Element elem_table = domService.createElement("table");
		elem_table.setAttribute("cellpadding", "5");
		elem_table.setAttribute("cellspacing", "0");
		elem_table.setAttribute("border", "0");
		elem_table.setAttribute("width", "100%");
		elem_table.setAttribute("style", "pointer-events: none;");

		Element tr_2 = domService.createElement("tr");

		Element td_ref_content = domService.createElement("td");
		tr_2.appendChild(td_ref_content);

		elem_table.appendChild(tr_2);

		Text prefixText3 = domService.createTextNode(I18NUtil.getString("chat_unable_to_load_reply_msg"));
		td_ref_content.appendChild(prefixText3);

		elem_ref_div.appendChild(elem_table);
	}
	
	/**
	 * Expects the referenced message content to be a base64 image. The image is decoded, cropped
	 * and thumbnailed to 35, and set as a PNG data URI. Blank or undecodable content shows the
	 * missing-file square icon. Every branch sets width and height to 35.
	 */
	private static void handleImageIconForReply(DomService domService, String packetId, Message refMsg, Element td_image) throws UCThreadException {
		Element elem_imageIcon = domService.createElement("img");
		// All three helpers use the same id, and render calls at most one per message, so the id
		// stays unique per packet.
		elem_imageIcon.setAttribute("id", "otherMessageTextRefImg_" + packetId);
		elem_imageIcon.setAttribute("style", "background:white;margin:1px 1px 1px 1px;");

		int fixHeight = 35;
		
		if (TextUtils.isNotBlank(refMsg.getContent())) {
			BufferedImage bi = GraphicUtil.convertBase64StringToImage(refMsg.getContent());
			if (bi != null) {
				BufferedImage biSquare = GraphicUtil.crop(bi);
				BufferedImage biSquare2 = GraphicUtil.convertThumbnailImage(biSquare, fixHeight);
				String imageBase64ContentSquare = GraphicUtil.convertImageToBase64String(biSquare2);
				elem_imageIcon.setAttribute("width", String.valueOf(fixHeight));
				elem_imageIcon.setAttribute("height", String.valueOf(fixHeight));
				elem_imageIcon.setAttribute("src", "data:image/png;base64," + imageBase64ContentSquare);
			} else {
				elem_imageIcon.setAttribute("width", String.valueOf(fixHeight));
				elem_imageIcon.setAttribute("height", String.valueOf(fixHeight));
				elem_imageIcon.setAttribute("src", MessageResource.fileMissingSquareIconURI);
			}
		} else {
			elem_imageIcon.setAttribute("width", String.valueOf(fixHeight));
			elem_imageIcon.setAttribute("height", String.valueOf(fixHeight));
			elem_imageIcon.setAttribute("src", MessageResource.fileMissingSquareIconURI);
		}
		
		td_image.appendChild(elem_imageIcon);
		
		// Registration checks only blank content. Non-blank content that fails to decode keeps the
		// missing icon and is not registered.
		if (TextUtils.isBlank(refMsg.getContent())) {
			domService.registerRefPhotoKey("otherMessageTextRefImg_" + packetId, refMsg.getPacketId());
		}
	}

	/**
	 * Same flow as the image helper, except that the thumbnail comes from
	 * convertVideoThumbnailImage with 35 and 17, and the left margin is 5 px.
	 */
	private static void handleVideoIconForReply(DomService domService, String packetId, Message refMsg, Element td_image) throws UCThreadException {
		Element elem_imageIcon = domService.createElement("img");
		elem_imageIcon.setAttribute("id", "otherMessageTextRefImg_" + packetId);
		elem_imageIcon.setAttribute("style", "background:white;margin:1px 1px 1px 5px;");

		int fixHeight = 35;
		
		if (TextUtils.isNotBlank(refMsg.getContent())) {
			BufferedImage bi = GraphicUtil.convertBase64StringToImage(refMsg.getContent());
			if(bi != null) {
				bi = GraphicUtil.crop(bi);
				bi = GraphicUtil.convertVideoThumbnailImage(bi, fixHeight, 17);
				
				elem_imageIcon.setAttribute("width", String.valueOf(fixHeight));
				elem_imageIcon.setAttribute("height", String.valueOf(fixHeight));
				elem_imageIcon.setAttribute("src", "data:image/png;base64," + GraphicUtil.convertImageToBase64String(bi));
			} else {
				elem_imageIcon.setAttribute("width", String.valueOf(fixHeight));
				elem_imageIcon.setAttribute("height", String.valueOf(fixHeight));
				elem_imageIcon.setAttribute("src", MessageResource.fileMissingSquareIconURI);
			}
		} else {
			elem_imageIcon.setAttribute("width", String.valueOf(fixHeight));
			elem_imageIcon.setAttribute("height", String.valueOf(fixHeight));
			elem_imageIcon.setAttribute("src", MessageResource.fileMissingSquareIconURI);
		}
		
		td_image.appendChild(elem_imageIcon);
		
		if (TextUtils.isBlank(refMsg.getContent())) {
			domService.registerRefPhotoKey("otherMessageTextRefImg_" + packetId, refMsg.getPacketId());
		}
	}
	
	/**
	 * The literal "nodata", in any case, is treated like blank content and not decoded. Without an
	 * image the icon comes from DomUtil.getDocumentIconURI using the display file name.
	 */
	private static void handleDocumentIconForReply(DomService domService, String packetId, Message refMsg, Element td_image) throws UCThreadException {
		Element elem_imageIcon = domService.createElement("img");
		elem_imageIcon.setAttribute("id", "otherMessageTextRefImg_" + packetId);
		elem_imageIcon.setAttribute("style", "background:white;margin:1px 1px 1px 5px;");

		int fixHeight = 35;
		String imageBase64Content = refMsg.getContent();
		String fileName = refMsg.getFileNameForDisp();
		
		BufferedImage bi = null;
		if (TextUtils.isNotBlank(imageBase64Content) && !"nodata".equalsIgnoreCase(imageBase64Content)) {
			bi = GraphicUtil.convertBase64StringToImage(imageBase64Content);
		}

		if (bi != null) {
			BufferedImage biSquare = GraphicUtil.crop(bi);
			BufferedImage biSquare2 = GraphicUtil.convertThumbnailImage(biSquare, fixHeight);
			// The thumbnail's width is used for both width and height, instead of the fixed 35.
			int squareWidth = biSquare2.getWidth();
			String imageBase64ContentSquare = GraphicUtil.convertImageToBase64String(biSquare2);
			elem_imageIcon.setAttribute("width", String.valueOf(squareWidth));
			elem_imageIcon.setAttribute("height", String.valueOf(squareWidth));
			elem_imageIcon.setAttribute("src", "data:image/png;base64," + imageBase64ContentSquare);
		} else {
			elem_imageIcon.setAttribute("src", DomUtil.getDocumentIconURI(fileName));
			elem_imageIcon.setAttribute("width", String.valueOf(fixHeight));
			elem_imageIcon.setAttribute("height", String.valueOf(fixHeight));
		}

		td_image.appendChild(elem_imageIcon);
		
		// A "nodata" content is not blank, so it gets the file-type icon but is never registered.
		if (TextUtils.isBlank(refMsg.getContent())) {
			domService.registerRefPhotoKey("otherMessageTextRefImg_" + packetId, refMsg.getPacketId());
		}
	}
	
}
