/*
 * Renders the same message parts into a Swing JTextPane, inserting text and scaled icons at the
 * pane's caret position. It keeps a running count of characters plus one per icon. When the count
 * reaches maxLength, an ellipsis is inserted and later writes are ignored. Links become underlined
 * text, and the pre* methods only check whether an icon image can be loaded.
 */
package com.torbeto.ezuc.client.text;

import com.torbeto.ezuc.client.chat.dom.UCThreadException;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;

import javax.swing.ImageIcon;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class HistoryTextWriter implements MsgTextWriter {

	private JTextPane lblLastMsg;
	/**
	 * Icons are scaled to this many pixels in both width and height.
	 */
	private int iconSize = 16;
	private int writeSize = 0;
	private int maxLength = -1;
	private boolean skipEnabled = false;	
	private boolean maxCheckEnabled = false;	
	
	public HistoryTextWriter(JTextPane lblLastMsg) {
		this.lblLastMsg = lblLastMsg;
	}

	/**
	 * A maxLength of zero or less disables the cap; the one-argument constructor leaves it
	 * disabled.
	 */
	public HistoryTextWriter(JTextPane lblLastMsg, int iconSize, int maxLength) {
		this.lblLastMsg = lblLastMsg;
		this.iconSize = iconSize;
		this.maxLength = maxLength;
		if (this.maxLength > 0) {
			maxCheckEnabled  = true;
		} else {
			maxCheckEnabled  = false;
		}		
	}
	
	/**
	 * Loads and scales the icon only to see whether it is available, then discards it.
	 */
	private boolean preInsertIcon(String iconPath) {
		ImageIcon emoticonIcon = GraphicUtil.getScaledIcon(iconPath, iconSize, iconSize);
		if (emoticonIcon != null) {
			return true;
		}		
		return false;
	}		
	
	/**
	 * JTextPane.insertIcon places the icon at the caret, replacing any selected text.
	 */
	private boolean insertIcon(String iconPath) {
		ImageIcon emoticonIcon = GraphicUtil.getScaledIcon(iconPath, iconSize, iconSize);
		if (emoticonIcon != null) {
			lblLastMsg.insertIcon(emoticonIcon);			
			return true;
		}		
		return false;
	}
	
	/**
	 * A BadLocationException from the document is logged, and the cap still takes effect.
	 */
	private void checkSize() throws UCThreadException {
		if (maxCheckEnabled && writeSize >= maxLength) {
			skipEnabled = true;
			try {
				lblLastMsg.getDocument().insertString(lblLastMsg.getCaretPosition(), "...", null);
			} catch (BadLocationException e) {
				Log.i(HistoryTextWriter.class.getSimpleName(), e.getMessage(), e);
			}
		}		
	}
	
	@Override
	public void writeStickerIcon(String stickerKey) throws UCThreadException {
		if (skipEnabled) {
			return;
		}		
		// A sticker counts toward the cap even when it has no path or its image fails to load.
		String iconPath = ChatRoomManager.getStickerPath(stickerKey);
		if (iconPath != null) {
			insertIcon(iconPath);
		}		
		writeSize++;
		checkSize();		
	}

	@Override
	public void writeOneEmoticonIcon(String emoticonKey) throws UCThreadException {
		if (skipEnabled) {
			return;
		}		
		// A lone emoticon uses the small icon path here, scaled to iconSize.
		String iconPath = ChatRoomManager.getEmoticonSmallPath(emoticonKey);
		if (iconPath != null) {
			insertIcon(iconPath);
		}		
		writeSize++;
		checkSize();			
	}
	
	@Override
	public void writeLink(String text, String url) throws UCThreadException {
		if (skipEnabled) {
			return;
		}		
		// Example: maxLength 8, writeSize 6 and text "link" give 10, which is at least 8, so only
		// "li" is inserted; writeSize reaches 8 and "..." follows.
		if (maxCheckEnabled && writeSize + text.length() >= maxLength) {
			text = text.substring(0, maxLength - writeSize);
		}
		
		// Only underline styling is applied; the url argument is not used by this writer.
		SimpleAttributeSet attributes = new SimpleAttributeSet();
        StyleConstants.setUnderline(attributes, true);
		try {
			lblLastMsg.getDocument().insertString(lblLastMsg.getCaretPosition(), text, attributes);
		} catch (BadLocationException e) {
			Log.i(HistoryTextWriter.class.getSimpleName(), e.getMessage(), e);
		}
		writeSize += text.length();
		checkSize();		
	}

	@Override
	public boolean preWriteEmoticonIcon(String emoticonKey) throws UCThreadException {
		if (skipEnabled) {
			return true;
		}				
		if (emoticonKey.startsWith("[emoticon_") || emoticonKey.startsWith("[emo")) {
			String iconPath = ChatRoomManager.getEmoticonSmallPath(emoticonKey);
			if (iconPath != null) {
				return preInsertIcon(iconPath);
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
			String iconPath = ChatRoomManager.getEmoticonSmallPath(emoticonKey);
			if (iconPath != null) {
				// The count rises only when the icon was actually inserted.
				boolean result = insertIcon(iconPath);				
				if (result) {
					writeSize++;
					checkSize();
				}
				return result;
			}
		}
		return false;		
	}
	
	
	@Override
	public boolean preWriteEmojiIcon(String codePointStr) throws UCThreadException {
		if (skipEnabled) {
			return true;
		}		
		// The emoji path has the same relative form as in the DOM writer and is resolved here by
		// GraphicUtil.
		String emojiPath = "images/emoji/" + codePointStr + ".png";
		return preInsertIcon(emojiPath);				
	}

	@Override
	public boolean writeEmojiIcon(String codePointStr) throws UCThreadException {
		if (skipEnabled) {
			return true;
		}		
		String emojiPath = "images/emoji/" + codePointStr + ".png";
		boolean result = insertIcon(emojiPath);				
		if (result) {
			writeSize++;
			checkSize();
		}		
		return result;
	}

	@Override
	public void writeText(String text) throws UCThreadException {
		if (skipEnabled) {
			return;
		}		
		// A BadLocationException while inserting is logged, and the text still counts toward the
		// cap.
		if (maxCheckEnabled && writeSize + text.length() >= maxLength) {
			text = text.substring(0, maxLength - writeSize);
		}					
		try {
			lblLastMsg.getDocument().insertString(lblLastMsg.getCaretPosition(), text, null);
		} catch (BadLocationException e) {
			Log.i(HistoryTextWriter.class.getSimpleName(), e.getMessage(), e);
		}
		writeSize += text.length();
		checkSize();			
	}



}
