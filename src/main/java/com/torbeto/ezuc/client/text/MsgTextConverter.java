/*
 * Renders a chat message through a MsgTextWriter. It first checks whether the whole trimmed text
 * is a sticker or a single emoticon; otherwise it splits the text into anchor tags, URLs,
 * emoticons, emoji and plain text. The splitting is a chain of passes in a fixed order: tags, then
 * HAS_HTTP_PREFIX_URL, HAS_WWW_AS_PREFIX_URL and NO_HTTP_PREFIX_URL, then emoticon keys, emoji
 * sequences, single emoji, and finally plain text. Each pass writes its own matches and sends only
 * the gaps to the next pass, so an earlier pattern claims a span before any later one sees it. The
 * emoticon and emoji passes follow the same steps as MsgRefTextConverter.
 */
package com.torbeto.ezuc.client.text;

import com.torbeto.ezuc.client.chat.dom.UCThreadException;
import com.torbeto.ezuc.client.chat.roomimpl.Chatroom;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.Utils;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MsgTextConverter {





	/**
	 * True only when the first bracketed token starts with "sticker" and ChatRoomManager returns a
	 * URL for the full content rather than just the token; blank input returns false before any
	 * regex work.
	 */
	private static boolean isStickerContent(String content) {

		if(TextUtils.isBlank(content)){
			return false;
		}

		// [content_1]
		 Pattern p = Pattern.compile("\\[([^(\\[|\\])]*)\\]");

		 Matcher m = p.matcher(content);

		if (m.find() && m.groupCount() == 1) {
			String key = m.group(1);

			if (key.startsWith("sticker")) {
				String stickerIconURL = ChatRoomManager.getStickerURL(content);
				if (stickerIconURL != null) {
					return true;
				}
			}
		}
		return false;
	}



	/**
	 * Whether the content is a single emoticon, e.g. :(angel)
	 * */
	private static boolean isOneEmoContent(String content) {

		// The whole text is the lookup key, so this is true only when ChatRoomManager has a
		// non-blank large URL for exactly that string.
		String emotIconURL = ChatRoomManager.getEmoticonLargeURL(content);
		if (TextUtils.isBlank(emotIconURL)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true only when a single writeStickerIcon or writeOneEmoticonIcon call covered the
	 * whole message; the mixed path returns false, even for empty text.
	 */
	public static boolean convertAndAppendText(String iText,
			MsgTextWriter writer) throws UCThreadException {
		String text = iText;
		if (text == null) {
			text = "";
		} else {
			text = text.trim();
		}

		// The sticker check runs before the emoticon check, so content that passes both is written
		// as a sticker.
		if (isStickerContent(text)) {
			writer.writeStickerIcon(text);
			return true;
		}
		if (isOneEmoContent(text)) {
			writer.writeOneEmoticonIcon(text);
			return true;
		}

		Matcher matcherTag = Utils.PATTERN_TAG.matcher(text);
		int lastIndex = 0;
		while (matcherTag.find()) {
			int s = matcherTag.start();
			int e = matcherTag.end();
			if (lastIndex != s) {
				String prefix = text.substring(lastIndex, s);
				handleTextWebLink(prefix, writer);
			}
			// Group 1 is searched with PATTERN_LINK for the URL, which stays empty if nothing is
			// found; group 2 becomes the visible link text.
			String href = matcherTag.group(1);
			String linkText = matcherTag.group(2);
			String linkUrl = "";
			Matcher matcherLink = Utils.PATTERN_LINK.matcher(href);
			if (matcherLink.find()) {
				linkUrl = matcherLink.group(1);
			}
			// replaceAll with these literals removes every single and double quote, so 'x' becomes
			// x.
			linkUrl = linkUrl.replaceAll("'", "");
			linkUrl = linkUrl.replaceAll("\"", "");
			writer.writeLink(linkText, linkUrl);
			lastIndex = e;
		}
		if (lastIndex < text.length()) {
			String finalStr = text.substring(lastIndex);
			handleTextWebLink(finalStr, writer);
		}
		return false;
	}

	private static void handleTextWebLink(String text, final MsgTextWriter writer)
			throws UCThreadException {

		// A match here becomes a link whose text and URL are the same span; gaps go to
		// handleTextWebLink1, so the www and scheme-less patterns never see text already claimed
		// here.
		Pattern URL_PATTERN = Utils.HAS_HTTP_PREFIX_URL;
		Matcher mx = URL_PATTERN.matcher(text);
		int lastIndex = 0;
		while (mx.find()) {
			int s = mx.start();
			int e = mx.end();
			String middle = text.substring(s, e);
			if (lastIndex != s) {
				String prefix = text.substring(lastIndex, s);
				handleTextWebLink1(prefix, writer);
			}
			writer.writeLink(middle, middle);
			lastIndex = e;
		}
		if (lastIndex < text.length()) {
			String suffix = text.substring(lastIndex);
			handleTextWebLink1(suffix, writer);
		}
	}

	private static void handleTextWebLink1(String text, final MsgTextWriter writer)
			throws UCThreadException {

		Pattern URL_PATTERN = Utils.HAS_WWW_AS_PREFIX_URL;
		Matcher mx = URL_PATTERN.matcher(text);

		int lastIndex = 0;

		while (mx.find()) {
			int s = mx.start();
			int e = mx.end();
			// Every gap, including an empty one between adjacent matches, is passed on to
			// handleTextWebLink2.
			String prefix = text.substring(lastIndex, s);
			String middle = text.substring(s, e);

			handleTextWebLink2(prefix, writer);
			writer.writeLink(middle, middle);
			lastIndex = e;
		}
		if (lastIndex < text.length()) {
			String suffix = text.substring(lastIndex);
			handleTextWebLink2(suffix, writer);
		}
	}

	private static void handleTextWebLink2(String text, final MsgTextWriter writer)
			throws UCThreadException {
		// This is the last URL pass; its gaps go to handleText for emoticon and emoji handling.
		Pattern URL_PATTERN = Utils.NO_HTTP_PREFIX_URL;
		Matcher mx = URL_PATTERN.matcher(text);
		int lastIndex = 0;
		while (mx.find()) {
			int s = mx.start();
			int e = mx.end();
			String prefix = text.substring(lastIndex, s);
			String middle = text.substring(s, e);

			handleText(prefix, writer);
			
			writer.writeLink(middle, middle);
			lastIndex = e;
		}
		if (lastIndex < text.length()) {
			String suffix = text.substring(lastIndex);
			handleText(suffix, writer);
		}
	}

	private static void handleText(String text, final MsgTextWriter writer)
			throws UCThreadException {

			int lastIndex = 0;
			Matcher m = Chatroom.PATTERN_EMOTICON.matcher(text);
			while (m.find()) {
				int s = m.start();
				int e = m.end();
				String emoticonKey = text.substring(s, e);

				// Only accepted emoticons advance lastIndex; refused keys stay in the text given
				// to handleTextEmoji0.
				boolean isHandle = writer.preWriteEmoticonIcon(emoticonKey);
				if (isHandle) {
					if (lastIndex != s) {
						String prefix = text.substring(lastIndex, s);
						handleTextEmoji0(prefix, writer);
					}
					writer.writeEmoticonIcon(emoticonKey);
					lastIndex = e;
				}
			}
			if (lastIndex < text.length()) {
				String suffix = text.substring(lastIndex);
				handleTextEmoji0(suffix, writer);
			}
	}

	private static void handleTextEmoji0(String text, final MsgTextWriter writer)
			throws UCThreadException {

			int lastIndex = 0;
			Matcher mx = Utils.EMOJI_2WORD_PATTERN.matcher(text);

			while (mx.find()) {
				int s = mx.start();
				int e = mx.end();
				String middle = text.substring(s, e);
				int surrogatePairCount = 0;
				for (int i = 1; i < middle.length(); i++) {
					if (Character.isSurrogatePair(middle.charAt(i - 1), middle
							.charAt(i))) {
						surrogatePairCount++;
						i++;
					}
				}
				// The array length equals the code point count, which is chars minus surrogate
				// pairs.
				final int[] acp = new int[middle.length() - surrogatePairCount];
				int j = 0;
				for (int i = 0; i < middle.length(); i++) {
					char ch0 = middle.charAt(i);
					char ch1;
					if (Character.isHighSurrogate(ch0)
							&& i + 1 < middle.length()
							&& Character.isLowSurrogate(ch1 = middle
									.charAt(i + 1))) {
						acp[j++] = Character.toCodePoint(ch0, ch1);
						i++;
					} else {
						acp[j++] = (int) ch0;
					}
				}
				// For example, U+1F468 U+200D U+1F469 yields "1f468-200d-1f469", while U+2764
				// U+FE0F yields "2764".
				String codePointStr = "";
				boolean doHandle = false;
				// join code points with "-", skipping variation selectors U+FE0E / U+FE0F
				for (int i = 0; i < acp.length; i++) {
					if (acp[i] != 65038 && acp[i] != 65039) {
						if (doHandle) {
							codePointStr += "-";
						}
						codePointStr += Integer.toHexString(acp[i]);
						doHandle = true;
					}
				}

				// If the joined key is refused, the match stays in the text and handleTextEmoji1
				// retries its code points one by one.
				boolean isHandle = writer.preWriteEmojiIcon(codePointStr);
				if (isHandle) {
					if (lastIndex != s) {
						String prefix = text.substring(lastIndex, s);
						handleTextEmoji1(prefix, writer);
					}
					writer.writeEmojiIcon(codePointStr);
					lastIndex = e;
				}
			}
			if (lastIndex < text.length()) {
				String suffix = text.substring(lastIndex);
				handleTextEmoji1(suffix, writer);
			}
	}
	private static void handleTextEmoji1(String text, final MsgTextWriter writer)
			throws UCThreadException {

			int lastIndex = 0;
			Matcher mx = Utils.EMOJI_PATTERN.matcher(text);
			while (mx.find()) {
				int s = mx.start();
				int e = mx.end();
				String middle = text.substring(s, e);
				int surrogatePairCount = 0;
				for (int i = 1; i < middle.length(); i++) {
					if (Character.isSurrogatePair(middle.charAt(i - 1), middle
							.charAt(i))) {
						surrogatePairCount++;
						i++;
					}
				}
				final int[] acp = new int[middle.length() - surrogatePairCount];
				int j = 0;
				for (int i = 0; i < middle.length(); i++) {
					char ch0 = middle.charAt(i);
					char ch1;
					if (Character.isHighSurrogate(ch0)
							&& i + 1 < middle.length()
							&& Character.isLowSurrogate(ch1 = middle
									.charAt(i + 1))) {
						acp[j++] = Character.toCodePoint(ch0, ch1);
						i++;
					} else {
						acp[j++] = (int) ch0;
					}
				}
				boolean doHandle = false;

				 // One accepted code point claims the whole match, after which all non-selector
				 // code points are written, including refused ones.
				 for (int i = 0; i < acp.length; i++) {
					if (acp[i] != 65038 && acp[i] != 65039) {
						String codePointStr = Integer.toHexString(acp[i]);
						boolean isHandle = writer.preWriteEmojiIcon(codePointStr);
						if (isHandle) {
							doHandle = true;
						}
					}
				}
				if (doHandle) {
					if (lastIndex != s) {
						String prefix = text.substring(lastIndex, s);
						writer.writeText(prefix);
					}
					for (int i = 0; i < acp.length; i++) {
						if (acp[i] != 65038 && acp[i] != 65039) {
							String codePointStr = Integer.toHexString(acp[i]);
							writer.writeEmojiIcon(codePointStr);
						}
					}

					lastIndex = e;
				}
			}
			// Whatever follows the last accepted emoji, including refused matches, is written as
			// plain text.
			if (lastIndex < text.length()) {
				String suffix = text.substring(lastIndex);
				writer.writeText(suffix);
			}
	}
}
