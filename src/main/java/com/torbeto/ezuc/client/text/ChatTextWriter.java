/*
 * Renders the parts of one chat message as DOM nodes under a given parent element, creating the
 * nodes through a DomService; the parts are plain text, links, emoticons, emoji and stickers. The
 * caller drives it token by token: the pre* methods ask whether a token can be drawn as an icon,
 * and the write* methods append it. The first constructor sets up search mode, where literal
 * matches of a key are wrapped in highlight spans. The second constructor sets up capped mode,
 * with an icon size and a length limit; once the limit is reached an ellipsis ends the output and
 * later writes are ignored. Creating elements requires the JavaFX application thread.
 */
package com.torbeto.ezuc.client.text;

import com.torbeto.ezuc.client.chat.DomService;
import com.torbeto.ezuc.client.chat.dom.UCThreadException;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class ChatTextWriter implements MsgTextWriter {
	private DomService domService = null;	
	private Element parentNode;	
	/**
	 * Pixel width and height given to small emoticon and emoji images; stickers and single large
	 * emoticons keep their natural size.
	 */
	private int iconSize = 16;
	/**
	 * Running length of the output: each text or link character counts one, and each icon counts
	 * one.
	 */
	private int writeSize = 0;
	private int maxLength = -1;
	/**
	 * Set once the cap is reached; after that, writes append nothing, and the pre* and boolean
	 * write* methods return true as if the token had been handled.
	 */
	private boolean skipEnabled = false;	
	private boolean maxCheckEnabled = false;
	private String packetId;	
	/**
	 * Key whose case-insensitive literal matches are highlighted; blank means text is written
	 * without highlighting.
	 */
	private String regexKey = null;	
	/**
	 * When this equals packetId, ignoring case, matches get the selected highlight class instead
	 * of the normal one.
	 */
	private String targetPacketId;
	
	
	/**
	 * Search mode: no length cap and the default icon size, so maxCheckEnabled stays false.
	 */
	public ChatTextWriter(DomService domService, Element parentNode, String packetId,  String regexKey, String targetPacketId) {
		this.domService = domService;
		this.parentNode = parentNode;
		this.packetId = packetId;
		this.regexKey = regexKey;		
		this.targetPacketId = targetPacketId;
	}

	/**
	 * Capped mode: a maxLength of zero or less turns the cap off; regexKey stays null here, so
	 * text is never highlighted.
	 */
	public ChatTextWriter(DomService domService, Element parentNode, String packetId, int iconSize, int maxLength) {
		this.domService = domService;
		this.parentNode = parentNode;		
		this.packetId = packetId;
		this.iconSize = iconSize;
		this.maxLength = maxLength;
		if (this.maxLength > 0) {
			maxCheckEnabled  = true;
		} else {
			maxCheckEnabled  = false;
		}		
	}
	
	/**
	 * Builds a square img of iconSize pixels; off the JavaFX application thread it throws
	 * UCThreadException before touching the DOM.
	 */
	private Element createImageElemment(String url) throws UCThreadException {
		if (!Platform.isFxApplicationThread()) {
			throw new UCThreadException();
		}
		Element img = domService.createElement("img");
		img.setAttribute("src", url);
		img.setAttribute("width", String.valueOf(iconSize));
		img.setAttribute("height", String.valueOf(iconSize));
		return img;
	}

	private Element createOneImageElemment(String url) throws UCThreadException {
		if (!Platform.isFxApplicationThread()) {
			throw new UCThreadException();
		}
		Element img = domService.createElement("img");
		img.setAttribute("src", url);
		return img;
	}	
	
	
	/**
	 * Example: with maxLength 5, five icon writes bring writeSize to 5, so the fifth write appends
	 * "..." and sets skipEnabled. An exact fit counts as reaching the cap.
	 */
	private void checkSize() throws UCThreadException {
		// once the limit is reached, append an ellipsis and skip further writes
		if (maxCheckEnabled && writeSize >= maxLength ) {
			skipEnabled = true;
			Text prefixText = domService.createTextNode("...");
			parentNode.appendChild(prefixText);
		}		
	}
	
	@Override
	public void writeStickerIcon(String stickerKey) throws UCThreadException {
		if (skipEnabled) {
			return;
		}		
		String stickerIconURL = ChatRoomManager.getStickerURL(stickerKey);
		Element img = createOneImageElemment(stickerIconURL);
		
		parentNode.appendChild(img);

		// center the sticker
		parentNode.setAttribute("align", "center");
		
		writeSize++;
		checkSize();		
	}
	
	@Override
	public void writeOneEmoticonIcon(String emoticonKey) throws UCThreadException {
		if (skipEnabled) {
			return;
		}		
		String emotIconURL = ChatRoomManager.getEmoticonLargeURL(emoticonKey);
		
		Element img = createOneImageElemment(emotIconURL);
		
		// center the single emoticon
		parentNode.setAttribute("align", "center");
		img.setAttribute("class", "onePic");
		parentNode.appendChild(img);		
		
		writeSize++;
		checkSize();				
	}
	
	@Override
	public void writeLink(String text, String url) throws UCThreadException {	
		if (skipEnabled) {
			return;
		}		
		if (maxCheckEnabled) {
			// Example: maxLength 10, writeSize 7 and the label "example" give 14, which is at
			// least 10, so the label is cut to "exa" and writeSize becomes 10, ending the output
			// with "...". Only the visible label is cut, never the url.
			if (writeSize + text.length() >= maxLength) {
				text = text.substring(0, maxLength - writeSize);
			}			
			
			Element link = createLinkElemment(true, text, url);
			
			parentNode.appendChild(link);		
			writeSize += text.length();
			checkSize();
		} else {
			Element link = createLinkElemment(false, text, url);
			parentNode.appendChild(link);		
			writeSize += text.length();
		}
	}
	

	
	/**
	 * The boolean parameter shadows the field: true writes the label as one plain text node, false
	 * runs it through search highlighting.
	 */
	private Element createLinkElemment(boolean maxCheckEnabled, String text, String url) throws UCThreadException {		
		if (!Platform.isFxApplicationThread()) {
			throw new UCThreadException();
		}
		Element anchor;
		anchor = domService.createElement("a");
		if (maxCheckEnabled){
			Text linkText = domService.createTextNode(text);	
			anchor.appendChild(linkText);
		} else {
			writeTextMatchSearchKey(domService, anchor, text, regexKey, packetId, targetPacketId);
		}		
		// The target url goes into the urlToOpen attribute and the command attribute names the
		// action; the click listener is registered through domService, and packetId is added only
		// when it is non-blank.
		anchor.setAttribute("title", text);
		anchor.setAttribute("urlToOpen", url);
		anchor.setAttribute("href", "#");
		if (StringUtils.isNotBlank(packetId)) {
			anchor.setAttribute("packetId", packetId);
		}
		anchor.setAttribute("command", "openUrl");
		domService.addEventListener(anchor, "click");
		return anchor;
	}

	@Override
	public boolean preWriteEmoticonIcon(String emoticonKey) throws UCThreadException {
		if (skipEnabled) {
			return true;
		}		
		// A key qualifies only if it starts with "[emo" and the manager returns a non-blank
		// small-icon URL; this check appends nothing.
		if (emoticonKey.startsWith("[emoticon_") || emoticonKey.startsWith("[emo")) {
			String emotIconURL = ChatRoomManager.getEmoticonSmallURL(emoticonKey);
			if (TextUtils.isNotBlank(emotIconURL)) {				
				return true;
			}
		}
		return false;
	}	
	
	@Override
	public boolean writeEmoticonIcon(String emoticonKey) throws UCThreadException {
		if (skipEnabled) {
			return true;
		}
		if (emoticonKey.startsWith("[emoticon_") || emoticonKey.startsWith("[emo")) {
			String emotIconURL = ChatRoomManager.getEmoticonSmallURL(emoticonKey);
			if (TextUtils.isNotBlank(emotIconURL)) {
				Element img = createImageElemment(emotIconURL);
				parentNode.appendChild(img);
				writeSize++;
				checkSize();
				return true;				
			}
		}		
		return false;
	}
	
	@Override
	public boolean preWriteEmojiIcon(String codePointStr) throws UCThreadException {
		if (skipEnabled) {
			return true;
		}		
		// Emoji images are looked up on the class path as images/emoji/<codePointStr>.png, so a
		// missing resource returns false.
		String emojiPath =  "images/emoji/" + codePointStr + ".png";
		URL url = ChatTextWriter.class.getClassLoader().getResource(emojiPath);
		return url != null;
	}
	
	
	@Override
	public boolean writeEmojiIcon(String codePointStr) throws UCThreadException {
		if (skipEnabled) {
			return true;
		}		
		String emojiPath =  "images/emoji/" + codePointStr + ".png";		
		try {
			URL url = ChatTextWriter.class.getClassLoader().getResource(emojiPath);	
			if (url == null) {
				return false;
			}
			// The resource URL becomes a URI string for the img src; a URISyntaxException is
			// logged and returns false with nothing appended.
			String emojiURI = url.toURI().toString();
			Element img = createImageElemment(emojiURI);
			parentNode.appendChild(img);		
			writeSize++;
			checkSize();
			return true;
		} catch (URISyntaxException ex) {
			Log.e(ChatTextWriter.class.getSimpleName(), ex.getLocalizedMessage(), ex);
			return false;
		}				
	}
	
	@Override
	public void writeText(String text) throws UCThreadException {
		if (skipEnabled) {
			return;
		}
		// The thread is checked before branching because the highlighting path creates nodes
		// without a thread check of its own.
		if (!Platform.isFxApplicationThread()) {
			throw new UCThreadException();
		}		
		if (maxCheckEnabled) {
			if (writeSize + text.length() >= maxLength) {
				text = text.substring(0, maxLength - writeSize);
			}			
			
			Text prefixText = domService.createTextNode(text);		
			
			parentNode.appendChild(prefixText);	
			
			writeSize += text.length();
			checkSize();			
		} else {
			// Highlighting is applied to the whole text; the count still grows, but in this branch
			// it never triggers the ellipsis.
			writeTextMatchSearchKey(domService, parentNode, text, regexKey, packetId, targetPacketId);			
			writeSize += text.length();			
		}		
	}	
	
	public int getWriteSize() {
		return writeSize;
	}

	public void setWriteSize(int writeSize) {
		this.writeSize = writeSize;
	}
	
	/**
	 * Splits text around every case-insensitive match of regex, which Pattern.quote treats as
	 * literal text. Unmatched runs become text nodes, and each match goes inside a span. Example:
	 * "Hello world" with key "o" gives "Hell", span "o", " w", span "o", "rld".
	 */
	public static void writeTextMatchSearchKey(DomService domService, Element parent, String text, String regex, String packetId, String targetPacketId) throws UCThreadException {
		if (StringUtils.isBlank(regex)) {
			Text prefixText = domService.createTextNode(text);
			parent.appendChild(prefixText);
			return;
		}
		
		boolean searchNow = false;		
		// searchNow marks the message that is the current search target, so its matches use
		// highlightSelected.
		if (targetPacketId != null && targetPacketId.equalsIgnoreCase(packetId)) {
			searchNow = true;
		}
		
		String escapedSearchString = Pattern.quote(regex);
		Pattern pattern = Pattern.compile(escapedSearchString, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(text); 
		
		int lastIndex = 0;
		while (matcher.find()) {
		  int s = matcher.start();
		  int e = matcher.end();
		  
		  // No empty text node is added when a match starts at position zero or right where the
		  // previous match ended.
		  if (lastIndex != s) {
			  String prefix = text.substring(lastIndex, s);
			  Text prefixText = domService.createTextNode(prefix);		
			  parent.appendChild(prefixText);
		  }
		  String middle = text.substring(s, e);  
		  System.out.println("+>" + middle);
		  
		  Element spanElement = domService.createElement("span");
		  
		  if (searchNow) {			 			  
			  spanElement.setAttribute("class", "highlightSelected");
		  } else {		
			  spanElement.setAttribute("class", "highlight");		  
		  }
		  Text middleText = domService.createTextNode(middle);
		  spanElement.appendChild(middleText);
		  parent.appendChild(spanElement);
		  
		  lastIndex = e;
		}
		// Appends the tail after the last match; with no matches at all, this writes the whole
		// text as one node.
		if (lastIndex < text.length()) {
			String finalStr = text.substring(lastIndex);
			Text prefixText = domService.createTextNode(finalStr);		
			parent.appendChild(prefixText);
		}
	}

	public String getTargetPacketId() {
		return targetPacketId;
	}

	public void setTargetPacketId(String targetPacketId) {
		this.targetPacketId = targetPacketId;
	}

	/**
	 * Standalone demo that prints each literal match of a sample emoticon key in a sample string,
	 * without touching any DOM.
	 */
	public static void main(String[] args) throws Exception {
		String escapedSearchString = Pattern.quote("[emo1000]");
		Pattern pattern = Pattern.compile(escapedSearchString, Pattern.CASE_INSENSITIVE);
		
		String text = "123123 [emo1000] 123123";
		
		Matcher matcher = pattern.matcher(text); 		
		
		int lastIndex = 0;
		while (matcher.find()) {
		  int s = matcher.start();
		  int e = matcher.end();
		  String middle = text.substring(s, e);  
		  System.out.println(">" + middle);
		}
	}
}
