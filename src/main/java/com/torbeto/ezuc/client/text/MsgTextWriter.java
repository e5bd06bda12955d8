/*
 * Receives the converters' output in text order: links, sticker and emoticon icons, emoji keyed by
 * hex code points, and plain text. The preWrite methods decide whether a match is rendered or left
 * as text.
 */
package com.torbeto.ezuc.client.text;

import com.torbeto.ezuc.client.chat.dom.UCThreadException;

public interface MsgTextWriter {

	void writeLink(String text, String url) throws UCThreadException;


	void writeStickerIcon(String content) throws UCThreadException;



	void writeOneEmoticonIcon(String content) throws UCThreadException;

	boolean preWriteEmoticonIcon(String emoticonKey) throws UCThreadException;
	boolean writeEmoticonIcon(String emoticonKey) throws UCThreadException;

	boolean preWriteEmojiIcon(String codePointStr) throws UCThreadException;
	boolean writeEmojiIcon(String codePointStr)  throws UCThreadException;

	void writeText(String prefix) throws UCThreadException;

}
